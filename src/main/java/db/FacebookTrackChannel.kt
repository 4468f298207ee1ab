/*
 * Sends tracked events to the Facebook app events logger. Events that carry a positive price and a
 * currency code, and no no-purchase tag, go out as purchases; all other events go out as plain
 * events. initContext must run before trackEvent, because it is what creates the logger. Commands
 * are received but do nothing in this channel.
 */
package db

import app.track.TrackLogger
import app.track.UniversalConfig
import android.os.Process
import android.text.TextUtils
import cb.Channel
import com.facebook.appevents.AppEventsLogger
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

class FacebookTrackChannel : Channel {
    /**
     * Set only by initContext; calling trackEvent before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logger: AppEventsLogger

    override fun initContext(universalConfig: UniversalConfig) {
        logger = AppEventsLogger.newLogger(universalConfig.context)
    }

    /**
     * Commands have no effect on this channel.
     */
    override fun executeCommand(commend: CommendData) {
    }

    override fun trackEvent(eventData: EventData) {
        val bundle = eventData.eventData
        // A priced event with a currency is reported as a purchase unless explicitly tagged otherwise
        if (bundle != null && bundle.getDouble("price") > 0 && !TextUtils.isEmpty(bundle.getString("currency")) && TextUtils.isEmpty(
                bundle.getString("facebook_no_purchase_tag")
            )
        ) {
            val price = bundle.getDouble("price")
            // Built from the Double's string form, so 9.99 becomes exactly 9.99 instead of the
            // double's binary expansion.
            val bigDecimal = BigDecimal(price.toString())
            // Codes are matched in upper case; one that is still not ISO 4217 sends the event
            // as it is, unpriced.
            val currency = try {
                Currency.getInstance(bundle.getString("currency")!!.uppercase(Locale.ROOT))
            } catch (e: IllegalArgumentException) {
                // In this fallback, price and currency are still in the bundle, because they are
                // removed only after the currency parses.
                logger.logEvent(eventData.eventKey, bundle)
                return
            }
            // The amount and currency go to logPurchase as separate arguments, so only the
            // remaining parameters stay in the bundle.
            bundle.remove("price")
            bundle.remove("currency")
            logger.logPurchase(bigDecimal, currency, bundle)
            TrackLogger.debug(
                "UniversalTracker",
                "FaceBookTrackChannel logPurchase--> purchaseAmount:$bigDecimal,currency:$currency ---- pid : ${Process.myPid()}"
            )
            TrackLogger.debug(
                "FaceBookState",
                "logPurchase--> purchaseAmount:$bigDecimal,currency:$currency ---- pid : ${Process.myPid()}"
            )

        } else {
            // Reached for a null bundle, a zero or negative price, a blank currency or a set
            // no-purchase tag. A missing price key also lands here, because getDouble then returns
            // 0.0.
            logger.logEvent(eventData.eventKey, eventData.eventData)
            TrackLogger.debug(
                "UniversalTracker",
                "FaceBookTrackChannel receive event :${eventData}---- pid : ${Process.myPid()}"
            )
            TrackLogger.debug(
                "FaceBookState",
                "receive event :${eventData}---- pid : ${Process.myPid()}"
            )
        }
    }

    override fun getChannelName(): String {
        return "FaceBook"
    }
}
