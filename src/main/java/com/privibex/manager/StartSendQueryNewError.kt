/*
 * Delays a failure report for a new-conversation query, calling callbackFinish, if present, with
 * false and code 0.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

internal class StartSendQueryNewError(
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?,
    private val message: YIMMessage,
) : () -> Unit {

    override fun invoke() {
        callbackFinish?.invoke(false, message, 0, "query new conversation error1")
    }
}
