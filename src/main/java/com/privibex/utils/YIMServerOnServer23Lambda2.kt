/*
 * Converts the stored rows to YIMConversation objects when run and passes them to the update
 * listener; a null list throws only when a listener is registered.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation

internal class YIMServerOnServer23Lambda2(
    private val needUpdateConversations: List<_YIMTable_Conversation>?
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation_update?.let {
            it(needUpdateConversations!!.map { table -> YIMConversation(table) })
        }
    }
}
