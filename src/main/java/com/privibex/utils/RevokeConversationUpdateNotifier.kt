/*
 * Maps the stored table rows to YIMConversation objects when run and passes them to the update
 * listener; if a listener is registered, a null list throws.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation

internal class RevokeConversationUpdateNotifier(
    private val needUpdateConversations: List<_YIMTable_Conversation>?
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation_update?.let {
            it(needUpdateConversations!!.map { table -> YIMConversation(table) })
        }
    }
}
