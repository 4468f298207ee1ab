package ipc

/** Told when the event service has connected. */
interface ConnectListener {
    fun onServiceConnected()
}
