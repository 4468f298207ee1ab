/*
 * Holds the shared storage state: one lazily built instance keeps the application context and the
 * MMKV root path. init starts MMKV under the app's files directory, using a custom native-library
 * loader and falling back to MMKV's default setup. isReady reports whether a root path was
 * recorded, and stores created later depend on it.
 */
package app.storage

import android.content.Context

import app.loader.LibraryLoader

import com.tencent.mmkv.MMKV

class StorageSdk {
    companion object {
        /**
         * Built on the first getSdk call; SYNCHRONIZED makes concurrent first calls share one
         * instance.
         */
        private val mInstance: Lazy<StorageSdk> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StorageSdk() }

        fun getSdk(): StorageSdk = mInstance.value
    }

    private var initialized = false
    private var appContext: Context? = null
    @Volatile
    private var rootPath: String? = null

    fun getAppContext(): Context? {
        return appContext
    }

    fun createStore(): KeyValueStore {
        return if (!initialized || isReady()) MmkvStore()
        else throw IllegalStateException("StorageSdk should init first")
    }

    @Synchronized
    fun init(context: Context) {
        appContext = context.applicationContext

        // Once a root path is set, later calls only refresh the stored context.
        if (rootPath.isNullOrEmpty()) {
            val pathBuilder = StringBuilder(context.filesDir.absolutePath)
            pathBuilder.append("/mmkv")

            try {
                val loadLibCallback = object : MMKV.LibLoader {
                    override fun loadLibrary(libName: String?) {
                        LibraryLoader.loadLibrary(appContext, libName)
                    }
                }

                rootPath = MMKV.initialize(pathBuilder.toString(), loadLibCallback)
            } catch (e: Throwable) {
                // mmkv初始化失败防崩
                try {
                    // If this fallback fails with a native link error, rootPath stays null and
                    // isReady keeps returning false.
                    rootPath = MMKV.initialize(getAppContext())
                } catch (e: UnsatisfiedLinkError) {
                    //防止mmkv异常兜底错误
                }
            }
        }
    }

    fun isReady(): Boolean {
        return !rootPath.isNullOrEmpty()
    }

    fun whenReady(callback: (Boolean) -> Unit) {
        if (appContext != null) {
            init(appContext!!)
            callback.invoke(isReady())
        } else {
            // 尚未调用 init
            callback.invoke(false)
        }
    }
}
