package com.privibex.utils

import com.privibex.core._YIMCore

internal object RecentConversationCallback : () -> Unit {
    override fun invoke() {
        // Does nothing when no recent-conversation listener is registered.
        _YIMCore.getListenerManager().callback_recentConversation?.invoke()

    }
}
