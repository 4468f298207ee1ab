// Plain stand-in for the consentmanager CMP SDK's ConsentType (a consent service, not rebuilt).
package net.consentmanager.sdk.consentlayer.model.valueObjects

enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
