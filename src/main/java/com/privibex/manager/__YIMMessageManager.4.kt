/*
 * Sends file and custom messages and deletes stored messages on behalf of the signed-in user.
 * Every send is funneled through _sendMessage, which first fetches the recent conversations and
 * then hands the message and its callbacks to sendToConversation. Deletion removes the rows from
 * the message box, counts the messages still left in the conversation, and then either refreshes
 * the conversation's last message and notifies listeners, or deletes the conversation when nothing
 * is left. Each database step opens its ObjectBox box on demand and caches it in DbStoreRegistry
 * under a lowercased class name, so the first access creates the store and later accesses reuse
 * it.
 */
package com.privibex.manager

import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core.___YIMMessageManager
import com.privibex.core._YIMCore
import com.privibex.model._YIMSDK
import com.privibex.model.YIMAttachment
import com.privibex.model.YIMAttachmentExt_File
import com.privibex.model.YIMEnum_AttachmentType
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMPushOption
import com.privibex.model._YIMEnum_ConversatypeUnRead
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_

import io.objectbox.Box
import io.objectbox.query.QueryCondition

import java.io.File
import java.util.Locale

/**
 * The constructor is private, so the only instance is the lazily created one in the companion
 * object.
 */
internal class __YIMMessageManager private constructor() : ___YIMMessageManager() {

    companion object {
        /**
         * The instance is built on first access; Kotlin's default lazy mode synchronizes that
         * first creation.
         */
        internal val instance: __YIMMessageManager by lazy { __YIMMessageManager() }
    }

