/*
 * Returns this app's version code; longVersionCode needs API 28 or later.
 */
package util

import android.content.Context

object SdkInitializer {
    fun getVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
}
