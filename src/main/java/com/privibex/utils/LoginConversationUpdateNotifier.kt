/*
 * Passes a fixed conversation list, unchanged, to the recent-conversation update listener when
 * run, and does nothing if no listener is registered.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation

internal class LoginConversationUpdateNotifier(
    private val conversations: List<YIMConversation>
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation_update?.let {
            it(conversations)
        }
    }
}
