package attribution

/** The install channel one attribution source found. */
data class AttributionData(
    val channelId: String?,
    val campaignId: String?,
    val groupId: String?,
    val resId: String?,
    val source: String?,
)
