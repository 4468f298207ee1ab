package app

import android.app.Application
import app.storage.Storage

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Storage.init(this)
    }
}
