/*
 * Calls the recent-conversation listener, if one is registered, with no arguments.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal val YIMServerOnServer22Lambda1 : () -> Unit = {
    _YIMCore.listenerManager.callback_recentConversation?.let {
        it()
    }
}
