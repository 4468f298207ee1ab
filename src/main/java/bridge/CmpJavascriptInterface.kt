package bridge

/** What the consent layer's bridge script calls on the "Android" object. */
interface CmpJavascriptInterface {
    fun onConsentReceived(consent: String, jsonObject: String)
    fun onOpen()
}
