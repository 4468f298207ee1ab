// Plain stand-in for the consentmanager CMP SDK's ConsentStatus (a consent service, not rebuilt).
package net.consentmanager.sdk.consentlayer.model.valueObjects

enum class ConsentStatus { GRANTED, DENIED }
