/*
 * Completes a video send when invoked. It sets the video extension's image to a snapshot URL built
 * from the attachment URL, saves the message through the manager, and then dispatches the send
 * request. Saving comes before dispatch, so the stored message already carries the image. A null
 * attachment throws.
 */
package com.privibex.manager

import com.privibex.model._YIMSDK
import com.privibex.model.YIMAttachmentExt_Video
import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption

internal class StartSendUploadVideo(
    private val ext: YIMAttachmentExt_Video,
    private val message: YIMMessage,
    private val manager: __YIMMessageManager,
    private val push: YIMPushOption?,
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        ext.image = _YIMSDK.oss.buildSnapshotUrl(message.attachment!!.url)
        manager.updateMessage(message)
        __YIMMessageManager.dispatchSendRequest(message, push, manager, callbackFinish)
    }
}
