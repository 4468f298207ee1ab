package com.cydelor.moblie.universal_track.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Follows the event process: its pid once it starts, and whether it is still connected. */
class EventProcessEventReceiver : BroadcastReceiver() {
    companion object {
        @Volatile
        var pid = 0

        @Volatile
        var connected = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "gx.action.process.event.start" -> pid = intent.getIntExtra("pid", 0)
            "gx.action.process.event.destroy" -> {
                pid = 0
                connected = false
            }
            "gx.action.process.event.unbind" -> connected = false
        }
    }
}
