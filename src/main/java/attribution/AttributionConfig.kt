package attribution

/**
 * Install attribution settings: whether attribution is on, whether the Facebook and Google
 * sources are on, whether logging is on, and where the social media channel server is.
 */
class AttributionConfig(
    private val enabled: Boolean,
    private val facebookEnabled: Boolean,
    private val googleEnabled: Boolean,
    private val logEnabled: Boolean,
    val socialMediaHost: String,
) {
    fun settings(): AttributionConfig = this
    fun enabled(): Boolean = enabled
    fun facebookEnabled(): Boolean = facebookEnabled
    fun googleEnabled(): Boolean = googleEnabled
    fun logEnabled(): Boolean = logEnabled

    companion object {
        @Volatile
        private var current = AttributionConfig(true, true, true, false, "")

        fun instance(): AttributionConfig = current

        fun setup(config: AttributionConfig) {
            current = config
        }
    }
}
