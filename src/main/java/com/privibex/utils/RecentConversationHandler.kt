/*
 * Fires the recent-conversation listener with no arguments, if one is set.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

/**
 * 最近会话通知
 */
internal object RecentConversationHandler : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation?.invoke()
    }
}
