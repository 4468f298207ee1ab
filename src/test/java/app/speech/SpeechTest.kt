package app.speech

import app.Dart
import app.Device
import app.MainActivity
import com.example.record.AacRecorder
import com.example.record.StateListener
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val dir = Files.createTempDirectory("speech").toFile()
    private lateinit var dart: Dart

    @Before
    fun start() {
        Device.setUpAudio()
        dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!)
    }

    /**
     * ADTS frames begin with the sync bytes 0xFF 0xF1, and the file must be longer than the
     * seven-byte header.
     */
    private fun isAdts(file: File) = file.length() > 7 && file.readBytes().let { it[0] == 0xFF.toByte() && it[1] == 0xF1.toByte() }

    /** Starts a recording and lets audio flow for a moment. */
    private fun start(channel: String, name: String, language: String?) =
        dart.call(channel, "start", mapOf("token" to "t", "savePath" to File(dir, name).path, "languageCode" to language)).value
            .also { Dart.idle(100) }

    @Test
    fun speechChannelRecordsAndRecognizes() {
        val channel = "com.chat/stt"
        // A stop with no session running fails with "reco is not start".
        assertEquals(mapOf("isSuccess" to false, "error" to "reco is not start", "resultText" to ""), dart.call(channel, "stop").value)

        // Partials are shown but replaced by finals; finals are joined with spaces.
        SpeechRecognizer.queuePhrase("good morning")
        SpeechRecognizer.queuePhrase("how are you")
        // A start replies with empty text, since no final has arrived yet.
        assertEquals(mapOf("isSuccess" to true, "error" to "", "resultText" to ""), start(channel, "a.aac", "de"))
        // The two queued phrases come back as one text joined by a space.
        assertEquals(mapOf("isSuccess" to true, "error" to "", "resultText" to "good morning how are you"), dart.call(channel, "stop").value)
        assertTrue(isAdts(File(dir, "a.aac")))

        // A start while running stops the first session and starts anew.
        SpeechRecognizer.queuePhrase("first")
        // "first" is queued for the b.aac session. The c.aac start that follows ends that session,
        // so the final stop returns only "again".
        start(channel, "b.aac", "it")
        assertEquals(true, (start(channel, "c.aac", null) as Map<*, *>)["isSuccess"])
        SpeechRecognizer.queuePhrase("again")
        Dart.idle(100)
        assertEquals("again", (dart.call(channel, "stop").value as Map<*, *>)["resultText"])
        assertTrue(isAdts(File(dir, "b.aac")) && isAdts(File(dir, "c.aac")))
        // The languages were "de", then "it", then none. "de" becomes de-DE, while both "it" and
        // the missing code are logged as en-US.
        assertEquals(listOf("language de-DE", "language en-US", "language en-US"),
            ShadowLog.getLogsForTag("SpeechRecognizer").map { it.msg })

        // A start or stop that the service refuses replies with its failure; the stop ends the session.
        SpeechRecognizer.failNext("token expired")
        // The error is the failing exception's string form.
        assertEquals(listOf(false, "java.lang.IllegalStateException: token expired"),
            (start(channel, "d.aac", "de") as Map<*, *>).let { listOf(it["isSuccess"], it["error"]) })
        start(channel, "e.aac", "de")
        SpeechRecognizer.failNext("network down")
        // A failed stop still ends the session, so the next stop finds none running.
        assertEquals(false, (dart.call(channel, "stop").value as Map<*, *>)["isSuccess"])
        assertEquals("reco is not start", (dart.call(channel, "stop").value as Map<*, *>)["error"])

        // A missing token fails before any reply of the plugin's own.
        val reply = dart.call(channel, "start", mapOf("savePath" to "x.aac"))
        // Without a token the reply is an error, not a result map.
        assertEquals("error", reply.kind)
    }

    @Test
    fun pluginChannel() {
        val channel = "com.example.plugin/STT"
        // On this channel, the same not-started stop uses the keys result and content.
        assertEquals(mapOf("result" to false, "error" to "reco is not start", "content" to ""), dart.call(channel, "stop").value)
        SpeechRecognizer.queuePhrase("hello there")
        assertEquals(true, (start(channel, "p.aac", "ko") as Map<*, *>)["result"])
        assertEquals(mapOf("result" to true, "error" to "", "content" to "hello there"), dart.call(channel, "stop").value)
        assertTrue(isAdts(File(dir, "p.aac")))
        SpeechRecognizer.failNext("token expired")
        // A refused start gives result false.
        assertEquals(false, (start(channel, "q.aac", "en") as Map<*, *>)["result"])
    }

    @Test
    fun audioToolChannel() {
        val channel = "com.chat/audioTool"
        // On audioTool, a stop with no session is an error whose code is "reco is not start".
        assertEquals("reco is not start", dart.call(channel, "stop").code)
        // An empty key fails init, while a non-empty key returns true.
        assertEquals("error", dart.call(channel, "init", mapOf("key" to "", "region" to "eastus")).kind)
        assertEquals(true, dart.call(channel, "init", mapOf("key" to "k", "region" to "eastus")).value)
        SpeechRecognizer.queuePhrase("see you")
        SpeechRecognizer.queuePhrase("good night")
        assertEquals(true, dart.call(channel, "start").value)
        Dart.idle(100)
        assertEquals(mapOf("text" to "see you good night", "audioPath" to ""), dart.call(channel, "stop").value)
        Dart.idle()
        // Each partial is sent to Dart as onRecognizedUpdate, with the text growing word by word
        // until it matches the final text.
        assertEquals(listOf("see", "see you", "see you good", "see you good night"), dart.sentTo("onRecognizedUpdate").map { it.arguments })
        assertEquals("reco is not start", dart.call(channel, "stop").code)

        // A new session starts with no text; a second start ends the first session's recording.
        fun recordingsStopped() = ShadowLog.getLogsForTag("RecorderManager").count { it.msg == "onStopRecord " }
        dart.call(channel, "start")
        // Counts the "onStopRecord " logs so far, so the next line can show that the second start
        // stops exactly one recording.
        val stopped = recordingsStopped()
        dart.call(channel, "start")
        assertEquals(stopped + 1, recordingsStopped())
        Dart.idle(100)
        // The new session returns empty text, because nothing was queued for it.
        assertEquals(mapOf("text" to "", "audioPath" to ""), dart.call(channel, "stop").value)
        SpeechRecognizer.failNext("token expired")
        // On this channel, a refused start replies with an error rather than false.
        assertEquals("error", dart.call(channel, "start").kind)

        // "test" sends nothing right away; testFromNative arrives only once the main looper has
        // advanced by two seconds, and it arrives once.
        dart.call(channel, "test")
        Dart.idle()
        assertTrue(dart.sentTo("testFromNative").isEmpty())
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000))
        assertEquals(mapOf("a" to "hello world again", "b" to "/sdard/aa.aac"), dart.sentTo("testFromNative").single().arguments)
    }

    @Test
    fun recorderListenerOrder() {
        val events = mutableListOf<String>()
        // The recorder is driven directly, without a channel, to check the order of its listener
        // calls.
        val recorder = AacRecorder()
        recorder.setStateListener(object : StateListener {
            override fun onPrepareRecord() { events.add("prepare") }
            override fun onStartRecord(file: File) { events.add("start ${file.name}") }
            override fun onPauseRecord() { events.add("pause") }
            override fun onRecordProgress(duration: Long, level: Int) {}
            override fun onStopRecord(file: File) { events.add("stop ${file.name} ${isAdts(file)}") }
            override fun onError(error: String) { events.add("error $error") }
        })
        recorder.prepare(File(dir, "r.aac").path, 1, 16000, 48000)
        recorder.startRecording()
        assertTrue(recorder.isRecording())
        val buffer = ByteArray(640)
        // After the start, a read returns some bytes of the tone.
        assertTrue(recorder.read(buffer) > 0)
        recorder.stopRecording()
        // The listener sees prepare, start and stop in that order, with no pause or error, and the
        // file is already ADTS when stop is reported.
        assertEquals(listOf("prepare", "start r.aac", "stop r.aac true"), events)
        // After a stop, a read returns zero or less; coerceAtMost(0) accepts either.
        assertEquals(0, recorder.read(buffer).coerceAtMost(0))
    }
}
