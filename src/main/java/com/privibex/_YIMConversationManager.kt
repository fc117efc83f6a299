/*
 * Public facade for conversation operations that forwards each call, argument for argument, to
 * _YIMCore.conversationManager. A single instance is created on the first sharedInstance call, and
 * the private constructor stops any other. Results come back only through callbacks: a list for
 * recent conversations and a Boolean for each change. Where a deleteServer flag exists, it is true
 * unless the caller passes false.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType

class _YIMConversationManager private constructor() {
    companion object {
        /**
         * The SYNCHRONIZED lazy mode makes concurrent first calls still build exactly one
         * instance.
         */
        private val instance: _YIMConversationManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { _YIMConversationManager() }
        fun sharedInstance(): _YIMConversationManager { // 获取单例
            return instance
        }
    }

    // 最近对话
    @JvmOverloads
    fun queryRecentConversation(callback: (List<YIMConversation>?) -> Unit) {
        _YIMCore.conversationManager.queryRecentConversation(
            callback = callback
        )
    }

    // 清理指定对话未读数
    @JvmOverloads
    fun clearUnreadCount(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        deleteServer: Boolean = true,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // @JvmOverloads gives Java callers overloads taking (type, id), (type, id, deleteServer)
        // and all four arguments.
        _YIMCore.conversationManager.clearUnreadCount(
            conversationType = conversationType,
            conversationID = conversationID,
            deleteServer = deleteServer,
            callback = callback
        )
    }

    // 清理所有未读数
    @JvmOverloads
    fun clearAllUnreadCount(
        deleteServer: Boolean = true,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // Java callers get clearAllUnreadCount(), (deleteServer) and (deleteServer, callback)
        // overloads.
        _YIMCore.conversationManager.clearAllUnreadCount(
            deleteServer = deleteServer,
            callback = callback
        )
    }

    // 删除指定对话
    @JvmOverloads
    fun delete(conversationType: YIMEnum_ConversationType, conversationID: String, deleteServer: Boolean = true, callback: ((Boolean) -> Unit)? = null) {
        _YIMCore.conversationManager.delete(
            conversationType = conversationType,
            conversationID = conversationID,
            deleteServer = deleteServer,
            callback = callback
        )
    }

    // 置顶对话
    @JvmOverloads
    fun topping(conversationType: YIMEnum_ConversationType, conversationID: String, callback: ((Boolean) -> Unit)?) {
        // The callback has no default, so it must always be passed, though null is allowed.
        _YIMCore.conversationManager.topping(
            conversationType = conversationType,
            conversationID = conversationID,
            callback = callback
        )
    }

    // 取消置顶对话
    @JvmOverloads
    fun unTopping(conversationType: YIMEnum_ConversationType, conversationID: String, callback: ((Boolean) -> Unit)?) {
        _YIMCore.conversationManager.unTopping(
            conversationType = conversationType,
            conversationID = conversationID,
            callback = callback
        )
    }
}
