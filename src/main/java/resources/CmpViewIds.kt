/*
 * Holds a view id generated once per process, unique among generateViewId results.
 */
package resources

import android.view.View

object CmpViewIds {
    val WEB_VIEW: Int = View.generateViewId()
}
