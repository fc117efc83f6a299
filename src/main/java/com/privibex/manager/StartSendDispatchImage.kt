package com.privibex.manager

import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption

/**
 * Same deferred dispatchSendRequest call as StartSendDispatchAudio, kept as a separate
 * callable.
 */
internal class StartSendDispatchImage(
    private val message: YIMMessage,
    private val push: YIMPushOption?,
    private val manager: __YIMMessageManager,
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        __YIMMessageManager.dispatchSendRequest(message, push, manager, callbackFinish)
    }
}
