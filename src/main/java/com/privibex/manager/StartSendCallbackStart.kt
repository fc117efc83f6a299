/*
 * Delays the start notification: when invoked, it passes the held message to callbackStart, if one
 * was given.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

internal class StartSendCallbackStart(
    private val callbackStart: ((YIMMessage) -> Unit)?,
    private val message: YIMMessage,
) : () -> Unit {

    override fun invoke() {
        callbackStart?.invoke(message)
    }
}
