/*
 * Task that wraps each conversation row in a YIMConversation and passes the list to the registered
 * update listener, if any.
 */
package com.privibex.manager

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.utils._YIMTable_Conversation

class RecentConversationUpdate(private val needUpdateConversations: List<_YIMTable_Conversation>)
 : (()-> Unit) {
    override fun invoke(){
        val callback = _YIMCore.listenerManager.callback_recentConversation_update
        // With no listener the safe call also skips the mapping.
        callback?.invoke(needUpdateConversations.map { YIMConversation(it) })
    }
}
