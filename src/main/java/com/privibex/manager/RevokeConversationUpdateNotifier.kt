/*
 * When run, wraps each given conversation row in a YIMConversation and passes the list to the
 * recent-conversation update listener, if one is registered.
 */
package com.privibex.manager

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.utils._YIMTable_Conversation

internal class RevokeConversationUpdateNotifier(
    private val needUpdateConversations: List<_YIMTable_Conversation>
) : (() -> Unit) {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
            needUpdateConversations.map { YIMConversation(it) }
        )
    }
}
