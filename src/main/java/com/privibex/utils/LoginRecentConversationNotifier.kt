package com.privibex.utils

import com.privibex.core._YIMCore

/**
 * LoginConversationRefresher schedules this before the per-conversation update.
 */
internal val LoginRecentConversationNotifier : () -> Unit = {
    _YIMCore.listenerManager.callback_recentConversation?.let {
        it()
    }
}
