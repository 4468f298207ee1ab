/*
 * Calls go prepare, startRecording, stopRecording; startRecording after pauseRecording only
 * resumes. One worker thread reads the microphone, queues a copy of each chunk for read(), and,
 * when a file was opened, feeds the chunk to the AAC encoder and writes finished frames. The
 * worker, read() and callers share that queue and the volatile recording and paused flags.
 * stopRecording ends the worker, flushes the encoder and frees microphone, codec and file.
 */
package com.example.record

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Records the microphone as 16-bit PCM, hands that PCM to the recognizer's reads, and encodes
 * the same audio to AAC (ADTS frames) into the output file. An empty output path records for
 * the recognizer only.
 */
class AacRecorder : PullAudioInputStreamCallback(), Recorder {
    private var listener: StateListener? = null
    private var audioRecord: AudioRecord? = null
    private var encoder: MediaCodec? = null
    private var output: FileOutputStream? = null
    private var outputFile = File("")
    private var sampleRate = 16000
    private var channels = 1
    private var bufferSize = 0
    private var thread: Thread? = null
    /**
     * PCM bytes read so far; the basis for progress and presentation times.
     */
    private var recordedBytes = 0L
    /**
     * Unbounded, so the worker's put never blocks; chunks pile up while nobody calls read.
     */
    private val pcm = LinkedBlockingQueue<ByteArray>()
    private var pending: ByteArray? = null
    private var pendingOffset = 0

    @Volatile
    private var recording = false

    @Volatile
    private var paused = false

    override fun setStateListener(listener: StateListener) {
        this.listener = listener
    }

