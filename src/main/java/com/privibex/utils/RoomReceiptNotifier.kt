/*
 * Passes a conversation ID to the message-receipt status listener when run, if that listener is
 * set.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal class RoomReceiptNotifier(
    private val conversationID: String
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_status_msg_receipt?.let {
            it(conversationID)
        }
    }
}
