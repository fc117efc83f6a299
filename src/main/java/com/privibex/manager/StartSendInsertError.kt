/*
 * Delays an insert-failure report: when invoked, it calls callbackFinish, if present, with false,
 * the message and code 0.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

internal class StartSendInsertError(
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?,
    private val message: YIMMessage,
) : () -> Unit {

    override fun invoke() {
        callbackFinish?.invoke(false, message, 0, "insert msg error")
    }
}
