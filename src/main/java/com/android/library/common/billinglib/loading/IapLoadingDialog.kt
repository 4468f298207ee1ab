package com.android.library.common.billinglib.loading

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A plain dialog with a spinning progress bar while a purchase is verified. */
class IapLoadingDialog(context: Context) : Dialog(context) {
    init {
        setCancelable(false)
        setContentView(ProgressBar(context))
    }
}
