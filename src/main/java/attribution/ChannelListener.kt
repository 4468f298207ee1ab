package attribution

fun interface ChannelListener {
    fun onChannelReady(data: AttributionData?)
}
