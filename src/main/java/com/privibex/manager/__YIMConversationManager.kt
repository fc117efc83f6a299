/*
 * Keeps the recent conversations in the current user's ObjectBox store, through the message
 * manager's boxes. Each row holds the newest stored message of its conversation, its unread count
 * and its flags; topping, unread clearing and deletion also go to the server when asked.
 */
package com.privibex.manager

import com.privibex.core._YIMCore
import com.privibex.core.___YIMConversationManager
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model._YIMEnum_ConversationUnRead
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_
import io.objectbox.Property
import io.objectbox.query.QueryCondition

/**
 * Database work goes through the message manager's boxes on _YIMSDK.db, and most results reach
 * callers and listeners through runDelayed rather than directly.
 */
internal class __YIMConversationManager : ___YIMConversationManager() {

    companion object {
        /**
         * Created on first use under a lock, so concurrent first calls still share one instance.
         */
        internal val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { __YIMConversationManager() }
    }

    /**
     * Only logs when the SDK has no option or context yet; construction goes on regardless.
     */
    init {
        _YIMSDK.run {
            if (option == null || context == null) {
                utils.logDebug("${__YIMConversationManager::class.java.simpleName}:Please init First!")
            }
        }
    }

    /**
     * Looked up on each access instead of being held in a field.
     */
    private val messageManager get() = __YIMMessageManager.getInstance()

    // 会话的查询条件: P2P 双向匹配当前用户, 其他按 to
    private fun <T> conversationCondition(from: Property<T>, to: Property<T>, type: Property<T>, conversationType: YIMEnum_ConversationType, conversationID: String): QueryCondition<T> =
        when (conversationType) {
            // For P2P a row may be stored either way round, so both directions match, e.g. alice
            // and bob gives (from alice, to bob) or (from bob, to alice); other types match on to
            // alone, and the type filter then applies to both branches.
            YIMEnum_ConversationType.P2P -> from.equal(_YIMSDK.currentUser).and(to.equal(conversationID))
                .or(to.equal(_YIMSDK.currentUser).and(from.equal(conversationID)))
            else -> to.equal(conversationID)
        }.and(type.equal(conversationType.rawValue))

    /**
     * Passes on queryList's result as it is, null included; an empty list means no matching row.
     */
    private fun conversationRows(conversationType: YIMEnum_ConversationType, conversationID: String): List<_YIMTable_Conversation>? {
        val condition = conversationCondition(_YIMTable_Conversation_.fromProperty, _YIMTable_Conversation_.toProperty,
            _YIMTable_Conversation_.conversationTypeProperty, conversationType, conversationID)
        return messageManager.queryList(_YIMSDK.db, _YIMTable_Conversation::class.java, condition)
    }

    override fun queryRecentConversation(callback: (List<YIMConversation>?) -> Unit) {
        // Not being logged in gives null, which the callback receives the same way as a null from
        // queryList.
        val rows = if (_YIMCore.userManager.isLogin()) messageManager.queryList(_YIMSDK.db, _YIMTable_Conversation::class.java, null) else null
        if (rows == null) {
            _YIMSDK.utils.runDelayed { callback(null) }
            return
        }
        // Rows are sorted newest first by _time before they are handed on.
        _YIMSDK.utils.runDelayed(block = RecentConversationsCallback(rows.sortedByDescending { it._time }, callback))
    }

    override fun clearUnreadCount(conversationType: YIMEnum_ConversationType, conversationID: String, deleteServer: Boolean, callback: ((Boolean) -> Unit)?) {
        // Fails when the conversation has no stored message, because _updateLastMessage then
        // returns false and finish skips the server.
        val success = _updateLastMessage(conversationType, conversationID, _YIMEnum_ConversationUnRead.Zero)
        finish(success, deleteServer, "clearUnreadCount", mapOf("conversationType" to conversationType.rawValue, "conversationID" to conversationID), callback)
    }

    override fun clearAllUnreadCount(deleteServer: Boolean, callback: ((Boolean) -> Unit)?) {
        val rows = if (_YIMCore.userManager.isLogin()) messageManager.queryList(_YIMSDK.db, _YIMTable_Conversation::class.java, null) else null
        // Resets every row's count in memory; they are written back together in one put below.
        rows?.forEach { it.unRead = 0 }
        // A null list short-circuits to false without opening the box; a failing put is logged and
        // also gives false, while an empty list counts as success.
        val success = rows != null && try {
            messageManager.openBox(_YIMSDK.db, _YIMTable_Conversation::class.java)!!.put(rows)
            true
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_u: " + e.localizedMessage)
            false
        }
        finish(success, deleteServer, "clearAllUnreadCount", null, callback)
    }

