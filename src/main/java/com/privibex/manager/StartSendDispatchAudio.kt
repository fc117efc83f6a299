/*
 * Holds a prepared audio message with its push option, manager and finish callback. When invoked,
 * it passes all four unchanged to the static dispatchSendRequest.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption

internal class StartSendDispatchAudio(
    private val message: YIMMessage,
    private val push: YIMPushOption?,
    private val manager: __YIMMessageManager,
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        __YIMMessageManager.dispatchSendRequest(message, push, manager, callbackFinish)
    }
}
