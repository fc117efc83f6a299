/*
 * Stateless task that fires the recent-conversation listener when invoked. It does nothing when
 * none is registered.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal object RecentConversationCallback : () -> Unit {

    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation?.invoke()
    }
}
