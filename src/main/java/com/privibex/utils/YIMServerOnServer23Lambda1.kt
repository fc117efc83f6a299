/*
 * Triggers the recent-conversation listener, which takes no arguments, when one is registered.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal val YIMServerOnServer23Lambda1 : () -> Unit = {
    _YIMCore.listenerManager.callback_recentConversation?.let {
        it()
    }
}
