package adjust

import android.app.Activity
import android.app.Application
import android.content.Context
import attribution.ChannelListener

/** Resolves the install channel from the attribution sources. */
interface UserConfigApi {
    fun init(context: Application)
    fun release(context: Context)
    fun onActivityCreate(activity: Activity)
    fun addListener(listener: ChannelListener)
}
