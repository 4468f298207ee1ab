package callbacks

object LinkClickCallbacks {
    /** The app's link callback; true when it handled the link. */
    var onClickLinkCallback: ((String) -> Boolean)? = null

    /** False when no callback is set, so the web view loads the link itself. */
    fun triggerOnClickLinkCallback(url: String): Boolean = onClickLinkCallback?.invoke(url) ?: false
}
