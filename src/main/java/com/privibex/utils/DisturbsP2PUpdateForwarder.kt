package com.privibex.utils

import com.privibex.model._YIMSDK
import com.privibex.model.YIMConversation

/**
 * Null input schedules nothing; otherwise the list goes out through runDelayed.
 */
internal val DisturbsP2PUpdateForwarder : (List<YIMConversation>?) -> Unit = {
    it?.let {
        _YIMSDK.utils.runDelayed(block = DisturbsP2PUpdateNotifier(conversations = it))
    }
}
