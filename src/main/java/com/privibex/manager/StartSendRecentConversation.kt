/*
 * When invoked, it fires the recent-conversation listener callback, if one is registered.
 */
package com.privibex.manager

import com.privibex.core._YIMCore

internal object StartSendRecentConversation  : () -> Unit {

    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation?.invoke()
    }
}
