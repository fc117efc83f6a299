/*
 * On login, refreshes each conversation's last message in the conversation manager, then schedules
 * the recent-conversation notifier and an update notifier that carries the same list.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model._YIMSDK
import com.privibex.model.YIMConversation

internal val LoginConversationRefresher : (List<YIMConversation>?) -> Unit = {
    it?.let {
        for (vConversation in it) {
            _YIMCore.conversationManager._updateLastMessage(
                vConversation.lastMessage.conversationType,
                vConversation.lastMessage.conversationID
            )
        }
        _YIMSDK.utils.runDelayed(
            block = LoginRecentConversationNotifier
        )
        _YIMSDK.utils.runDelayed(block = LoginConversationUpdateNotifier(conversations = it))
    }
}
