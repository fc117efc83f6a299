/*
 * Drops a null list and otherwise schedules delivery of the updated conversations to the
 * recent-conversation update listener through runDelayed.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model._YIMSDK
import com.privibex.model.YIMConversation

internal object ConversationUpdateForwarder : (List<YIMConversation>?) -> Unit {
    override fun invoke(data: List<YIMConversation>?) {
        if(data === null) return
        _YIMSDK.utils.runDelayed {
            // The listener is read when the delayed block runs, not when it is scheduled.
            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(data)
        }
    }
}
