package app

import adjust.NaturalUserConfig
import adjust.UserConfigApi
import android.app.Application
import android.util.Log
import app.storage.Storage
import app.track.UniversalConfig
import app.track.UniversalTracker
import attribution.AttributionConfig
import com.android.library.common.billinglib.R
import common.GlobalConfig

open class App : Application() {
    /** Install attribution: resolves the channel once all its sources have answered. */
    val userConfig: UserConfigApi = NaturalUserConfig()

    override fun onCreate() {
        super.onCreate()
        Storage.init(this)
        UniversalTracker.getInstance().init(this, UniversalConfig(this))
        GlobalConfig.application = this
        GlobalConfig.useTracker = true
        AttributionConfig.setup(AttributionConfig(true, true, true, false, getString(R.string.social_media_host)))
        userConfig.addListener { Log.i("App", "install channel: $it") }
        userConfig.init(this)
    }
}
