/*
 * Turns the result of a send request into a Boolean outcome for the caller. A failed result
 * reports false. For P2P and Team conversations a success marks the conversation read locally,
 * fires the recent-conversation listener, queries the matching stored conversation rows and hands
 * them to the update listener before reporting true. Other types report true with no local
 * changes. Every callback and listener call is scheduled through runDelayed, and each early return
 * schedules false once.
 */
package com.privibex.manager

import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import io.objectbox.Box
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Locale

internal class SendMessageReceiptHandler(
    private val conversationType: YIMEnum_ConversationType,
    private val manager: __YIMMessageManager,
    private val conversationID: String,
    private val callback: (Boolean) -> Unit
) : ((Boolean, Map<*, *>?, Int, String) -> Unit) {
    override fun invoke(success: Boolean, data: Map<*, *>?, code: Int, msg: String) {
        // A failed request skips all local updates, and code and msg are never read.
        if (!success) {
            _YIMSDK.utils.runDelayed { callback(false) }
            return
        }
        if (listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team).contains(conversationType)) {
            // If marking the conversation read fails, no listener fires and the caller gets false.
            if (!manager._markConversationRead(conversationType, conversationID, true)) {
                _YIMSDK.utils.runDelayed { callback(false) }
                return
            }
            _YIMSDK.utils.runDelayed { _YIMCore.listenerManager.callback_recentConversation?.invoke() }
            val queryCondition: QueryCondition<_YIMTable_Conversation>?
            when (conversationType) {
                YIMEnum_ConversationType.P2P -> {
                    // A P2P row may be stored in either direction: with current user a and
                    // conversationID b, it matches from=a,to=b or from=b,to=a, limited to the P2P
                    // type.
                    queryCondition =
                        (_YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                            .and(_YIMTable_Conversation_.toProperty.equal(conversationID))
                            .or(
                                _YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser)
                                    .and(_YIMTable_Conversation_.fromProperty.equal(conversationID))
                            )).and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                }
                YIMEnum_ConversationType.Team -> {
                    // A Team row is matched only by its to field and the type.
                    queryCondition =
                        _YIMTable_Conversation_.toProperty.equal(conversationID)
                            .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                }
                else -> {
                    queryCondition =
                        _YIMTable_Conversation_.tIdProperty.isNull()
                }
            }
            val db = _YIMSDK.db
            // Look up (or open and cache) the conversation table's box, then run the query on it
            val queryResult: List<_YIMTable_Conversation>? = try {
                var box: Box<_YIMTable_Conversation>? = null
                if (_YIMSDK.option == null || _YIMSDK.context == null) {
                    _YIMSDK.utils.logDebug("DB: Please init First!")
                } else if (!_YIMCore.userManager.isLogin()) {
                    _YIMSDK.utils.logDebug("DB: Please login first!")
                } else {
                    // The cache key is the lowercased class name, "_yimtable_conversation", which
                    // also names the store directory.
                    val tableName = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
                    // The store is opened only on the first lookup, and later calls reuse the box
                    // cached in db.boxes.
                    if (!db.boxes.containsKey(tableName)) {
                        val context = _YIMSDK.context!!
                        val fileStreamPath = context.getFileStreamPath("yim")
                        val option = _YIMSDK.option!!
                        // One store directory per app key and user
                        val userDir = File(fileStreamPath.toString() + "/" + option.appKey + "/" + _YIMSDK.currentUser)
                        if (!userDir.exists()) {
                            userDir.mkdirs()
                        }
                        // The resulting path is <files
                        // dir>/yim/<appKey>/<currentUser>/_yimtable_conversation.
                        val storeDir = File(userDir.absolutePath + "/" + tableName)
                        val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(storeDir).build()
                        try {
                            // In debug mode the object browser is started on port 8080 and its
                            // address logged; exceptions from this are ignored, so the box is
                            // still cached.
                            if (_YIMSDK.config.isDebug()) {
                                _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                            }
                        } catch (e: Exception) {
                        }
                        db.boxes[tableName] = store.boxFor(_YIMTable_Conversation::class.java)
                    }
                    // The box stays null when the SDK is not initialised or no user is logged in,
                    // which leads to a false result below.
                    box = db.boxes[tableName] as? Box<_YIMTable_Conversation>
                }
                if (box != null) {
                    val builder = if (queryCondition == null) box.query() else box.query(queryCondition)
                    val query = builder?.build()
                    // Offset 0 and limit 0 fetch all matches, and the query is closed before the
                    // list is returned.
                    val result = query?.find(0, 0)
                    query?.close()
                    result
                } else {
                    null
                }
            } catch (e: Exception) {
                _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                null
            }
            // A null result means the box was unavailable or the lookup threw. An empty list still
            // goes on to the listener and to true.
            if (queryResult == null) {
                _YIMSDK.utils.runDelayed { callback(false) }
                return
            }
            _YIMSDK.utils.runDelayed {
                _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                    queryResult.map { YIMConversation(it) }
                )
            }
        }
        // This is reached for successful P2P and Team updates and for every other conversation
        // type on success.
        _YIMSDK.utils.runDelayed { callback(true) }

    }
}
