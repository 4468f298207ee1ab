/*
 * Connects a Flutter method channel to the Microsoft Speech SDK's continuous recognition. "start"
 * builds a SpeechConfig from a token and creates a SpeechRecognizer. The recognizer reads from an
 * AacRecorder stream, and the same stream is also passed to RecorderManager with the save path.
 * "stop" halts recording and recognition and replies with the text gathered so far. Blocking SDK
 * futures run on Dispatchers.IO, while flag changes and channel replies happen on
 * Dispatchers.Main. One session at a time lives in the shared fields, and a "start" during a
 * running session first stops it, then starts again.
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
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fields below are shared between the channel handler, which runs on the main thread, and the
 * coroutines launched for start and stop.
 */
class STTPlugin(flutterEngine: FlutterEngine) : FlutterPlugin {
    private var speechConfig: SpeechConfig? = null

    private var aacRecorderManager: RecorderManager? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var methodChannel: MethodChannel? = null
    var reco: SpeechRecognizer? = null
    private var audioConfig: AudioConfig? = null
    /**
     * Set to true only after startContinuousRecognitionAsync has completed, and back to false
     * after any stop attempt. start and stop both read it to choose their path.
     */
    var continuousListeningStarted = false
    /**
     * An unlisted or regional code sets an empty recognition language. For example, "it" or
     * "en-GB" matches no key here.
     */
    private val lanMaps: Map<String, String> = mapOf(
        "zh" to "zh-CN",
        "en" to "en-US",
        "ja" to "ja-JP",
        "es" to "es-ES",
        "fr" to "fr-FR",
        "de" to "de-DE",
        "ko" to "ko-KR"
    )

    /**
     * Holds the finalized phrases in arrival order. Interim text is appended only briefly inside
     * the recognizing listener.
     */
    private val content = ArrayList<String>()
    var resultText = ""

    /**
     * Failures are also sent through success, so Dart gets a map and reads the outcome from
     * "result" and "error", not from a platform exception.
     */
    private fun callBack(result: MethodChannel.Result,isSucceed:Boolean,resultText:String,errMsg:String){
        return result.success(mapOf(
            "result" to isSucceed,
            "error" to errMsg,
            "content" to resultText
        ))
    }
    private fun callBackError(result: MethodChannel.Result,errMsg: String){
        return callBack(result, isSucceed = false, resultText = "", errMsg = errMsg)
    }

    /**
     * A null languageCode falls back to the device language. For example, a "ja" locale maps to
     * "ja-JP". Any exception while building the config returns false instead of throwing.
     */
    private fun initSpeechRecognition(token: String, languageCode:String?, region: String = "eastus"): Boolean {
        try {
            speechConfig = SpeechConfig.fromAuthorizationToken(token, region).apply {
                // 获取编程语言环境设置
                val languageCode = languageCode ?: Locale.getDefault().language
                speechRecognitionLanguage = lanMaps[languageCode] ?: ""
            }
            return true
        } catch (exception: Exception) {
            println(exception.message)
            return false
        }
    }


