/*
 * Holds a list of conversation rows. When run, it converts each row to a YIMConversation and
 * passes the whole list to the recent-conversation insert listener, if one is set.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation

/**
 *  recentconversation监听触发
 */
internal class RecentConversationInsertNotifier(private val needUpdateConversations: List<_YIMTable_Conversation>) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation_insert?.invoke(needUpdateConversations.map { YIMConversation(it) })
    }
}
