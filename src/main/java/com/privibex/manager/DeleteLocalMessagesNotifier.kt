/*
 * Fires the parameterless recent-conversation listener if one is registered, and does nothing
 * otherwise.
 */
package com.privibex.manager

import com.privibex.core._YIMCore

/**
 * 辅助类：通知会话列表已更新
 */
internal object DeleteLocalMessagesNotifier : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation?.invoke()
    }
}
