/*
 * Sends each conversation row, wrapped as a YIMConversation in list order, to the update listener
 * if one is registered. The constructor accepts only a non-null list.
 */
package com.privibex.manager

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.utils._YIMTable_Conversation

/**
 * 辅助类：通知会话列表更新
 */
internal class DeleteLocalMessagesUpdateNotifier(
    private val needUpdateConversations: List<_YIMTable_Conversation>
) : () -> Unit {
    override fun invoke() {
        val callback = _YIMCore.listenerManager.callback_recentConversation_update
        if (callback != null) {
            callback(needUpdateConversations.map { YIMConversation(it) })
        }
    }
}
