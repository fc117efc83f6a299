/*
 * Singleton that, when run, fires the recent-conversation listener if one is registered.
 */
package com.privibex.manager

import com.privibex.core._YIMCore

internal object RevokeRecentConversationNotifier : (() -> Unit) {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation?.invoke()
    }
}
