/*
 * Process-wide holder for one deeplink string; null until something assigns it.
 */
package app.speech

object DeeplinkStore {
    var deeplink: String? = null
}
