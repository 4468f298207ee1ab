/*
 * Connects a Flutter method channel to continuous speech recognition from the Microsoft Speech
 * SDK, recording audio at the same time. "init" builds a SpeechConfig from a key and region.
 * "start" creates a fresh AacRecorder that serves both as the SDK's input stream and as the
 * recorder manager's target. It then wires listeners that rebuild the transcript and push partial
 * text to Dart, and replies once continuous recognition is running. "stop" ends recognition and
 * recording and replies with the transcript and audio path. Calls must run init, then start, then
 * stop, with the recognizer, the content list, resultText and continuousListeningStarted shared
 * across them.
 */
package com.example.plugin

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.example.record.AacRecorder
import com.example.record.RecorderManager
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds at most one recognizer session at a time, and each start discards the previous one.
 */
class AudioToTextPlugin(flutterEngine: FlutterEngine): FlutterPlugin {

    /**
     * Set only by init; start hands this to SpeechRecognizer, so calling start before init passes
     * null.
     */
    private var speechConfig: SpeechConfig? = null
    private var methodChannel: MethodChannel? = null
    /**
     * Created in onAttachedToEngine, and every use is null-safe, so recording calls are skipped
     * before attachment.
     */
    var aacRecorderManager: RecorderManager? = null

    val TAG = "AudioToTextPlugin"
    /**
     * Becomes true only after the start future completes, and stop refuses to run while it is
     * false.
     */
    var continuousListeningStarted = false

    /**
     * SDK events arrive on their own threads, so channel calls to Dart are posted through the main
     * looper.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    companion object {
        private const val KEY = "key"
        private const val REGION = "region"
        private var executorService: ExecutorService = Executors.newCachedThreadPool()

        // Blocks a pooled thread on future.get() and then passes the value to the listener on that
        // same thread.
        private fun <T> setOnTaskCompletedListener(future: Future<T>, listener: OnTaskCompletedListener<T>) {
            executorService.submit {
                val result = future.get()
                listener.onCompleted(result)
            }
        }

        // Dart-side method name that receives each updated transcript string.
        private const val kOnRecognizedUpdate = "onRecognizedUpdate"

    }

    /**
     * Holds the text of each final result in order, and partial text sits in it only briefly.
     */
    private val content = ArrayList<String>()
    var reco: SpeechRecognizer? = null
    private var audioConfig: AudioConfig? = null
    /**
     * Latest joined transcript, which is what stop returns as "text".
     */
    var resultText = ""

    /**
     * On success the reply is true, and an SDK exception becomes a channel error whose code is the
     * exception message.
     */
    private fun initSpeechRecognition(result: MethodChannel.Result, key: String, region: String){
        try {
            speechConfig = SpeechConfig.fromSubscription(key, region)
            result.success(true)
        }catch (e: Exception) {
            println(e.message)
            result.error(e.message.toString(), null, null)
        }
    }