    /**
     * If a session is running, it is stopped first and this method runs again from the stop
     * callback. The stop outcome is ignored, and only the nested call answers result.
     */
    private fun startSpeechRecognition(token: String,savePath:String,languageCode:String?, result: MethodChannel.Result) {
        if(continuousListeningStarted){
            stopSpeechRecognitionWithin(){_, _, _ ->
                startSpeechRecognition(token, savePath, languageCode, result)
            }
            return
        }
        //1.初始化
        if(!initSpeechRecognition(token, languageCode)){
            return callBackError(result, "initSpeechRecognition failed")
        }
        //2.开始录音
        try {
            // Both are cleared so that text from the previous session does not leak into the new
            // one.
            resultText = ""
            content.clear()
            //2.1.aac_recorder
            // The previous session's recognizer and audio are released before new ones are made.
            reco?.close()
            audioConfig?.close()
            val stream = AacRecorder()
            audioConfig = AudioConfig.fromStreamInput(stream)
            val recognizer = SpeechRecognizer(speechConfig, audioConfig)

            // Shows the finals plus the current interim, then drops the interim again. For
            // example, content ["hello"] with interim "wor" gives resultText "hello wor", and
            // content returns to ["hello"].
            recognizer.recognizing.addEventListener { s, e ->
                Log.i(TAG, "Intermediate result received: ${e.result.text}")
                content.add(e.result.text)
                val contentStr = TextUtils.join(" ", content)
                resultText = contentStr
                content.removeAt(content.size - 1)
            }

            // Final text stays in content, so later interim and final results build on it.
            recognizer.recognized.addEventListener { s, e ->
                Log.i(TAG, "Final result received: ${e.result.text}")
                content.add(e.result.text)
                val contentStr = TextUtils.join(" ", content)
                resultText = contentStr
            }

            Log.i(TAG, "startSpeechRecognition ----1")
            // Before onAttachedToEngine has run, the manager is null and no recording is started,
            // but recognition is still started.
            aacRecorderManager?.startRecording(stream, savePath)
            Log.i(TAG, "startSpeechRecognition ----2")
            reco = recognizer
            GlobalScope.launch {
                // Blocking start runs off the main thread, the reply goes back on it
                try {
                    withContext(Dispatchers.IO) {
                        reco?.startContinuousRecognitionAsync()?.get()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        aacRecorderManager?.stopRecording()
                        Log.e(TAG, "startSpeechRecognition error:${e.message}")
                        callBack(result, isSucceed = false, resultText = "", errMsg = e.message.toString())
                    }
                    return@launch
                }
                // Until this block runs, the flag stays false, so a "stop" sent in between answers
                // "reco is not start".
                withContext(Dispatchers.Main) {
                    continuousListeningStarted = true
                    Log.e(TAG, "startSpeechRecognition success(true)")
                    callBack(result, isSucceed = true, resultText = "", errMsg = "")
                    Log.i(TAG, "startSpeechRecognition ----3")
                }
            }
        } catch (e: Exception) {
            // Catches only failures in the synchronous setup above. Failures of the asynchronous
            // start are answered inside the coroutine.
            Log.e(TAG, "startSpeechRecognition error:${e.message}")
            callBack(result, isSucceed = false, resultText = "", errMsg = e.message.toString())
        }
    }

    private fun stopSpeechRecognition(result: MethodChannel.Result) {
        stopSpeechRecognitionWithin(){success,text,errMsg->
            callBack(result,success, text, errMsg)
        }
    }

    /**
     * Reports the outcome through resultCall as (success, text, error). Recording is stopped at
     * once, before recognition. The returned file path is only logged.
     */
    private fun stopSpeechRecognitionWithin(resultCall:(Boolean,String,String)->Unit){
        if (continuousListeningStarted) {
            val aacFilePath = aacRecorderManager?.stopRecording() ?: ""
            reco?.let {
                GlobalScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            it.stopContinuousRecognitionAsync().get()
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            continuousListeningStarted = false
                            resultCall(false, resultText, e.message.toString())
                        }
                        return@launch
                    }
                    withContext(Dispatchers.Main) {
                        Log.e(TAG, "Continuous recognition stopped. resultText:${resultText}, ${aacFilePath}")
                        continuousListeningStarted = false
                        // A session that produced no text counts as a failure with an empty error
                        // message.
                        if(resultText.isEmpty()){
                            resultCall(false,resultText, "")
                        }else{
                            resultCall(true, resultText, "")
                        }
                    }
                }
            }?: run {
                // The flag is cleared here too, so the next "start" does not try to stop a
                // recognizer that does not exist.
                continuousListeningStarted = false
                resultCall(false, "", "reco is null")
            }
        }else{
            resultCall(false, "", "reco is not start")
        }
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_PATH = "savePath"
        private const val KEY_LANG = "languageCode"
        internal const val TAG = "STTPluginAndroid"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.example.plugin/STT")
        aacRecorderManager = RecorderManager(flutterPluginBinding.applicationContext)
        // Every call gets exactly one reply. "start" answers later from a coroutine, and "stop"
        // answers from its callback.
        methodChannel?.setMethodCallHandler  {
            call, result ->
            Log.e(TAG, "fromFlutter method:${call.method}")
            when (call.method) {
                "start" -> {
                    // token and savePath are required. If either is missing, the !! throws a
                    // NullPointerException inside the handler. languageCode may be absent.
                    val token = call.argument<String>(KEY_TOKEN)!!
                    val savePath = call.argument<String>(KEY_PATH)!!
                    val languageCode = call.argument<String>(KEY_LANG)
                    startSpeechRecognition(token, savePath,languageCode, result)
                }
                "stop" -> {
                    stopSpeechRecognition(result)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
