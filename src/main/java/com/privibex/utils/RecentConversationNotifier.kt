/*
 * Singleton task that fires the recent-conversation listener when invoked. It skips silently when
 * none is registered.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

/**
 *  recentconversation监听触发
 */
internal object RecentConversationNotifier : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation?.invoke()
    }
}