    /**
     * Wraps a local file in a File attachment, then sends it through the shared _sendMessage path
     * with all three callbacks passed through unchanged.
     */
    override fun sendFileMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        filePath: String,
        fileName: String,
        size: Long?,
        option: YIMPushOption?,
        function: Function1<*, *>?,
        function1: Function3<*, *, *, *>?,
        function2: Function4<*, *, *, *, *>?
    ) {
        val fileExt = YIMAttachmentExt_File().apply {
            this.name = fileName
        }
        val attachment = YIMAttachment().apply {
            this.type = YIMEnum_AttachmentType.File
            this.url = filePath
            // A null size falls back to the length on disk, which java.io.File reports as 0 for a
            // missing file.
            this.size = size ?: File(filePath).length()
            // The format is the text after the last dot: "/sdcard/a.tar.gz" gives "gz", while a
            // path with no dot yields the whole path.
            this.format = filePath.split(".").last()
            this.ext = fileExt
        }
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.File,
            attachment = attachment,
            option = option,
            function = function,
            function1 = function1,
            function2 = function2
        )
    }

    /**
     * Sends text content with no attachment; the caller's four-argument callback goes into
     * _sendMessage's function2 slot, and function1 there is left at its default.
     */
    override fun sendCustomMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        content: String,
        option: YIMPushOption?,
        saveLocal: Boolean,
        function: Function1<*, *>?,
        function1: Function4<*, *, *, *, *>?
    ) {
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.Custom,
            content = content,
            option = option,
            function = function,
            saveLocal = saveLocal,
            function2 = function1
        )
    }

    /**
     * Every send passes through here, so any change to the order of sendToConversation's arguments
     * must be matched in this call.
     */
    override fun _sendMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageType: YIMEnum_MessageType,
        content: String?,
        attachment: YIMAttachment?,
        option: YIMPushOption?,
        saveLocal: Boolean,
        function: Function1<*, *>?,
        function1: Function3<*, *, *, *>?,
        function2: Function4<*, *, *, *, *>?
    ) {
        // The send happens inside the callback, only after the recent conversation list is
        // available, and the raw result is cast to List<*> before it is passed on.
        _YIMCore.conversationManager.queryRecentConversation { conversations ->
            sendToConversation(
                conversationID,
                conversationType,
                messageType,
                content,
                attachment,
                this,
                saveLocal,
                function,
                function2,
                option,
                function1,
                conversations as List<*>
            )
        }
    }

    /**
     * Wraps the single ID in a one-element list; the login check here is repeated inside
     * deleteLocalMessages.
     */
    override fun deleteLocalMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageID: String
    ) {
        if (_YIMCore.userManager.isLogin()) {
            deleteLocalMessages(conversationType, conversationID, listOf(messageID))
        }
    }

    override fun deleteLocalMessages(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageIDs: List<String>
    ) {
        // Without a logged-in user, currentUser is not meaningful for the queries below, so
        // nothing is touched.
        if (!_YIMCore.userManager.isLogin()) return

        val db = _YIMSDK.db
        // Builds the filter for the rows to delete: the conversation's messages, limited to the
        // given IDs and to this conversation type.
        val messagePredicate: QueryCondition<_YIMTable_Message>? = when (conversationType) {
            // In a private chat, a message belongs to the conversation in either direction. With
            // user "a" and conversationID "b", rows a→b and b→a both match, and the chained and()
            // then narrows that OR to the listed IDs.
            YIMEnum_ConversationType.Private -> _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser)
                .and(_YIMTable_Message_.toProperty.equal(conversationID))
                .or(
                    _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Message_.fromProperty.equal(conversationID))
                )
                .and(_YIMTable_Message_.messageIdProperty.oneOf(messageIDs.toTypedArray()))
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            // Group messages are all addressed to the group, so matching the recipient alone is
            // enough.
            YIMEnum_ConversationType.Group -> _YIMTable_Message_.toProperty.equal(conversationID)
                .and(_YIMTable_Message_.messageIdProperty.oneOf(messageIDs.toTypedArray()))
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            // System conversations are never deleted from here; the method returns before any
            // database access.
            YIMEnum_ConversationType.System -> return
            else -> _YIMTable_Message_.messageIdProperty.isNull()
        }

        // Remove the matching messages; any failure ends the deletion here.
        try {
            // The box is resolved only after init (option and context present) and login, and each
            // failure is logged and turns into null.
            val box: Box<_YIMTable_Message>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.logDebug("DB: Please init First!")
                null
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.logDebug("DB: Please login first!")
                null
            } else {
                // The cache key is the lowercased entity class name, for example
                // "_YIMTable_Message" becomes "_yimtable_message"; it also names the store's
                // subfolder.
                val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // A store is built only on a cache miss, so each database holds at most one
                // message box for this key.
                if (!DbStoreRegistry.boxes(db).containsKey(key)) {
                    val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                    val option = _YIMSDK.option!!
                    // Stores sit under the app's files directory as yim/<appKey>/<currentUser>, so
                    // each app key and user keep separate data.
                    val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val store = ObjectBoxStoreFactory.builder().directory(File(dir.absolutePath + "/" + key)).build()
                    try {
                        // When debug is enabled, the ObjectBox browser is started on port 8080 and
                        // its URL is logged; any failure is ignored so the box is still cached.
                        if (_YIMSDK.config.isDebugEnabled()) {
                            _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // the object browser is only a debugging aid
                    }
                    DbStoreRegistry.boxes(db).put(key, store.boxFor(_YIMTable_Message::class.java))
                }
                DbStoreRegistry.boxes(db).get(key) as? Box<_YIMTable_Message>
            }
            // Without a box there is nothing to delete and nothing to recount, so the whole method
            // ends here.
            if (box == null) return

            // The box is looked up again the same way; after the first lookup it is a cache hit.
            val messages: List<_YIMTable_Message>? = try {
                val queryBox: Box<_YIMTable_Message>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                    _YIMSDK.utils.logDebug("DB: Please init First!")
                    null
                } else if (!_YIMCore.userManager.isLogin()) {
                    _YIMSDK.utils.logDebug("DB: Please login first!")
                    null
                } else {
                    val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                    if (!DbStoreRegistry.boxes(db).containsKey(key)) {
                        val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                        val option = _YIMSDK.option!!
                        val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val store = ObjectBoxStoreFactory.builder().directory(File(dir.absolutePath + "/" + key)).build()
                        try {
                            if (_YIMSDK.config.isDebugEnabled()) {
                                _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                            }
                        } catch (e: Exception) {
                            // the object browser is only a debugging aid
                        }
                        DbStoreRegistry.boxes(db).put(key, store.boxFor(_YIMTable_Message::class.java))
                    }
                    DbStoreRegistry.boxes(db).get(key) as? Box<_YIMTable_Message>
                }
                if (queryBox == null) {
                    null
                } else {
                    // ObjectBox's query(condition) applies the filter, while query() with no
                    // argument would select every row.
                    val builder = if (messagePredicate == null) queryBox.query() else queryBox.query(messagePredicate)
                    val query = builder?.build()
                    // An offset of 0 and a limit of 0 return all matches, because ObjectBox treats
                    // a zero limit as no limit.
                    val found = query?.find(0L, 0L)
                    query?.close()
                    found
                }
            } catch (e: Exception) {
                // A failed query is logged with the tag DB_q and gives null, which then goes into
                // remove.
                _YIMSDK.utils.logDebug("DB_q: ${e.localizedMessage}")
                null
            }
            // Removal must finish before the count below, or the deleted rows would still be
            // counted.
            box.remove(messages)
        } catch (e: Exception) {
            // Any failure while deleting stops the method before the conversation is updated.
            _YIMSDK.utils.logDebug("DB_d: ${e.localizedMessage}")
            return
        }

        val countDb = _YIMSDK.db
        // Same conversation filter as above but without the ID list, so it counts every message
        // still left in the conversation.
        val countPredicate: QueryCondition<_YIMTable_Message>? = when (conversationType) {
            YIMEnum_ConversationType.Private -> _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser)
                .and(_YIMTable_Message_.toProperty.equal(conversationID))
                .or(
                    _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Message_.fromProperty.equal(conversationID))
                )
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            YIMEnum_ConversationType.Group -> _YIMTable_Message_.toProperty.equal(conversationID)
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            else -> _YIMTable_Message_.messageIdProperty.isNull()
        }

        // Messages left in the conversation after the removal.
        val count: Long? = try {
            // Failing init or login here makes the count null, and the elvis below then ends the
            // method.
            val countBox: Box<_YIMTable_Message>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.logDebug("DB: Please init First!")
                null
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.logDebug("DB: Please login first!")
                null
            } else {
                val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                if (!DbStoreRegistry.boxes(countDb).containsKey(key)) {
                    val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                    val option = _YIMSDK.option!!
                    val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val store = ObjectBoxStoreFactory.builder().directory(File(dir.absolutePath + "/" + key)).build()
                    try {
                        if (_YIMSDK.config.isDebugEnabled()) {
                            _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // the object browser is only a debugging aid
                    }
                    DbStoreRegistry.boxes(countDb).put(key, store.boxFor(_YIMTable_Message::class.java))
                }
                DbStoreRegistry.boxes(countDb).get(key) as? Box<_YIMTable_Message>
            }
            if (countBox != null) {
                val builder = if (countPredicate == null) countBox.query() else countBox.query(countPredicate)
                val query = builder?.build()
                val total = query?.count()
                query?.close()
                total
            } else {
                null
            }
        } catch (e: Exception) {
            // A counting error is logged with DB_c; the null it produces skips all conversation
            // changes.
            _YIMSDK.utils.logDebug("DB_c: ${e.localizedMessage}")
            null
        } ?: return

        // A count of 0 means the conversation is now empty, so it is deleted instead of refreshed.
        if (count > 0L) {
            // The last message is recomputed with the unread count set to Zero; if that update
            // reports false, nothing is notified.
            if (!_YIMCore.conversationManager._updateLastMessage(
                    conversationType,
                    conversationID,
                    _YIMEnum_ConversatypeUnRead.Zero
                )
            ) return
            // The recent conversation list is notified on a delayed run, not inline.
            _YIMSDK.utils.runDelayed { notifyRecentConversation() }

            // Picks the conversation rows in the same way as the message filters, matching both
            // directions for private chats.
            val conversationPredicate: QueryCondition<_YIMTable_Conversation>? = when (conversationType) {
                YIMEnum_ConversationType.Private -> _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                    .and(_YIMTable_Conversation_.toProperty.equal(conversationID))
                    .or(
                        _YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser)
                            .and(_YIMTable_Conversation_.fromProperty.equal(conversationID))
                    )
                    .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))

                YIMEnum_ConversationType.Group -> _YIMTable_Conversation_.toProperty.equal(conversationID)
                    .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))

                else -> _YIMTable_Conversation_.conversationIdProperty.isNull()
            }
            val conversationDb = _YIMSDK.db
            val conversations: List<_YIMTable_Conversation>? = try {
                val conversationBox: Box<_YIMTable_Conversation>? =
                    if (_YIMSDK.option == null || _YIMSDK.context == null) {
                        _YIMSDK.utils.logDebug("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.logDebug("DB: Please login first!")
                        null
                    } else {
                        // Conversation rows live in their own store, keyed by their own lowercased
                        // class name under the same user directory.
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
                        if (!DbStoreRegistry.boxes(conversationDb).containsKey(key)) {
                            val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                            val option = _YIMSDK.option!!
                            val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            val store =
                                ObjectBoxStoreFactory.builder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                if (_YIMSDK.config.isDebugEnabled()) {
                                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                                // the object browser is only a debugging aid
                            }
                            DbStoreRegistry.boxes(conversationDb)
                                .put(key, store.boxFor(_YIMTable_Conversation::class.java))
                        }
                        DbStoreRegistry.boxes(conversationDb).get(key) as? Box<_YIMTable_Conversation>
                    }
                // All matching conversation rows are loaded without a limit, so that they can be
                // sent in the update notice.
                if (conversationBox != null) {
                    val builder = if (conversationPredicate == null) conversationBox.query()
                    else conversationBox.query(conversationPredicate)
                    val query = builder?.build()
                    val found = query?.find(0L, 0L)
                    query?.close()
                    found
                } else {
                    null
                }
            } catch (e: Exception) {
                _YIMSDK.utils.logDebug("DB_q: ${e.localizedMessage}")
                null
            }
            // If the query fails, listeners get no update notice.
            if (conversations == null) return
            // The updated conversations are sent to listeners on a delayed run, after the
            // recent-list notice has been scheduled.
            _YIMSDK.utils.runDelayed {
                notifyConversationsUpdated(conversations)
            }
        } else {
            // When no messages remain, the conversation is removed through the conversation
            // manager rather than being refreshed.
            _YIMCore.conversationManager.delete(conversationType, conversationID)
        }
    }
}
