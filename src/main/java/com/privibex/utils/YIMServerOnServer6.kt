package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model._YIMSDK
import com.privibex.model.YIMConversation

/**
 * Null does nothing. Last messages update first; only then are both listeners scheduled through
 * runDelayed.
 */
internal val YIMServerOnServer6 : (List<YIMConversation>?) -> Unit = {
    it?.let {
        for (vConversation in it) {
            _YIMCore.conversationManager._updateLastMessage(
                vConversation.lastMessage.conversationType,
                vConversation.lastMessage.conversationID
            )
        }
        _YIMSDK.utils.runDelayed(
            block = YIMServerOnServer6Lambda1
        )
        _YIMSDK.utils.runDelayed(block = YIMServerOnServer6Lambda2(conversations = it))
    }
}
