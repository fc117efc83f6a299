/*
 * Reads a user's chat messages from a local ObjectBox store or asks the server for them, and
 * delivers every result through a callback. Both local lookups share one lazily built Box for the
 * message table, cached in DbStoreRegistry under the lowercase table class name and stored in a
 * directory per app key and current user. Login is checked on entry. Results and failures are both
 * passed to helper methods through runDelayed, apart from the Office case, which answers directly.
 * queryLocalMessageByID runs through queryLocalMessagesByIDs with a single ID.
 */
package com.privibex.manager

import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core._YIMCore
import com.privibex.core.___YIMMessageManager
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_QueryDirection
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_
import io.objectbox.Box
import io.objectbox.Property
import io.objectbox.query.QueryBuilder
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Date
import java.util.Locale

class __YIMMessageManager : ___YIMMessageManager() {

    /**
     * Builds a condition from the conversation type, the time window and the sender filter. It
     * then fetches matches newest first, up to max, and passes that descending list to
     * returnReversedMessages.
     */
    override fun queryLocalMessages(conversationType: YIMEnum_ConversationType, conversationID: String, date: Date?, currentUserOnly: Boolean, limit: Int, queryDirection: YIMEnum_QueryDirection, callback: (List<YIMMessage>) -> Unit) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { localMessagesNotLoggedIn(callback) }
            return
        }
        // Caps the page size at 100: a limit of 250 becomes 100, and 20 stays 20. Zero passes
        // through unchanged, and find treats a limit of 0 as no limit.
        val max = if (limit > 100) 100 else limit
        val db = _YIMSDK.db
        var qbMessages: List<_YIMTable_Message>? = null
        val timeProperty: Property<_YIMTable_Message>? = _YIMTable_Message_.timeProperty
        val qMessage: QueryCondition<_YIMTable_Message>?

        when (conversationType) {
            YIMEnum_ConversationType.C2C -> {
                // With no date, any row that has a time matches. Old keeps rows strictly earlier
                // than date and any other direction keeps rows strictly later, so a message
                // stamped exactly at date is left out.
                val qA: QueryCondition<_YIMTable_Message> = (if (date == null) {
                    _YIMTable_Message_.timeProperty.notNull()
                } else if (queryDirection == YIMEnum_QueryDirection.Old) {
                    _YIMTable_Message_.timeProperty.less(date.time)
                } else {
                    _YIMTable_Message_.timeProperty.greater(date.time)
                }).and(
                    if (currentUserOnly) {
                        // With currentUserOnly set, only messages the current user sent to the
                        // partner match.
                        _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Message_.toProperty.equal(conversationID))
                    } else {
                        // Messages in either direction between the current user and the conversation partner
                        _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Message_.toProperty.equal(conversationID)).or(
                            _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Message_.fromProperty.equal(conversationID)))
                    }
                )
                // Filtering on the conversation type keeps C2C and G2G rows apart when their IDs
                // coincide.
                qMessage = qA.and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
            }
            YIMEnum_ConversationType.G2G -> {
                 // For groups the to field holds the group ID, so it alone selects the group's
                 // messages.
                 val qA: QueryCondition<_YIMTable_Message> = (if (date == null) {
                     _YIMTable_Message_.timeProperty.notNull()
                 } else if (queryDirection == YIMEnum_QueryDirection.Old) {
                     _YIMTable_Message_.timeProperty.less(date.time)
                 } else {
                     _YIMTable_Message_.timeProperty.greater(date.time)
                 }).and(
                     if(currentUserOnly){
                         // With currentUserOnly set, only the current user's posts to the group
                         // match.
                         _YIMTable_Message_.toProperty.equal(conversationID).and(_YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser))
                     }else{
                         _YIMTable_Message_.toProperty.equal(conversationID)
                     }
                 )
                 qMessage = qA.and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
            }
            YIMEnum_ConversationType.Office -> {
                // This is the only path that calls the callback immediately instead of through
                // runDelayed.
                callback(emptyList())
                return
            }
            else -> qMessage = null
        }

        try {
            var box: Box<_YIMTable_Message>? = null
            if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.e("DB: Please init First!")
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.e("DB: Please login first!")
            } else {
                // The lowercase class name is both the registry key and the name of the store's
                // subdirectory.
                val tableName = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // Only the first lookup for this registry builds a store. Later calls reuse the
                // cached Box.
                if (!DbStoreRegistry.getBoxes(db).containsKey(tableName)) {
                    // One store per app key, user and table
                    val userDir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                    if (!userDir.exists()) {
                        userDir.mkdirs()
                    }
                    // Each store lives at <files>/yim/<appKey>/<currentUser>/<tableName>.
                    val store = ObjectBoxStoreFactory.builder().directory(File(userDir.absolutePath + "/" + tableName)).build()
                    try {
                        // In debug builds the object browser starts on port 8080 and its URL is
                        // logged. Any exception it throws is swallowed, so the Box is still
                        // registered.
                        if (_YIMSDK.config.isDebug()) {
                            _YIMSDK.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // The object browser is optional
                    }
                    DbStoreRegistry.getBoxes(db).put(tableName, store.boxFor(_YIMTable_Message::class.java))
                }
                // The safe cast yields null if the registry holds something else under this key,
                // and that null becomes the failure callback.
                box = DbStoreRegistry.getBoxes(db).get(tableName) as? Box<_YIMTable_Message>
            }
            qbMessages = if (box != null) {
                var builder: QueryBuilder<_YIMTable_Message>? = if (qMessage == null) box.query() else box.query(qMessage)
                if (timeProperty != null) {
                    // Sorting newest first means find(0, max) takes the most recent max matches.
                    // In the newer direction these are the latest messages after date, not the
                    // ones just after it.
                    builder = builder?.orderDesc(timeProperty)
                }
                val query = builder?.build()
                val found = query?.find(0, max.toLong())
                // Closing the query releases its resources as soon as the results are copied out.
                query?.close()
                found
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception during setup or querying is logged and treated as a failed query.
            _YIMSDK.utils.e("DB_q: " + e.localizedMessage)
            qbMessages = null
        }
        // Null covers both a missing Box and an exception. An empty list counts as success and
        // still reaches returnReversedMessages.
        if (qbMessages == null) {
            _YIMSDK.utils.runDelayed { localMessagesQueryFailed(callback) }
            return
        }
        // Copying to a val gives the lambda a stable, non-null reference instead of the mutable
        // var.
        val list = qbMessages
        _YIMSDK.utils.runDelayed { returnReversedMessages(callback, list) }
    }

    /**
     * Query the message from the server.
     *
     * @param conversationID String
     * @param conversationType YIMEnum_ConversationType
     * @param date
     * @param limit Int
     * @param callback 返回是否成功，消息结果
     */
    override fun queryServerMessages(conversationType: YIMEnum_ConversationType, conversationID: String, date: Date?, limit: Int, queryDirection: YIMEnum_QueryDirection, callback: (Boolean, List<YIMMessage>) -> Unit) {
        // When the user is not logged in, the callback goes to returnFalseStatus and no request is
        // sent.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { returnFalseStatus(callback) }
            return
        }


        // Emits a queryMessages event. A null date is sent as the current time, and the limit is
        // sent uncapped, unlike the local query. The reply is handed on to queryServerMessages2.
        _YIMSDK.server.emit(
            "queryMessages",
            mapOf(
                "conversationType" to conversationType.rawValue,
                "conversationID" to conversationID,
                "time" to (date?: Date()).time,
                "limit" to limit,
                "queryDirection" to queryDirection.rawValue
            ),
        ) { isSuccess, data, code, errorMsg ->
            queryServerMessages2(callback, isSuccess, data, code, errorMsg)
        }
    }

    /**
     * 查询 消息 根据ID
     */
    override fun queryLocalMessageByID(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageID: String,
        callback: (YIMMessage?) -> Unit
    ) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { messageByIdNotLoggedIn(callback) }
            return
        }
        // Wraps the single ID in a list. scheduleFirstMessage receives the resulting list together
        // with the original callback.
        queryLocalMessagesByIDs(conversationType,conversationID, listOf(messageID)){
            scheduleFirstMessage(callback,it)
        }
    }

    /**
     * 查询 消息 根据ID列表
     */
    override fun queryLocalMessagesByIDs(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageIDs: List<String>,
        callback: (List<YIMMessage>) -> Unit
    ) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { messagesByIdsNotLoggedIn(callback) }
            return
        }
        val db = _YIMSDK.db
        var qbMessages: List<_YIMTable_Message>? = null
        // oneOf matches any listed ID. A duplicated ID still returns its row only once.
        val qMessage: QueryCondition<_YIMTable_Message>? = _YIMTable_Message_.messageIdProperty.oneOf(messageIDs.toTypedArray())
        val timeProperty: Property<_YIMTable_Message>? = _YIMTable_Message_.timeProperty

        try {
            var box: Box<_YIMTable_Message>? = null
            if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.e("DB: Please init First!")
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.e("DB: Please login first!")
            } else {
                val tableName = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // This is the same lazy setup as in queryLocalMessages, sharing the same registry
                // entry, so whichever query runs first creates the store.
                if (!DbStoreRegistry.getBoxes(db).containsKey(tableName)) {
                    // One store per app key, user and table
                    val userDir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                    if (!userDir.exists()) {
                        userDir.mkdirs()
                    }
                    val store = ObjectBoxStoreFactory.builder().directory(File(userDir.absolutePath + "/" + tableName)).build()
                    try {
                        if (_YIMSDK.config.isDebug()) {
                            _YIMSDK.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // The object browser is optional
                    }
                    DbStoreRegistry.getBoxes(db).put(tableName, store.boxFor(_YIMTable_Message::class.java))
                }
                box = DbStoreRegistry.getBoxes(db).get(tableName) as? Box<_YIMTable_Message>
            }
            qbMessages = if (box != null) {
                var builder: QueryBuilder<_YIMTable_Message>? = if (qMessage == null) box.query() else box.query(qMessage)
                if (timeProperty != null) {
                    // Sorting here is ascending, oldest first, the opposite of queryLocalMessages.
                    builder = builder?.order(timeProperty)
                }
                val query = builder?.build()
                // A limit of 0 returns every match
                val found = query?.find(0, 0)
                query?.close()
                found
            } else {
                null
            }
        } catch (e: Exception) {
            _YIMSDK.utils.e("DB_q: " + e.localizedMessage)
            qbMessages = null
        }
        // Null comes from a missing Box or an exception. Matching no IDs gives an empty list,
        // which still goes to returnMessageList.
        if (qbMessages == null) {
            _YIMSDK.utils.runDelayed { messagesByIdsQueryFailed(callback) }
            return
        }
        val list = qbMessages
        _YIMSDK.utils.runDelayed { returnMessageList(callback, list) }
    }

}
