package app

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Process
import com.android.library.common.billinglib.R
import stubs.server.BillingServer
import stubs.server.SocialMediaServer
import com.cydelor.moblie.universal_track.service.EventService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import kotlin.math.sin

/**
 * The device's part under Robolectric: the event service's binder for binding and the running
 * event process, a microphone that hears a tone, and an AAC encoder.
 */
object Device {
    /** The social media channel server, on this machine at the port the app's setting names. */
    lateinit var socialMedia: SocialMediaServer

    /** The billing server, whose host Dart hands over with the billing configuration. */
    val billing: BillingServer by lazy { BillingServer() }

    fun startServers(app: Application) {
        if (!::socialMedia.isInitialized) socialMedia = SocialMediaServer(Uri.parse(app.getString(R.string.social_media_host)).port)
    }

    fun setUpEventService(app: Application) {
        val service = Robolectric.setupService(EventService::class.java)
        val component = ComponentName(app, EventService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
        val processes = listOf(ActivityManager.RunningAppProcessInfo(app.packageName + ":event", Process.myPid(), null))
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(processes)
    }

    fun setUpAudio() {
        var t = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                for (i in 0 until sizeInBytes / 2) {
                    val sample = (8000 * sin(2 * Math.PI * 440 * t++ / 16000)).toInt()
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes / 2 * 2
            }
        })
        // The encoder keeps one byte of every eight: a frame of a size an AAC frame could have.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            var i = 0
            while (input.hasRemaining()) {
                val b = input.get()
                if (i++ % 8 == 0 && output.hasRemaining()) output.put(b)
            }
        })
    }
}
