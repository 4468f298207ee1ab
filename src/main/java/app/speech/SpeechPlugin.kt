/*
 * Connects a Flutter method channel to continuous recognition in the Speech SDK. On "start" it
 * builds a speech config from a token and a language, then feeds recorded audio into a recognizer
 * through an AacRecorder push stream, and replies once recognition is running. On "stop" it ends
 * the recording and the recognition, and replies with the text gathered from the recognizer
 * events. The session state (isListening, recognizer, audioConfig and the result text) is shared
 * between the main thread and coroutines, and the reply and the state changes happen on the main
 * dispatcher.
 */
package app.speech

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.example.record.AacRecorder
import com.example.record.RecorderManager
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpeechPlugin(flutterEngine: FlutterEngine) : FlutterPlugin {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    private var audioSource: RecorderManager? = null
    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var audioConfig: AudioConfig? = null
    /**
     * Set true only after startContinuousRecognitionAsync completes, and set false when a stop
     * completes or fails; it decides whether start stops a running session first and whether stop
     * does anything.
     */
    private var isListening = false
    /**
     * A code not listed here, such as "it", falls back to "en-US" in initConfig.
     */
    private val localeMap = mapOf(
        "en" to "en-US",
        "de" to "de-DE",
        "fr" to "fr-FR",
        "ja" to "ja-JP",
        "pt" to "pt-PT",
        "es" to "es-ES",
        "zh" to "zh-CN",
    )

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must use this same channel name to reach handleMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "com.chat/stt")
        audioSource = RecorderManager(binding.applicationContext)
        channel?.setMethodCallHandler { call, result ->
            handleMethodCall(
                call,
                result
            )
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    companion object {
        private const val TAG = "STTPluginAndroid"
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "fromFlutter method:" + call.method)
        when (call.method) {
            "start" -> {
                // The !! makes a missing token or savePath throw here, before any reply is sent.
                val token = call.argument<String>("token")!!
                val savePath = call.argument<String>("savePath")!!
                val languageCode: String? = call.argument<String>("languageCode")
                startRecognition(
                    token,
                    savePath,
                    languageCode,
                    result
                )
            }

            "stop" -> stopRecognition(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Holds final segments only; resultText is their joined form, and it is what stopContinuous
     * reports.
     */
    private val resultTexts = ArrayList<String>()
    private var resultText: String = ""

    /**
     * The latest partial is appended only for the join; for example, finals ["hello"] plus the
     * partial "wor" give "hello wor", and the list goes back to ["hello"].
     */
    private fun onIntermediateResult(sender: Any?, event: SpeechRecognitionEventArgs) {
        val text: String = event.result.text
        Log.i(TAG, "Intermediate result received: $text")
        resultTexts.add(text)
        resultText = TextUtils.join(" ", resultTexts)
        // Partial text goes into the joined text only; the final result replaces it
        resultTexts.removeAt(resultTexts.size - 1)
    }

    /**
     * Final text stays in the list, so later partials and finals build on it; for example,
     * ["hello", "world"] gives "hello world".
     */
    private fun onFinalResult(sender: Any?, event: SpeechRecognitionEventArgs) {
        val text: String = event.result.text
        Log.i(TAG, "Final result received: $text")
        resultTexts.add(text)
        resultText = TextUtils.join(" ", resultTexts)
    }

    /**
     * Every outcome, failure included, goes back through result.success as a map, so the caller
     * must read isSuccess and error to tell them apart.
     */
    private fun sendReply(
        result: MethodChannel.Result,
        isSuccess: Boolean,
        resultText: String,
        error: String
    ) {
        val map = mapOf(
            "isSuccess" to isSuccess,
            "error" to error,
            "resultText" to resultText,
        )
        result.success(map)
    }

    private fun sendError(result: MethodChannel.Result, error: String) {
        sendReply(result, false, "", error)
    }

    /**
     * A null language uses the device language, so a French device gets "fr-FR". On an exception
     * it returns false and leaves speechConfig as it was.
     */
    private fun initConfig(
        token: String?,
        language: String?,
        region: String? = "eastus"
    ): Boolean {
        try {
            val config = SpeechConfig.fromAuthorizationToken(token, region)
            val languageCode = language ?: Locale.getDefault().language
            val locale = localeMap[languageCode] ?: "en-US"
            config.setSpeechRecognitionLanguage(locale)
            speechConfig = config
            return true
        } catch (e: Exception) {
            println(e.message)
            return false
        }
    }

    private fun startRecognition(
        token: String,
        savePath: String,
        languageCode: String?,
        result: MethodChannel.Result
    ) {
        // A running session is stopped first, and startRecognition is called again from the stop
        // callback; the stop outcome is dropped, so only the restarted start replies.
        if (isListening) return stopContinuous { isSuccess, resultText, error ->
            startRecognition(
                token,
                savePath,
                languageCode,
                result
            )
        }
        val isInit = initConfig(
            token, languageCode
        )
        if (!isInit) {
            return sendError(result, "initSpeechRecognition failed")
        }
        try {
            // Clearing here keeps text from the previous session out of this one.
            resultText = ""
            resultTexts.clear()
            // The previous session's recognizer and audio are released before new ones are made.
            recognizer?.close()
            audioConfig?.close()
            // The same stream goes to both the recorder, which writes into it, and the
            // AudioConfig, which reads from it.
            val pushStream = AacRecorder()
            audioConfig = AudioConfig.fromStreamInput(pushStream)
            val reco = SpeechRecognizer(
                speechConfig, audioConfig
            )
            reco.recognizing.addEventListener { o, e -> onIntermediateResult(o, e) }
            reco.recognized.addEventListener { o, e -> onFinalResult(o, e) }
            Log.i(TAG, "startSpeechRecognition ----1")
            audioSource?.startRecording(pushStream, savePath)
            Log.i(TAG, "startSpeechRecognition ----2")
            // The field is set before launch because the coroutine reads recognizer rather than
            // reco.
            this.recognizer = reco
            GlobalScope.launch {
                try {
                    // get() blocks until the start finishes, so it runs on IO, while the state
                    // change and the reply run on Main.
                    withContext(Dispatchers.IO) {
                        recognizer?.startContinuousRecognitionAsync()?.get()
                    }
                } catch (ex: Exception) {
                    // A failed start stops the recording it began and replies with the failure.
                    withContext(Dispatchers.Main) {
                        audioSource?.stopRecording()
                        Log.e(TAG, "startSpeechRecognition error:" + ex.message)
                        sendReply(result, false, "", ex.message.toString())
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    // Until this line, a stop call gets "reco is not start" even though recording
                    // has begun.
                    isListening = true
                    Log.e(TAG, "startSpeechRecognition success(true)")
                    sendReply(result, true, "", "")
                    Log.i(TAG, "startSpeechRecognition ----3")
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "startSpeechRecognition error:" + ex.message)
            sendReply(result, false, "", ex.message.toString())
        }
    }

    /**
     * Passes the stop outcome straight back to Dart as the reply map.
     */
    private fun stopRecognition(result: MethodChannel.Result) {
        stopContinuous { isSuccess, resultText, error ->
            sendReply(
                result,
                isSuccess,
                resultText,
                error
            )
        }
    }

    private fun stopContinuous(block: (Boolean, String, String) -> Unit) {
        if (isListening) {
            // Recording is stopped at once, before the recognizer stops; the returned path is only
            // logged.
            val audioPath = audioSource?.stopRecording() ?: ""
            // Taking a local copy means this coroutine stops this recognizer even if the field is
            // later replaced.
            val recoLocal = recognizer
            if (recoLocal != null) {
                GlobalScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            recoLocal.stopContinuousRecognitionAsync().get()
                        }
                    } catch (ex: Exception) {
                        withContext(Dispatchers.Main) {
                            isListening = false
                            block(false, this@SpeechPlugin.resultText, ex.message.toString())
                        }
                        return@launch
                    }
                    withContext(Dispatchers.Main) {
                        Log.e(
                            TAG,
                            "Continuous recognition stopped. resultText:" + this@SpeechPlugin.resultText + ", " + audioPath
                        )
                        isListening = false
                        // A session with no recognized text is reported as isSuccess false with an
                        // empty error string.
                        if (this@SpeechPlugin.resultText.isEmpty()) {
                            block(false, this@SpeechPlugin.resultText, "")
                        } else {
                            block(true, this@SpeechPlugin.resultText, "")
                        }
                    }
                }
            } else {
                // Listening with no recognizer resets the flag, so the next start does not try to
                // stop again.
                isListening = false
                block(false, "", "reco is null")
            }
        } else {
            // When no session is running, the callback gets a failure; for a restart this cannot
            // happen, because that path is only taken while listening.
            block(false, "", "reco is not start")
        }
    }
}
