package app

/** The app as Robolectric starts it, with the device's part set up first. */
class DeviceApp : App() {
    override fun onCreate() {
        Device.setUpEventService(this)
        super.onCreate()
    }
}
