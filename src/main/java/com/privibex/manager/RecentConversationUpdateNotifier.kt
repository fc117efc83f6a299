/*
 * Converts the given conversation rows into YIMConversation objects and passes them, in list
 * order, to the recent-conversation update listener.
 */
package com.privibex.manager

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.utils._YIMTable_Conversation

internal class RecentConversationUpdateNotifier(
    private val needUpdateConversations: List<_YIMTable_Conversation>
) : () -> Unit {
    override fun invoke() {
        // Nothing is converted when no listener is registered, and an empty input gives the
        // listener an empty list.
        _YIMCore.listenerManager.callback_recentConversation_update?.let {
            val data: ArrayList<YIMConversation> = ArrayList()
            for (conversationsTable in needUpdateConversations) {
                data.add(YIMConversation(conversationsTable))
            }
            it.invoke(data)
        }
    }
}
