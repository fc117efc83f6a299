/*
 * Schedules a delayed update-listener notification for a non-null conversation list; a null list
 * schedules nothing.
 */
package com.privibex.utils

import com.privibex.model._YIMSDK
import com.privibex.model.YIMConversation

internal val YIMServerOnServer8 : (List<YIMConversation>?) -> Unit = {
    it?.let {
        _YIMSDK.utils.runDelayed(block = YIMServerOnServer8Lambda1(conversations = it))
    }
}
