package app

import adjust.NaturalUserConfig
import adjust.UserConfigApi
import android.app.Application
import android.content.Intent
import android.util.Log
import app.storage.Storage
import app.track.UniversalConfig
import app.track.UniversalTracker
import attribution.AttributionConfig
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.android.library.common.billinglib.R
import com.cydelor.moblie.universal_track.bean.AdjustAttributionBean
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
        // The Adjust SDK's attribution reaches AdjustSource as its broadcast.
        Adjust.onCreate(AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_PRODUCTION).apply {
            setOnAttributionChangedListener { attribution ->
                val bean = AdjustAttributionBean().apply {
                    network = attribution.network
                    campaign = attribution.campaign
                    adgroup = attribution.adgroup
                    creative = attribution.creative
                }
                LocalBroadcastManager.getInstance(this@App).sendBroadcast(Intent("gx.action.adjust_attribution_changed")
                    .setPackage(packageName).putExtra("adjustAttribution", bean))
            }
        })
        AttributionConfig.setup(AttributionConfig(true, true, true, false, getString(R.string.social_media_host)))
        userConfig.addListener { Log.i("App", "install channel: $it") }
        userConfig.init(this)
    }
}
