package app

import android.app.Application
import app.storage.Storage
import app.track.UniversalConfig
import app.track.UniversalTracker

open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Storage.init(this)
        UniversalTracker.getInstance().init(this, UniversalConfig(this))
    }
}
