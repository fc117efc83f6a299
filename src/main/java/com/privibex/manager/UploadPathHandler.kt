/*
 * Runs once the attachment's local path is known. It records the path and the file size on the
 * attachment, saves the message, then hands everything to __YIMMessageManager.dispatchUpload.
 */
package com.privibex.manager

import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMMessage
import java.io.File

/**
 * 辅助类：处理上传路径获取完成
 */
internal class UploadPathHandler(
    private val message: YIMMessage,
    private val manager: __YIMMessageManager,
    private val messageType: YIMEnum_MessageType,
    private val callbackUpload: ((YIMMessage, Long, Long) -> Unit)?,
    private val onSuccess: () -> Unit,
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
) : (String) -> Unit {
    override fun invoke(path: String) {
        val attachment = message.attachment!!
        attachment.url = path
        val file = File(path)
        // File.length returns 0 for a missing file, so a bad path stores size 0 instead of
        // throwing.
        attachment.size = file.length()
        manager.updateMessage(message)
        
        __YIMMessageManager.dispatchUpload(message, messageType, callbackUpload, manager, onSuccess, callbackFinish)
    }
}
