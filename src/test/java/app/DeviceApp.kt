package app

import com.adjust.sdk.Adjust

/** The app as Robolectric starts it, with the device's part and the servers set up first. */
open class DeviceApp : App() {
    override fun onCreate() {
        Device.startServers(this)
        Device.setUpEventService(this)
        // -Dadjust=NETWORK: the attribution the Adjust server answers for this install.
        System.getProperty("adjust")?.takeIf { it.isNotEmpty() }?.let { Adjust.setInstallAttribution(it, null, null, null) }
        super.onCreate()
    }
}
