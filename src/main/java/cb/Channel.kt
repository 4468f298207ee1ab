package cb

import app.track.UniversalConfig
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

/** An analytics channel that the tracker sends events and commands to, by its name. */
interface Channel {
    fun initContext(universalConfig: UniversalConfig)
    fun getChannelName(): String
    fun executeCommand(commend: CommendData)
    fun trackEvent(eventData: EventData)
}
