// Plain stand-in for the consentmanager CMP SDK's CmpUIConfig (a consent service, not rebuilt).
package net.consentmanager.sdk.consentlayer.model

import android.graphics.drawable.Drawable

object CmpUIConfig {
    var backgroundDrawable: Drawable? = null
    var isFocusable: Boolean = true
    var isOutsideTouchable: Boolean = false
}
