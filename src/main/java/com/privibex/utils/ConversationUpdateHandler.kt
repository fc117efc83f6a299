/*
 * Ignores a null list; otherwise defers, via runDelayed, passing the updated conversations to the
 * recent-conversation update listener.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model._YIMSDK
import com.privibex.model.YIMConversation

/**
 * 会话更新通知
 */
internal object ConversationUpdateHandler : (List<YIMConversation>?) -> Unit {
    override fun invoke(data: List<YIMConversation>?) {
        if(data === null) return
        _YIMSDK.utils.runDelayed {
            // The listener is looked up only when the deferred block executes.
            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(data)
        }
    }
}
