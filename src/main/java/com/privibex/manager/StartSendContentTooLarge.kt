/*
 * Delays a failed-send report: when invoked, it calls callbackFinish with false, the message, code
 * 0 and a size-limit text.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

internal class StartSendContentTooLarge(
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?,
    private val message: YIMMessage,
) : () -> Unit {

    override fun invoke() {
        callbackFinish?.invoke(false, message, 0, "content size over than 4096")
    }
}
