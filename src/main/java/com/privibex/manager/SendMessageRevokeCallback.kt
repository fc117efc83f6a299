/*
 * Handles the server reply to a message-revoke request by updating local state and notifying
 * listeners. A failed request, or any failed local step, schedules a failure callback for that
 * step and stops. For P2P and Team conversations, it marks the message revoked through the manager
 * and refreshes the conversation's last message. It then notifies recent-conversation listeners,
 * reloads the affected conversation rows from the ObjectBox store, and passes them to
 * RevokeConversationUpdateNotifier. All listener work is deferred through runDelayed, and
 * RevokeTrueCallback is scheduled last whenever no step failed.
 */
package com.privibex.manager

import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import io.objectbox.Box
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Locale

/**
 * Holds what is needed to find the revoked message and its conversation, plus the caller's
 * callback, which each outcome callback wraps.
 */
internal class SendMessageRevokeCallback(
    private val conversationType: YIMEnum_ConversationType,
    private val manager: __YIMMessageManager,
    private val messageId: String,
    private val conversationId: String,
    private val callback: (success: Boolean)->Unit
) : (Boolean, Map<*, *>?, Int, String)->Unit {

    override fun invoke(success: Boolean, data: Map<*, *>?, code: Int, msg: String) {
        // A rejected request leaves all local data untouched.
        if (!success) {
            _YIMSDK.utils.runDelayed { RevokeRequestFailedCallback(callback)() }
            return
        }
        // Other conversation types skip every local update and go straight to RevokeTrueCallback.
        if (conversationType in listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team)) {
            if (manager._markConversationRevoke(conversationType, messageId)) {
                // Runs only after the message is marked, so the recomputed last message reflects
                // the revoke.
                if (_YIMCore.conversationManager._updateLastMessage(conversationType, conversationId)) {
                    _YIMSDK.utils.runDelayed {
                        _YIMCore.listenerManager.callback_recentConversation?.invoke()
                    }
                    // Selects the conversation rows to reload for the update notifier.
                    val condition: QueryCondition<_YIMTable_Conversation> = when (conversationType) {
                        YIMEnum_ConversationType.P2P -> {
                            // P2P rows match in either direction, from the current user to
                            // conversationId or from conversationId to the current user, and must
                            // also match the type.
                            val p2FromIdTable = _YIMTable_Conversation_.fromProperty
                            val p2ToIdTable = _YIMTable_Conversation_.toProperty
                            (p2FromIdTable.equal(_YIMSDK.currentUser)
                                .and(p2ToIdTable.equal(conversationId))
                                    ).or(
                                    p2ToIdTable.equal(_YIMSDK.currentUser)
                                        .and(p2FromIdTable.equal(conversationId))
                                )
                                .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                        }
                        // Team rows are matched by the team id in the to column plus the type.
                        YIMEnum_ConversationType.Team -> {
                            _YIMTable_Conversation_.toProperty.equal(conversationId).and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                        }
                        else -> {
                            _YIMTable_Conversation_.tIdProperty.isNull()
                        }
                    }
                    val db: DbStoreRegistry = _YIMSDK.db
                    val conversationsTableList: List<_YIMTable_Conversation>? = try {
                        // 取得会话表的 Box，不存在时在当前用户目录下新建
                        val box: Box<_YIMTable_Conversation>? = run {
                            // Without init or login there is no per-user directory, so the box is
                            // null and the reload counts as failed.
                            if (_YIMSDK.option == null || _YIMSDK.context == null) {
                                _YIMSDK.utils.logDebug("DB: Please init First!")
                                return@run null
                            }
                            if (!_YIMCore.userManager.isLogin()) {
                                _YIMSDK.utils.logDebug("DB: Please login first!")
                                return@run null
                            }
                            // For example, _YIMTable_Conversation gives the key
                            // _yimtable_conversation.
                            val tableName = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
                            // The store is built once per table key and cached in db.boxes, so
                            // later calls reuse it.
                            if (!db.boxes.containsKey(tableName)) {
                                // Layout is the yim stream path, then appKey, then currentUser,
                                // with the store in a subfolder named by the table key.
                                val userDir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                                if (!userDir.exists()) {
                                    userDir.mkdirs()
                                }
                                val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(userDir.absolutePath + "/" + tableName)).build()
                                try {
                                    // In debug config an object browser is started on port 8080
                                    // and its URL logged; any exception from it is dropped, so the
                                    // box is still registered.
                                    if (_YIMSDK.config.isDebug()) {
                                        _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                    }
                                } catch (e: Exception) {
                                }
                                db.boxes[tableName] = store.boxFor(_YIMTable_Conversation::class.java)
                            }
                            // Yields null if the cached entry is not a Box.
                            @Suppress("UNCHECKED_CAST")
                            db.boxes[tableName] as? Box<_YIMTable_Conversation>
                        }
                        box?.let {
                            val query = it.query(condition)?.build()
                            val result = query?.find(0, 0)
                            // Closed as soon as the rows are read, before the list leaves this
                            // block.
                            query?.close()
                            result
                        }
                    } catch (e: Exception) {
                        // Any exception from opening the store or querying is logged and treated
                        // like a missing box.
                        _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                        null
                    }
                    // An empty list is not null, so the notifier still runs with no rows.
                    if (conversationsTableList == null) {
                        _YIMSDK.utils.runDelayed { RevokeReloadFailedCallback(callback)() }
                        return
                    }
                    _YIMSDK.utils.runDelayed {
                        RevokeConversationUpdateNotifier(conversationsTableList)()
                    }
                } else {
                    // The last-message update failed, so the reload and the notifiers are skipped.
                    _YIMSDK.utils.runDelayed { RevokeUpdateFailedCallback(callback)() }
                    return
                }
            } else {
                // The message could not be marked, so nothing else changes.
                _YIMSDK.utils.runDelayed { RevokeMarkFailedCallback(callback)() }
                return
            }
        }
        // Reached after the full success path or for other conversation types, since every failure
        // branch has already returned.
        _YIMSDK.utils.runDelayed { RevokeTrueCallback(callback)() }
    }
}
