/*
 * Reports an upload failure to the optional finish callback with code 0 and the error text
 * prefixed. A null error is printed as null.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

/**
 * 辅助类：上传错误回调
 */
internal class UploadErrorCallback(
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?,
    private val message: YIMMessage,
    private val error: String?
) : () -> Unit {
    override fun invoke() {
        callbackFinish?.invoke(false, message, 0, "file upload error:$error")
    }
}