    override fun delete(conversationType: YIMEnum_ConversationType, conversationID: String, deleteServer: Boolean, callback: ((Boolean) -> Unit)?) {
        val rows = conversationRows(conversationType, conversationID)
        val success = rows != null && try {
            messageManager.openBox(_YIMSDK.db, _YIMTable_Conversation::class.java)!!.remove(rows)
            true
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_d: " + e.localizedMessage)
            false
        }
        // The delete listener hears only when rows were actually removed; removing zero rows still
        // succeeds and reaches finish.
        if (success && rows!!.isNotEmpty()) {
            _YIMSDK.utils.runDelayed {
                _YIMCore.listenerManager.callback_recentConversation_delete?.invoke(rows.map { YIMConversation(it) })
            }
        }
        finish(success, deleteServer, "deleteConversation", mapOf("conversationType" to conversationType.rawValue, "conversationID" to conversationID), callback)
    }

    // 本地完成后通知最近会话; deleteServer 时再同步到服务器
    private fun finish(success: Boolean, deleteServer: Boolean, event: String, data: Map<String, Any?>?, callback: ((Boolean) -> Unit)?) {
        // Any local success refreshes the recent-conversation listener, even if the server call
        // that may follow then fails.
        if (success) {
            _YIMSDK.utils.runDelayed { _YIMCore.listenerManager.callback_recentConversation?.invoke() }
        }
        // A local failure or a local-only request ends here with the local result; otherwise the
        // callback gets the server's ok, e.g. local true with server false reports false.
        if (!success || !deleteServer) {
            _YIMSDK.utils.runDelayed { callback?.invoke(success) }
            return
        }
        _YIMSDK.server.emit(event, data) { ok, _, _, _ ->
            _YIMSDK.utils.runDelayed { callback?.invoke(ok) }
        }
    }

    /**
     * Only asks the server; no local row is changed here.
     */
    override fun topping(conversationType: YIMEnum_ConversationType, conversationID: String, callback: ((Boolean) -> Unit)?) {
        _YIMSDK.server.emit("topping", mapOf("conversationType" to conversationType.rawValue, "conversationID" to conversationID), callback = ToppingCallback(callback))
    }

    override fun unTopping(conversationType: YIMEnum_ConversationType, conversationID: String, callback: ((Boolean) -> Unit)?) {
        _YIMSDK.server.emit("unTopping", mapOf("conversationType" to conversationType.rawValue, "conversationID" to conversationID), callback = UnToppingCallback(callback))
    }

    override fun _updateLastMessage(conversationType: YIMEnum_ConversationType, conversationID: String, unRead: _YIMEnum_ConversationUnRead): Boolean {
        // Not logged in returns false before any query is built.
        if (!_YIMCore.userManager.isLogin()) return false
        return try {
            val condition = conversationCondition(_YIMTable_Message_.fromProperty, _YIMTable_Message_.toProperty,
                _YIMTable_Message_.conversationTypeProperty, conversationType, conversationID)
            val query = messageManager.openBox(_YIMSDK.db, _YIMTable_Message::class.java)!!.query(condition)
                .orderDesc(_YIMTable_Message_.timeProperty).build()
            val last = query.findFirst()
            query.close()
            // Without any stored message nothing is written and the result is false.
            if (last == null) return false
            // Reuses the first matching row or starts a new one; any exception in this block, a
            // null query result included, is caught below and gives false.
            val row = conversationRows(conversationType, conversationID)!!.firstOrNull() ?: _YIMTable_Conversation()
            row.lastMessage = last
            row._from = last.from
            row._to = last.to
            row._time = last.time
            // Keys are copied from the newest message, so the row follows that message's from/to
            // direction.
            row._conversationType = last.conversationType
            row.unRead = when (unRead) {
                _YIMEnum_ConversationUnRead.Plus -> row.unRead + 1
                // Never goes below zero, e.g. Minus on 0 stays 0, while Plus on 3 gives 4.
                _YIMEnum_ConversationUnRead.Minus -> (row.unRead - 1).coerceAtLeast(0)
                _YIMEnum_ConversationUnRead.Zero -> 0
                _YIMEnum_ConversationUnRead.Nothing -> row.unRead
            }
            messageManager.openBox(_YIMSDK.db, _YIMTable_Conversation::class.java)!!.put(row)
            true
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_u: " + e.localizedMessage)
            false
        }
    }
}
