/*
 * Backs the billing library's key-value storage with a Flutter MethodChannel, so the Dart side
 * answers reads and writes. Both methods launch on the main dispatcher before invoking the
 * channel. Reads report back through a callback rather than a return value.
 */
package app.billing

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import com.android.library.common.billinglib.DefaultStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChannelStorage(private val channel: MethodChannel, context: Context) : DefaultStorage(context) {
    override fun getString(key: String?, defaultValue: String?, callBack: (value: String) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            channel.invokeMethod("IapStorage#getString(String)String", key, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // A null reply, an error and an unimplemented handler all reach the callback
                    // as an empty string.
                    callBack(result as String? ?: "")
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    callBack("")
                }

                override fun notImplemented() {
                    callBack("")
                }
            })
        }
    }

    override fun putString(key: String?, value: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            // Writes with a null or empty key or value are dropped without notice. No reply is
            // awaited for writes.
            if (key.isNullOrEmpty() || value.isNullOrEmpty()) return@launch
            channel.invokeMethod("IapStorage#putString(String,String)", mutableMapOf(key to value))
        }
    }
}
