// Plain stand-in for the consentmanager CMP SDK's layer event listener (a consent service).
package net.consentmanager.sdk.common.callbacks

import net.consentmanager.sdk.common.CmpError

interface CmpLayerAppEventListenerInterface {
    fun onOpenRequest()
    fun onCloseRequest()
    fun onError(error: CmpError)
}
