// Plain stand-in for the consentmanager CMP SDK's CmpConfig (a consent service, not rebuilt):
// the settings the app and the consent layer read.
package net.consentmanager.sdk.consentlayer.model

object CmpConfig {
    var id: String = ""
    var domain: String = ""
    var appName: String = ""
    var domainWhitelist: List<String> = emptyList()
    var isDebugMode: Boolean = false
    var timeout: Long = 5000L
}
