/*
 * Calls the recent-conversation listener, if one is set, with no arguments.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

internal val YIMServerOnServer7 : () -> Unit = {
    _YIMCore.listenerManager.callback_recentConversation?.let {
        it()
    }
}
