/*
 * Notifies the recent-conversation update listener, if one is registered, with each table row
 * wrapped as a YIMConversation in list order. An empty list still triggers the call.
 */
package com.privibex.manager

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.utils._YIMTable_Conversation

/**
 * 辅助类：通知会话更新
 */
internal class ConversationUpdateNotifier(
    private val needUpdateConversations: List<_YIMTable_Conversation>?
) : () -> Unit {
    override fun invoke() {
        val callback = _YIMCore.listenerManager.callback_recentConversation_update
        if (callback != null) {
            callback(needUpdateConversations!!.map { YIMConversation(it) })
        }
    }
}
