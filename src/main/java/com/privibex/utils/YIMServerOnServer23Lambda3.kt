/*
 * Forwards a conversation ID to the receipt status listener when run, if that listener is
 * registered.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal class YIMServerOnServer23Lambda3(
    private val conversationID: String
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_status_msg_receipt?.let {
            it(conversationID)
        }
    }
}
