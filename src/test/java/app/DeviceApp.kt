package app

/** The app as Robolectric starts it, with the device's part and the servers set up first. */
class DeviceApp : App() {
    override fun onCreate() {
        Device.startServers(this)
        Device.setUpEventService(this)
        super.onCreate()
    }
}
