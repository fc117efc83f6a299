/*
 * Marks the messages of one conversation as read in a per-user ObjectBox store. messageBox opens
 * that store on first use and caches its message box in the registry's box map, so later queries
 * and writes reuse the same box; it needs SDK init and a logged-in user. queryMessages runs
 * filtered, optionally ordered queries on that box and turns any failure into null.
 * _markConversationRead first looks at the newest message the current user sent into the
 * conversation. Only if that message is not yet read does it load every matching unread message,
 * set it to read and put it back.
 */
package com.privibex.manager

import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core._YIMCore
import com.privibex.core.___YIMMessageManager
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_
import io.objectbox.Box
import io.objectbox.Property
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Locale

/**
 * Holds no state of its own; the box cache lives in the map that DbStoreRegistry.boxMap returns
 * for the db passed in.
 */
class __YIMMessageManager : ___YIMMessageManager() {

    /** Opens (and caches) the message box of the current user; null if the SDK is not ready. **/
    @Suppress("UNCHECKED_CAST")
    private fun messageBox(db: DbStoreRegistry): Box<_YIMTable_Message>? {
        // Both checks run on every call, even when a box is already cached, so after logout every
        // query and update here yields null or false.
        if (_YIMSDK.option == null || _YIMSDK.context == null) {
            _YIMSDK.utils.e("DB: Please init First!")
            return null
        }
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.e("DB: Please login first!")
            return null
        }
        // The lowercased class name is both the cache key and the name of the store's
        // subdirectory.
        val name = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
        if (!DbStoreRegistry.boxMap(db).containsKey(name)) {
            val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
            val option = _YIMSDK.option!!
            // The store lives under files/yim/appKey/currentUser, so each app key and user pair
            // gets its own directory.
            val dir = File(fileStreamPath.toString() + "/" + option.appKey + "/" + _YIMSDK.currentUser)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val store = ObjectBoxStoreFactory.builder().directory(File(dir.absolutePath + "/" + name)).build()
            try {
                // The object browser is started only when debug config is on, and any failure to
                // start it is swallowed so opening the box still succeeds.
                if (_YIMSDK.config.isDebug()) {
                    _YIMSDK.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                }
            } catch (_: Exception) {
            }
            DbStoreRegistry.boxMap(db)[name] = store.boxFor(_YIMTable_Message::class.java)
        }
        // The safe cast gives null instead of throwing if the cached value is not a Box.
        return DbStoreRegistry.boxMap(db)[name] as? Box<_YIMTable_Message>
    }

    /** Queries messages; failures are logged and give null. **/
    private fun queryMessages(
        db: DbStoreRegistry,
        condition: QueryCondition<_YIMTable_Message>?,
        order: Property<_YIMTable_Message>?,
        offset: Long,
        limit: Long,
    ): List<_YIMTable_Message>? {
        // The whole body is inside try, so errors from opening the box or running the query are
        // logged with the DB_q prefix and give null, the same result as an SDK that is not ready.
        return try {
            val box = messageBox(db) ?: return null
            // A null condition queries every row in the box.
            var builder = if (condition == null) box.query() else box.query(condition)
            if (order != null) {
                // Descending order means offset 0 and limit 1 return the newest row by that
                // property.
                builder = builder.orderDesc(order)
            }
            val query = builder.build()
            // In ObjectBox a limit of 0 means no limit, which the update paths below use to load
            // every match.
            val result = query.find(offset, limit)
            query.close()
            result
        } catch (e: Exception) {
            _YIMSDK.utils.e("DB_q: " + e.localizedMessage)
            null
        }
    }

    /** Mark all msg's messageState as read in 1 conversation **/
    override fun _markConversationRead(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        reverseDirection: Boolean,
    ): Boolean {
        // Chat rooms report success without touching the database.
        if (conversationType == YIMEnum_ConversationType.ChatRoom) {
            return true
        }
        val db = _YIMSDK.db
        // Only messages sent by the current user to conversationID with this conversation type
        // count for the latest-message check.
        val queryLatest =
            _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(
                _YIMTable_Message_.toProperty.equal(conversationID)
            )
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
        val resultLatest = queryMessages(db, queryLatest, _YIMTable_Message_.timeProperty, 0, 1)
        // If the user never sent a message into this conversation, the result is false and nothing
        // is updated.
        if (!resultLatest.isNullOrEmpty()) {
            when {
                // A newest message already in Success_Read is taken to mean there is nothing left
                // to mark, so the method returns false.
                resultLatest.first().messageState == YIMEnum_MessageState.Success_Read -> {
                    //is latest message read
                    return false
                }

                else -> {
                    when (conversationType) {
                        YIMEnum_ConversationType.SingleChat -> {
                            //update all unread
                            val queryAll = (if (reverseDirection) {
                                _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser).and(
                                    _YIMTable_Message_.fromProperty.equal(conversationID)
                                ).and(
                                    _YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue)
                                )
                            } else {
                                _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(
                                    _YIMTable_Message_.toProperty.equal(conversationID)
                                )
                                    .or(
                                        _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser).and(
                                            _YIMTable_Message_.fromProperty.equal(conversationID)
                                        )
                                    )
                            })
                                .and(
                                    _YIMTable_Message_.messageStateProperty.equal(
                                        YIMEnum_MessageState.Success_UnRead.rawValue
                                    )
                                )
                            val updateDb = _YIMSDK.db
                            try {
                                val _store = messageBox(updateDb) ?: return false
                                // Offset 0 and limit 0 load all matches. A null result, from an
                                // SDK that is not ready or a failed query, gives false.
                                val rs = queryMessages(updateDb, queryAll, null, 0, 0) ?: return false
                                // onEach changes the loaded objects in place, then each one is put
                                // back on its own. If an exception stops the loop partway, the
                                // earlier puts stay saved and the method returns false.
                                rs.onEach { table ->
                                    table.messageState = YIMEnum_MessageState.Success_Read
                                }.forEachIndexed { index, table ->
                                    table.tId = rs[index].tId
                                    _store.put(table)
                                }
                            } catch (e: Exception) {
                                _YIMSDK.utils.e("DB_u: " + e.localizedMessage)
                                return false
                            }
                            return true
                        }

                        YIMEnum_ConversationType.Group -> {
                            //update all unread
                            val queryAll = (if (reverseDirection) {
                                _YIMTable_Message_.toProperty.equal(conversationID)
                                    .and(
                                        _YIMTable_Message_.fromProperty.notEqual(
                                            _YIMSDK.currentUser
                                        )
                                    )
                                    .and(
                                        _YIMTable_Message_.conversationTypeProperty.equal(
                                            conversationType.rawValue
                                        )
                                    )
                            } else {
                                _YIMTable_Message_.toProperty.equal(
                                    conversationID
                                )
                            })
                                .and(
                                    _YIMTable_Message_.messageStateProperty.equal(
                                        YIMEnum_MessageState.Success_UnRead.rawValue
                                    )
                                )
                            val updateDb = _YIMSDK.db
                            try {
                                val _store = messageBox(updateDb) ?: return false
                                val rs = queryMessages(updateDb, queryAll, null, 0, 0) ?: return false
                                rs.onEach { table ->
                                    table.messageState = YIMEnum_MessageState.Success_Read
                                }.forEachIndexed { index, table ->
                                    table.tId = rs[index].tId
                                    _store.put(table)
                                }
                            } catch (e: Exception) {
                                _YIMSDK.utils.e("DB_u: " + e.localizedMessage)
                                return false
                            }
                            return true
                        }

                        // System conversations change nothing and fall through to the final return
                        // true. ChatRoom never gets here because of the early return at the top.
                        YIMEnum_ConversationType.System -> {
                        }

                        YIMEnum_ConversationType.ChatRoom -> {
                        }
                    }
                }
            }
        } else {
            return false
        }
        // Reached only through the empty branches, so those report success even though nothing was
        // written.
        return true
    }

}
