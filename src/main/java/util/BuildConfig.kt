package util

object BuildConfig {
    /** Whether this is an internal (debug) build. */
    val inner: Boolean = false
}
