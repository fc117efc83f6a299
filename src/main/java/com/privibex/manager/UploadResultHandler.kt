/*
 * Handles an upload result. On failure it marks the message Fail, saves it and schedules
 * UploadErrorCallback. On success it stores the returned url on the attachment, saves the message
 * and runs onSuccess.
 */
package com.privibex.manager

import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK

/**
 * 辅助类：处理上传结果回调
 */
internal class UploadResultHandler(
    private val message: YIMMessage,
    private val manager: __YIMMessageManager,
    private val onSuccess: () -> Unit,
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
) : (Boolean, String?, String?) -> Unit {
    override fun invoke(isSuccess: Boolean, url: String?, error: String?) {
        if (!isSuccess) {
            message.messageState = YIMEnum_MessageState.Fail
            manager.updateMessage(message)
            _YIMSDK.utils.runDelayed {
                UploadErrorCallback(callbackFinish, message, error)()
            }
            return
        }
        
        val attachment = message.attachment!!
        attachment.url = url!!
        manager.updateMessage(message)
        // onSuccess is called inline and only after the url is saved, so the next step sees the
        // uploaded location.
        onSuccess()
    }
}
