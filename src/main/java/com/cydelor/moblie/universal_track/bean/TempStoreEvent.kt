package com.cydelor.moblie.universal_track.bean

/**
 * 事件埋点事件
 */
data class TempStoreEvent(
    var eventChannelTag: String? = null,
    var eventData: EventData? = null
)
