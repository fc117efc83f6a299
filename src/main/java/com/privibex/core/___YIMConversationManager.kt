package com.privibex.core

import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model._YIMEnum_ConversationUnRead

/**
 * IM会话管理
 *
 * 负责最近会话的查询、未读数、删除、置顶<br/>
 */
abstract class ___YIMConversationManager {
    /**
     * The list is null when not logged in or the database fails.
     */
    abstract fun queryRecentConversation(callback: (List<YIMConversation>?) -> Unit)
    abstract fun clearUnreadCount(conversationType: YIMEnum_ConversationType, conversationID: String, deleteServer: Boolean = true, callback: ((Boolean) -> Unit)? = null)
    abstract fun clearAllUnreadCount(deleteServer: Boolean = true, callback: ((Boolean) -> Unit)? = null)
    /**
     * Internal callers (clearing or deleting local messages) leave the server's list alone; the
     * facade passes the app's choice.
     */
    abstract fun delete(conversationType: YIMEnum_ConversationType, conversationID: String, deleteServer: Boolean = false, callback: ((Boolean) -> Unit)? = null)
    abstract fun topping(conversationType: YIMEnum_ConversationType, conversationID: String, callback: ((Boolean) -> Unit)?)
    abstract fun unTopping(conversationType: YIMEnum_ConversationType, conversationID: String, callback: ((Boolean) -> Unit)?)

    /**
     * Writes the newest stored message of the conversation as its last message and changes the
     * unread count as unRead says; false when not logged in or the database fails.
     */
    internal abstract fun _updateLastMessage(conversationType: YIMEnum_ConversationType, conversationID: String, unRead: _YIMEnum_ConversationUnRead = _YIMEnum_ConversationUnRead.Nothing): Boolean
}