    private fun startSpeechRecognition(result: MethodChannel.Result){
        try {
            // The previous session's recognizer and audio are released before new ones are made.
            reco?.close()
            audioConfig?.close()
            content.clear()
            resultText = ""
            // Using one object for both the audio config and the recorder lets the recorded audio
            // feed recognition.
            val pullStream = AacRecorder()
            audioConfig = AudioConfig.fromStreamInput(pullStream)
            reco = SpeechRecognizer(speechConfig, audioConfig)


            reco!!.recognizing.addEventListener { _, speechRecognitionResultEventArgs ->
                val partialText = speechRecognitionResultEventArgs.result.text
                Log.i(TAG, "Intermediate result received: $partialText")
                // Join the current partial result with earlier text, then drop it again
                content.add(partialText)
                // With finals "hello" and "world" and partial "how are", the text is "hello world
                // how are", and removing the last entry leaves only the finals.
                val text = TextUtils.join(" ", content)
                resultText = text
                content.removeAt(content.size - 1)
                mainHandler.post {
                    methodChannel?.invokeMethod(kOnRecognizedUpdate, text)
                }
            }
            // A final result is kept, so the next sentence's partials join after it.
            reco!!.recognized.addEventListener { _, speechRecognitionResultEventArgs ->
                content.add(speechRecognitionResultEventArgs.result.text)
                resultText = TextUtils.join(" ", content)
            }


            // Recording begins before recognition starts, so the failure path below also stops
            // recording.
            aacRecorderManager?.startRecording(pullStream,  "")

            reco?.let {
                // The blocking get() runs on Dispatchers.Default, while the reply and flag change
                // happen back on Main.
                GlobalScope.launch {
                    try {
                        withContext(Dispatchers.Default) {
                            reco?.startContinuousRecognitionAsync()?.get()
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            aacRecorderManager?.stopRecording()
                            Log.e(TAG, "startSpeechRecognition error:${e.message}")
                            // Replies with an error and leaves continuousListeningStarted false,
                            // so a later stop is rejected.
                            result.error(e.message.toString(), null, null)
                        }
                        return@launch
                    }

                    // this is inside of callback function's scope:
                    withContext(Dispatchers.Main) {
                        // A stop arriving before this point receives "reco is not start".
                        continuousListeningStarted = true

                        Log.e(TAG, "startSpeechRecognition success(true)")
                        result.success(true)
                    }
                }

            } ?: run {
                result.error("reco is null", null, null)
            }
        }catch (e: Exception) {
            Log.e(TAG, "startSpeechRecognition error:${e.message}")
            result.error(e.message.toString(), null, null)
        }

    }
    private fun stopSpeechRecognition(result: MethodChannel.Result){
        // Without a completed start the reply is an error.
        if (continuousListeningStarted){
            // Captures the current recognizer so this stop waits on that session even if a new
            // start replaces reco.
            reco?.let { r ->
                GlobalScope.launch {
                    try {
                        withContext(Dispatchers.Default) {
                            r.stopContinuousRecognitionAsync().get()
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            // Even when stopping fails, the flag is cleared and recording stopped,
                            // so a new start can proceed.
                            continuousListeningStarted = false
                            aacRecorderManager?.stopRecording()
                            result.error(e.message.toString(), null, null)
                        }
                        return@launch
                    }

                    // this is inside of callback function's scope:
                    withContext(Dispatchers.Main) {
                        Log.e(TAG, "Continuous recognition stopped.")
                        continuousListeningStarted = false

                        // Falls back to an empty string when the manager is missing or returns
                        // null.
                        val path = aacRecorderManager?.stopRecording() ?: ""
                        Log.e(TAG, "stopSpeechRecognition success() $path")
                        // Replies with a map holding "text" set to the joined transcript and
                        // "audioPath" set to the recording path.
                        result.success(mapOf("text" to resultText, "audioPath" to path))
                    }
                }
            } ?: run {
                continuousListeningStarted = false
                result.error("reco is null", null, null)
            }

        } else {
            result.error("reco is not start", null, null)
        }

    }
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {

        // This channel name has to match the one used on the Dart side.
        methodChannel = MethodChannel(binding.binaryMessenger, "com.chat/audioTool")
        aacRecorderManager = RecorderManager(binding.applicationContext)
        methodChannel?.setMethodCallHandler { call, result ->
            Log.e(TAG, "fromFlutter method:${call.method}")

            when(call.method){
                "init" -> {
                    val key = call.argument<String>("key")
                    val region = call.argument<String>("region")
                    // Both arguments must be present and non-empty, otherwise the error code is
                    // this literal message.
                    if (!key.isNullOrEmpty() && !region.isNullOrEmpty()){
                        initSpeechRecognition(result, key, region)
                    }else{
                        result.error("key.isNullOrEmpty() or region.isNullOrEmpty()", null, null)
                    }

                }
                "test" -> {
                    // Replies at once, then about 2000 ms later calls "testFromNative" on the Dart
                    // side through the main handler.
                    result.success(mapOf("a" to "hello world", "b" to "/sdard/ttt.aac"))
                    mainHandler.postDelayed({
                        methodChannel?.invokeMethod("testFromNative", mapOf("a" to "hello world again", "b" to "/sdard/aa.aac"))
                    }, 2000)

                }
                "start" -> {

                    startSpeechRecognition(result)
                }
                "stop" -> {

                    stopSpeechRecognition(result)
                }

                else -> {
                    // Any other method name gets the standard not-implemented reply.
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
