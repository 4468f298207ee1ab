/*
 * Shows a string resource as a short or long Toast; like any Toast, it needs a thread with a
 * Looper.
 */
package com.android.library.common.billinglib.toast

import android.content.Context
import android.widget.Toast

object ToastWrapper {
    fun showToast(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
    }
}
