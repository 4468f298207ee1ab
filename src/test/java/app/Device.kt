package app

import android.media.MediaFormat
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import kotlin.math.sin

/** The device's part under Robolectric: a microphone that hears a tone, and an AAC encoder. */
object Device {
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