    @SuppressLint("MissingPermission")
    override fun prepare(outputPath: String, channels: Int, sampleRate: Int, bitrate: Int) {
        this.channels = channels
        this.sampleRate = sampleRate
        outputFile = File(outputPath)
        try {
            val channelConfig = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
            // A negative error code from getMinBufferSize also becomes 2048, leaving the state
            // check below to catch unsupported settings.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(2048)
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return fail("AudioRecord could not be initialized")
            }
            audioRecord = record
            // With an empty path no encoder or file exists, and the worker only queues PCM.
            if (outputPath.isNotEmpty()) {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                }
                outputFile.parentFile?.mkdirs()
                output = FileOutputStream(outputFile)
            }
        } catch (e: Exception) {
            release()
            return fail("prepare failed: ${e.message}")
        }
        listener?.onPrepareRecord()
    }

    override fun startRecording() {
        val record = audioRecord ?: return fail("startRecording before prepare")
        // Already recording means a resume: only the pause flag clears, and onStartRecord fires
        // again.
        if (recording) {
            paused = false
            listener?.onStartRecord(outputFile)
            return
        }
        try {
            record.startRecording()
            encoder?.start()
        } catch (e: Exception) {
            release()
            return fail("startRecording failed: ${e.message}")
        }
        recording = true
        thread = Thread({ record(record) }, "AacRecorder").also { it.start() }
        listener?.onStartRecord(outputFile)
    }

    override fun pauseRecording() {
        if (!recording) return
        paused = true
        listener?.onPauseRecord()
    }

    override fun stopRecording() {
        if (!recording) return
        // Ends the worker loop after its current pass; join then ensures no encode runs alongside
        // finishEncoding.
        recording = false
        thread?.join()
        thread = null
        try {
            // Sends end of stream and writes the remaining frames before release closes the file.
            encoder?.let { finishEncoding(it) }
        } catch (e: Exception) {
            listener?.onError("encoding failed: ${e.message}")
        }
        release()
        listener?.onStopRecord(outputFile)
    }

    override fun isRecording(): Boolean = recording && !paused

    override fun isPaused(): Boolean = paused

    /** The recognizer's read: blocks for recorded PCM; 0 once recording has stopped and all is read. */
    override fun read(dataBuffer: ByteArray): Int {
        while (pending == null) {
            pending = pcm.poll(100, TimeUnit.MILLISECONDS)
            pendingOffset = 0
            // Returns 0 only when the queue is empty and recording has stopped, so chunks queued
            // before the stop are still delivered.
            if (pending == null && !recording) return 0
        }
        val chunk = pending!!
        // Copies at most the caller's buffer size; e.g. a 4096-byte chunk and a 3200-byte buffer
        // give 3200 now and 896 on the next call.
        val n = minOf(dataBuffer.size, chunk.size - pendingOffset)
        System.arraycopy(chunk, pendingOffset, dataBuffer, 0, n)
        pendingOffset += n
        if (pendingOffset == chunk.size) pending = null
        return n
    }

    override fun close() {
        stopRecording()
    }

    private fun record(record: AudioRecord) {
        val buffer = ByteArray(bufferSize)
        while (recording) {
            if (paused) {
                Thread.sleep(20)
                continue
            }
            val n = record.read(buffer, 0, buffer.size)
            // Negative values are AudioRecord error codes; the loop ends, but recording stays true
            // until stopRecording.
            if (n < 0) {
                listener?.onError("AudioRecord read failed: $n")
                break
            }
            if (n == 0) continue
            val chunk = buffer.copyOf(n)
            pcm.put(chunk)
            try {
                encoder?.let { encode(it, chunk, n, false) }
            } catch (e: Exception) {
                listener?.onError("encoding failed: ${e.message}")
                break
            }
            recordedBytes += n
            // Milliseconds recorded at 2 bytes per sample per channel; e.g. 32000 bytes at 16000
            // Hz mono is 1000 ms.
            listener?.onRecordProgress(recordedBytes * 1000 / (2L * channels * sampleRate), level(chunk, n))
        }
    }

    private fun encode(codec: MediaCodec, data: ByteArray, length: Int, last: Boolean) {
        val index = codec.dequeueInputBuffer(10_000)
        if (index >= 0) {
            val input = codec.getInputBuffer(index)!!
            input.clear()
            val n = minOf(length, input.remaining())
            input.put(data, 0, n)
            // Microseconds from bytes; e.g. 3200 bytes already recorded at 16000 Hz mono gives
            // 100000.
            val timeUs = recordedBytes * 1_000_000 / (2L * channels * sampleRate)
            codec.queueInputBuffer(index, 0, n, timeUs, if (last) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        }
        // Ordinary chunks take only frames already waiting; the end-of-stream call allows ten
        // extra 10 ms waits for the final buffer.
        drain(codec, if (last) 10 else 0)
    }

    private fun finishEncoding(codec: MediaCodec) {
        encode(codec, ByteArray(0), 0, true)
    }

    /** Writes each encoded frame with its ADTS header; waits up to [tries] times for the end. */
    private fun drain(codec: MediaCodec, tries: Int) {
        val info = MediaCodec.BufferInfo()
        var left = tries
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 10_000)
            if (index < 0) {
                // Negative indices mean no output yet or a format or buffer change; each costs one
                // try, and with none left the drain stops.
                if (left-- > 0) continue else return
            }
            val out = codec.getOutputBuffer(index)!!
            // Codec config data is skipped because each ADTS header already carries the profile,
            // rate and channels.
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val frame = ByteArray(info.size + 7)
                adtsHeader(frame, frame.size)
                out.position(info.offset)
                out.get(frame, 7, info.size)
                output?.write(frame)
            }
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    private fun adtsHeader(packet: ByteArray, length: Int) {
        val profile = 2 // AAC LC
        // An unlisted rate falls back to index 8, the 16000 Hz entry.
        val freqIndex = SAMPLE_RATES.indexOf(sampleRate).takeIf { it >= 0 } ?: 8
        packet[0] = 0xFF.toByte()
        packet[1] = 0xF1.toByte()
        // Profile is stored minus one; e.g. AAC LC at 16000 Hz mono gives (1 shl 6) + (8 shl 2) +
        // 0 = 96.
        packet[2] = (((profile - 1) shl 6) + (freqIndex shl 2) + (channels shr 2)).toByte()
        // The 13-bit length includes the header; its top 2 bits go here, the next 8 in byte 4, and
        // the low 3 at the top of byte 5.
        packet[3] = (((channels and 3) shl 6) + (length shr 11)).toByte()
        packet[4] = ((length and 0x7FF) shr 3).toByte()
        // 0x1F with byte 6's 0xFC sets buffer fullness to all ones, for variable bit rate, and one
        // raw data block per frame.
        packet[5] = (((length and 7) shl 5) + 0x1F).toByte()
        packet[6] = 0xFC.toByte()
    }

    private fun level(chunk: ByteArray, n: Int): Int {
        var sum = 0.0
        // Reads little-endian signed 16-bit samples; the high byte keeps its sign, and an odd
        // trailing byte is ignored.
        for (i in 0 until n - 1 step 2) {
            val sample = (chunk[i].toInt() and 0xFF) or (chunk[i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val rms = sqrt(sum / (n / 2).coerceAtLeast(1))
        // Decibels relative to one sample unit; e.g. an RMS of 1000 gives 60, and silence gives 0.
        return if (rms < 1) 0 else (20 * log10(rms)).toInt()
    }

    private fun release() {
        try {
            encoder?.stop()
        } catch (_: Exception) {
        }
        encoder?.release()
        encoder = null
        audioRecord?.run {
            if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
            release()
        }
        audioRecord = null
        output?.close()
        output = null
    }

    private fun fail(message: String) {
        listener?.onError(message)
    }

    private companion object {
        val SAMPLE_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
