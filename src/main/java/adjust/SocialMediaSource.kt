/*
 * Resolves whether the app was installed through a social media channel by asking ChannelRequester
 * about the app's package name and recording the answer in fields. The fetch callback stores the
 * channel id and KOL name and builds an AttributionData when the response has a record; otherwise
 * it only marks the result as negative. Both success and failure end by passing sourceInfo to the
 * caller's block. Callers can then poll isResolved and isChannelEmpty.
 */
package adjust

import android.app.Application
import android.text.TextUtils
import attribution.AttributionConfig
import attribution.AttributionData
import channel.ChannelCallback
import channel.ChannelRequester
import com.lanrovo.trafficsource.net.SocialMediaInfo
import logging.AppLogs
import logging.LogSwitch

class SocialMediaSource : AttributionSource() {
    var sourceInfo: AttributionData? = null

    var channelName: String? = ""

    var kolName: String? = ""

    /**
     * Starts at RECORD_INIT and becomes RECORD_YES or RECORD_NO once either callback runs.
     */
    var recordStatus = RECORD_INIT

    fun fetchSocialMediaInfo(block: (AttributionData?) -> Unit, application: Application) {
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug(SOURCE, "init")
        val requester = ChannelRequester.getInstance()
        requester.requestSocialMediaChannel(application.packageName, object : ChannelCallback<SocialMediaInfo> {
            override fun onSuccess(response: SocialMediaInfo) {
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug(
                    "NaturalUserConfig",
                    "SocialMediaSource onSuccess response: ${response.hasRecord},  ${response.kolName} ," + "${response.channelId}"
                )

                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent)
                    .debug("NaturalUserConfig", "response " + " hasRecord: ${response.hasRecord}")

                // Without a record, the channel and KOL fields keep their earlier values, so
                // sourceInfo stays null on a first fetch.
                if (response.hasRecord) {
                    recordStatus = RECORD_YES
                    channelName = response.channelId
                    kolName = response.kolName
                    // The last three AttributionData fields are left as empty strings.
                    sourceInfo = AttributionData(
                        channelName,
                        kolName,
                        "",
                        "",
                        ""
                    )
                    (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug(
                        "NaturalUserConfig",
                        "SocialMediaSource user channelName: $channelName, kolName: $kolName"
                    )
                } else {
                    recordStatus = RECORD_NO
                    (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent).debug(
                        "NaturalUserConfig",
                        " not SocialMediaSource user"
                    )
                }

                // The block receives null unless some response so far has had a record.
                block(sourceInfo)
            }

            override fun onFail(code: Int, errMsg: String?, errThrowable: Throwable?) {
                (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent)
                    .error(
                        "NaturalUserConfig",
                        "requestSocialMediaChannel error : $errMsg}"
                    )
                // A failed request counts as resolved with no record, so isResolved turns true
                // even though nothing was learned.
                recordStatus = RECORD_NO
                block(sourceInfo)
            }

        })
    }

    override val source: String = SOURCE

    fun isResolved(): Boolean {

        return recordStatus != RECORD_INIT
    }

    fun isChannelEmpty(): Boolean {
        // True only when both values are null or empty. It is also true before any fetch, because
        // both start as "".
        return TextUtils.isEmpty(channelName) && TextUtils.isEmpty(kolName)
    }


    companion object {
        private const val SOURCE = "SocialMediaSource"

        private const val RECORD_INIT = -1

        private const val RECORD_YES = 1

        private const val RECORD_NO = 0
    }
}
