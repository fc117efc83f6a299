/*
 * Task that invokes the registered recent-conversation listener with no arguments, if one is set.
 */
package com.privibex.manager

import com.privibex.core._YIMCore

object RecentConversationRefresh : (()-> Unit) {
    override fun invoke(){
        val callback = _YIMCore.listenerManager.callback_recentConversation
        callback?.invoke()
    }
}
