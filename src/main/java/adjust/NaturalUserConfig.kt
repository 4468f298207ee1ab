/*
 * Combines four attribution sources into one channel result and hands it to listeners. init starts
 * each source with a callback that calls notifyIfAllReady. Once every source reports done, that
 * method picks the result with resolveChannel, marks the state ready, starts the tracking event on
 * the IO dispatcher and notifies the queued listeners. addListener and notifyIfAllReady share the
 * object's lock, so a listener added before readiness is queued, and one added after it gets a
 * freshly resolved result. onActivityCreate forwards each created activity to the Facebook source.
 */
package adjust

import android.app.Activity
import android.app.Application
import android.content.Context
import attribution.AttributionConfig
import attribution.AttributionData
import attribution.ChannelListener
import common.AppContextHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.AppLogs
import logging.LogSwitch

internal class NaturalUserConfig : UserConfigApi {
    /**
     * Only 3 counts as ready; the initial 1 means the sources have not all reported.
     */
    private var state = 1
    private var adjustSource = AdjustSource()
    private var facebookSource = FacebookSource()
    private var googleAdsSource = GoogleAdsSource()
    private var socialMediaSource = SocialMediaSource()
    /**
     * Listeners added before readiness, cleared once they have been notified.
     */
    private val pendingListeners = mutableSetOf<ChannelListener>()

    override fun release(context: Context) {
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("GoogleAdsSource", "Deep link unregisterOnSharedPreferenceChangeListener")
        googleAdsSource.prefs?.unregisterOnSharedPreferenceChangeListener(googleAdsSource.prefsListener)
    }

    override fun init(context: Application) {
        // All four sources are started here, but their callbacks may run later, after this block
        // has ended, which is why notifyIfAllReady takes a lock.
        AppContextHolder(context).use {
            adjustSource.init({ data ->
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "adjustReady = $data")
                notifyIfAllReady()
            }, context)

            facebookSource.init({ data ->
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "facebookReady = $data")
                notifyIfAllReady()
            }, context)

            googleAdsSource.init({ data ->
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "googleReady = $data")
                notifyIfAllReady()
            }, context)

            socialMediaSource.fetchSocialMediaInfo({ data ->
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "socialMediaSourceReady = $data")
                notifyIfAllReady()
            }, context)
        }
    }

    private fun isReady(): Boolean = state == 3

    private fun notifyIfAllReady() {
        synchronized(this) {
            // Lets the completion step run once, even though every source callback calls this
            // method.
            if (isReady()) return
            (if (AttributionConfig.instance().settings().logEnabled()) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "isChannelDataPrepared default adjustSource = ${adjustSource.hasAttribution()}")
            (if (AttributionConfig.instance().settings().logEnabled()) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "isChannelDataPrepared default facebookSource = ${facebookSource.callbackInvoked}")
            (if (AttributionConfig.instance().settings().logEnabled()) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "isChannelDataPrepared default googleAdsSource = ${googleAdsSource.done}")
            (if (AttributionConfig.instance().settings().logEnabled()) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "isChannelDataPrepared default socialMediaSource = ${socialMediaSource.isResolved()}")
            // Adjust readiness is judged by hasAttribution and the other sources by their one-shot
            // flags; while any is false, this call does nothing and a later callback retries.
            if (adjustSource.hasAttribution() && facebookSource.callbackInvoked && googleAdsSource.done && socialMediaSource.isResolved()) {
                val channelData = resolveChannel()
                (if (AttributionConfig.instance().settings().logEnabled()) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "onComplete = $channelData")
                state = 3
                // Tracking runs on its own coroutine, so its delay and send do not keep the lock
                // held.
                CoroutineScope(Dispatchers.IO).launch {
                    trackUserEvent(channelData)
                }
                // Listeners are called while the lock is held, with the result resolved above.
                pendingListeners.forEach { it.onChannelReady(channelData) }
                pendingListeners.clear()
            }
        }
    }

    override fun onActivityCreate(activity: Activity) {
        facebookSource.checkActivityIntent(activity)
    }

    override fun addListener(listener: ChannelListener) {
        // Under the same lock as notifyIfAllReady, so a listener is either notified there or here.
        synchronized(this) {
            if (isReady()) {
                // Resolved again on each call, so a bean updated after readiness, for example by a
                // later activity link, shows up here but not in the result given to queued
                // listeners.
                listener.onChannelReady(resolveChannel())
            } else {
                pendingListeners.add(listener)
            }
        }
    }

    // Later sources override earlier ones: adjust, facebook, google ads, social media
    private fun resolveChannel(): AttributionData? {
        // Starts from the Adjust attribution, which may be null; example: Adjust non-organic, a
        // Facebook bean present, no Google bean and an empty social channel gives the Facebook
        // bean.
        var data: AttributionData? = adjustSource.attribution
        if (!adjustSource.isOrganic()) {
            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "analysisChannel = adjustSource")
            data = adjustSource.attribution
        }
        if (!facebookSource.isBeanMissing()) {
            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "analysisChannel = facebookSource")
            data = facebookSource.facebookBean
        }
        if (!googleAdsSource.isBeanMissing()) {
            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "analysisChannel = googleAdsSource")
            data = googleAdsSource.googleBean
        }
        // Social media is checked with isChannelEmpty rather than a null test, and when its
        // channel is set it wins over every other source.
        if (!socialMediaSource.isChannelEmpty()) {
            (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug("NaturalUserConfig", "analysisChannel = socialMediaSource")
            data = socialMediaSource.sourceInfo
        }
        return data
    }
}
