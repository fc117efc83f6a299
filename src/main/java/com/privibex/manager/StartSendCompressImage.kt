package com.privibex.manager

import com.privibex.model._YIMSDK

internal object StartSendCompressImage : (String, (String) -> Unit) -> Unit {

    override fun invoke(
        url: String,
        onSuccess: (String) -> Unit,
    ) {
        _YIMSDK.compress.compressImage(url) {
            // Throws NullPointerException if compressImage yields null, so onSuccess never sees
            // null.
            onSuccess(it!!)
        }
    }
}
