/*
 * Closes the given loading dialog only when it is non-null and currently showing.
 */
package com.android.library.common.billinglib.data

import android.app.Dialog

inline fun Any.dismissLoadingDialog(loadingDialog: Dialog?){
    if (loadingDialog != null && loadingDialog.isShowing) {
        loadingDialog.dismiss()
    }
}
