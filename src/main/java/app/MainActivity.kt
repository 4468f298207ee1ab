package app

import android.content.res.Configuration
import android.os.Bundle
import app.billing.BillingPlugin
import app.locale.LocaleStringProvider
import app.speech.CmpPlugin
import app.speech.DeeplinkStore
import app.speech.SharePlugin
import app.speech.SpeechPlugin
import com.example.plugin.AudioToTextPlugin
import com.example.plugin.STTPlugin
import com.cydelor.moblie.universal_track.service.EventProcessManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import localization.LocaleSource

class MainActivity : FlutterFragmentActivity() {
    private var localeStringProvider: LocaleStringProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        DeeplinkStore.deeplink = intent?.data?.toString()
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(EventProcessManager.instance)
        (application as App).userConfig.onActivityCreate(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(SharePlugin())
        flutterEngine.plugins.add(CmpPlugin(this))
        flutterEngine.plugins.add(SpeechPlugin(flutterEngine))
        flutterEngine.plugins.add(STTPlugin(flutterEngine))
        flutterEngine.plugins.add(AudioToTextPlugin(flutterEngine))
        flutterEngine.plugins.add(BillingPlugin())
        localeStringProvider = LocaleStringProvider(this, LocaleSource(flutterEngine.dartExecutor)).also {
            it.onConfigurationChanged(resources.configuration)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localeStringProvider?.onConfigurationChanged(newConfig)
    }
}
