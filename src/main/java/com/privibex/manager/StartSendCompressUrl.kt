package com.privibex.manager

import com.privibex.model._YIMSDK

internal object StartSendCompressUrl : (String, (String) -> Unit) -> Unit {

    override fun invoke(
        url: String,
        onSuccess: (String) -> Unit,
    ) {
        _YIMSDK.compress.compressImage(url) {
            // Throws NullPointerException if compressUrl yields null, so onSuccess never sees
            // null.
            onSuccess(it!!)
        }
    }
}
