// Plain stand-in for the consentmanager CMP SDK's Google consent mode callback (a consent service).
package net.consentmanager.sdk.consentmode

import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType

interface CmpGoogleAnalyticsInterface {
    fun updateGoogleConsent(consentMap: Map<ConsentType, ConsentStatus>)
}
