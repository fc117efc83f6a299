package com.privibex.manager

import com.privibex.model._YIMSDK

internal object StartSendCompressVideo : (String, (String) -> Unit) -> Unit {
    override fun invoke(url: String, onSuccess: (String) -> Unit) {
        _YIMSDK.compress.compressVideo(url) {
            // A null result from compressVideo throws here instead of reaching onSuccess.
            onSuccess(it!!)
        }
    }
}
