/*
 * Calls the recent-conversation listener, which takes no arguments, when it is set.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal val YIMServerOnServer9 : () -> Unit = {
    _YIMCore.listenerManager.callback_recentConversation?.let {
        it()
    }
}
