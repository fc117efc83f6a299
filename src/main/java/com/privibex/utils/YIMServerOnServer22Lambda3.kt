/*
 * Passes one conversation ID to the receipt status listener when run, and skips the call when it
 * is unset.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal class YIMServerOnServer22Lambda3(
    private val conversationID: String
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_status_msg_receipt?.let {
            it(conversationID)
        }
    }
}
