/*
 * Base for attribution sources: each supplies a source label that tags the AttributionData it
 * builds from link query parameters and names its log lines.
 */
package adjust

import android.content.Context
import android.net.Uri
import attribution.AttributionConfig
import attribution.AttributionData
import logging.AppLogs
import logging.LogSwitch

abstract class AttributionSource {

    abstract val source: String
    
    fun parseAttribution(targetUri: Uri) : AttributionData{
        // Each absent parameter becomes null; a URI whose only query is channel_id=a yields
        // channel "a" with campaign, group and resId null.
        val group =
            if (targetUri.queryParameterNames.contains("group_id")) targetUri.getQueryParameter("group_id") else null
        val resId =
            if (targetUri.queryParameterNames.contains("res_id")) targetUri.getQueryParameter("res_id") else null
        val campaign = if (targetUri.queryParameterNames.contains("campaign_id")) targetUri.getQueryParameter("campaign_id") else null
        val channel =
            if (targetUri.queryParameterNames.contains("channel_id")) targetUri.getQueryParameter("channel_id") else null
        (if (LogSwitch.isLogEnabled(AttributionConfig)) AppLogs.active else AppLogs.silent)
            .info(source, "channel = $channel, campaign = $campaign, appLinkCategory = $group, appLinkResId = $resId")
        return  AttributionData(channel, campaign, group, resId, source)
    }
    
    /**
     * True only when install and last-update times are equal, meaning the installed package has
     * not been updated since it was installed.
     */
    fun Context.isFirstInstall(): Boolean {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val firstInstallTime = packageInfo.firstInstallTime
        val lastUpdateTime = packageInfo.lastUpdateTime
        return firstInstallTime == lastUpdateTime
    }
    
}
