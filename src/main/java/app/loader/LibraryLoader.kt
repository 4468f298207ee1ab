package app.loader

import android.content.Context
import java.io.File

object LibraryLoader {
    /**
     * Loads lib<libName>.so from the system path, else from the app's own native library folder.
     */
    fun loadLibrary(context: Context?, libName: String?) {
        try {
            System.loadLibrary(libName)
        } catch (e: UnsatisfiedLinkError) {
            val dir = context?.applicationInfo?.nativeLibraryDir ?: throw e
            System.load(File(dir, System.mapLibraryName(libName)).absolutePath)
        }
    }
}
