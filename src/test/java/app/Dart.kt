package app

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the Flutter stand-in: calls channels and records what native code sends. */
class Dart(engine: FlutterEngine) {
    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null
        var code: String? = null
        override fun success(result: Any?) { kind = "success"; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"; code = errorCode; value = errorMessage
        }
        override fun notImplemented() { kind = "notImplemented" }
        override fun toString() = if (kind == "error") "error $code: $value" else if (kind == "success") "success $value" else "$kind"
    }

    private val executor = engine.dartExecutor
    val sent = mutableListOf<Pair<String, MethodCall>>()
    /** Answers for calls sent to Dart, by method; a call with none is not implemented. */
    val answers = mutableMapOf<String, Any?>()
    var onSent: ((String, MethodCall) -> Unit)? = null

    init {
        executor.setDartSide { channel, call, result ->
            sent.add(channel to call)
            onSent?.invoke(channel, call)
            if (answers.containsKey(call.method)) result.success(answers[call.method]) else result.notImplemented()
        }
    }

    /** Sends the call and runs the main looper until it is answered or the time is up. */
    fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 5000): Reply {
        val reply = Reply()
        executor.callFromDart(channel, method, args, reply)
        val end = System.currentTimeMillis() + waitMs
        while (reply.kind == null && System.currentTimeMillis() < end) idle(20)
        return reply
    }

    fun sentTo(method: String) = sent.filter { it.second.method == method }.map { it.second }

    companion object {
        fun idle(ms: Long = 0) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ms > 0) Thread.sleep(ms)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
