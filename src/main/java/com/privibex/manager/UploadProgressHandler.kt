/*
 * Forwards progress and total, together with the message, to the optional upload callback. Nothing
 * happens when that callback is null.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

/**
 * 辅助类：处理上传进度回调
 */
internal class UploadProgressHandler(
    private val callbackUpload: ((YIMMessage, Long, Long) -> Unit)?,
    private val message: YIMMessage
) : (Long, Long) -> Unit {
    override fun invoke(progress: Long, total: Long) {
        callbackUpload?.invoke(message, progress, total)
    }
}
