package com.privibex.utils

import com.privibex.core._YIMCore

/**
 * YIMServerOnServer6 schedules this before the per-conversation update.
 */
internal val YIMServerOnServer6Lambda1 : () -> Unit = {
    _YIMCore.listenerManager.callback_recentConversation?.let {
        it()
    }
}
