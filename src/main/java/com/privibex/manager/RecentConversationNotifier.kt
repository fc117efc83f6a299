/*
 * Forwards a no-argument call to the registered recent-conversation listener, if one is set.
 */
package com.privibex.manager

import com.privibex.core._YIMCore

internal object RecentConversationNotifier : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation?.invoke()
    }
}
