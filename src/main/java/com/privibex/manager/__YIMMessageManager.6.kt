/*
 * Singleton message manager that keeps messages and conversations in per-user ObjectBox stores and
 * forwards read receipts and revokes to the server. openBox lazily builds one store per entity
 * class under the app key and current user, then caches its Box in the registry map; queryList
 * runs every local query through it. updateMessage overwrites the stored message, refreshes the
 * conversation's last message, then looks up matching conversation rows and notifies listeners on
 * a delayed run. Receipt and revoke calls need a logged-in user, emit a server event and hand the
 * reply to inherited handlers.
 */
package com.privibex.manager

import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core._YIMCore
import com.privibex.core.___YIMMessageManager
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_
import io.objectbox.Box
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Locale
import kotlin.jvm.functions.Function1

/**
 * 单例模式管理消息类
 */
class __YIMMessageManager : ___YIMMessageManager() {

    companion object {
        /**
         * Built on first access; Kotlin's default lazy mode synchronizes that first creation, so
         * every caller shares one manager.
         */
        internal val instance: __YIMMessageManager by lazy { __YIMMessageManager() }
    }

    /**
     * 取得实体对应的 Box，首次使用时在当前用户目录下创建数据库；未初始化或未登录时返回 null
     */
    private fun <T> openBox(db: DbStoreRegistry, entityClass: Class<T>): Box<T>? {
        // A null Box tells every caller to skip its database work; the reason is only logged.
        if (_YIMSDK.option == null || _YIMSDK.context == null) {
            _YIMSDK.utils.e("DB: Please init First!")
            return null
        }
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.e("DB: Please login first!")
            return null
        }
        // The cache key is the lowercased simple class name, e.g. _YIMTable_Message becomes
        // "_yimtable_message", which is also the store's subdirectory name.
        val name = entityClass.simpleName.lowercase(Locale.ROOT)
        // A store is built only on the first request for a name in this registry; later calls
        // reuse the cached Box.
        if (!DbStoreRegistry.boxMap(db).containsKey(name)) {
            val context = _YIMSDK.context!!
            val fileStreamPath = context.getFileStreamPath("yim")
            val option = _YIMSDK.option!!
            // Resulting layout: <app files>/yim/<appKey>/<currentUser>/<entity name>.
            val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val store = ObjectBoxStoreFactory.builder().directory(File(dir.absolutePath + "/" + name)).build()
            // Failure to start the object browser is swallowed, so the store is still cached
            // below.
            try {
                if (_YIMSDK.config.isDebug()) {
                    _YIMSDK.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                }
            } catch (e: Exception) {
            }
            DbStoreRegistry.boxMap(db)[name] = store.boxFor(entityClass)
        }
        // The as? cast yields null rather than throwing if the cached value is not a Box.
        @Suppress("UNCHECKED_CAST")
        return DbStoreRegistry.boxMap(db)[name] as? Box<T>
    }

    /**
     * 按条件查询全部记录；出错时记录日志并返回 null
     */
    private fun <T> queryList(db: DbStoreRegistry, entityClass: Class<T>, condition: QueryCondition<T>?): List<T>? {
        return try {
            val box = openBox(db, entityClass) ?: return null
            // A null condition queries every row of the entity.
            val query = (if (condition == null) box.query() else box.query(condition))?.build()
            // Offset 0 with limit 0 returns all matching rows; the query is closed before the list
            // is returned.
            val list = query?.find(0L, 0L)
            query?.close()
            list
        } catch (e: Exception) {
            _YIMSDK.utils.e("DB_q: " + e.localizedMessage)
            null
        }
    }

    /**
     * 更新消息
     */
    override fun updateMessage(message: YIMMessage) {
        // Only P2P and Team messages are written or trigger conversation updates.
        if (!(message.getConversationType() in listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team))) {
            return
        }
        if (_YIMCore.userManager.isLogin()) {
            val db = _YIMSDK.db
            // Looks up the stored row by the message's id so the new entity can take over its
            // database id.
            val messageCondition = _YIMTable_Message_.messageIdProperty.equal(message.getId())
            try {
                val box = openBox(db, _YIMTable_Message::class.java)
                if (box != null) {
                    val list = queryList(db, _YIMTable_Message::class.java, messageCondition)
                    if (list != null) {
                        // 沿用已存储记录的 id，使 put 覆盖原记录
                        listOf(_YIMTable_Message(message)).forEachIndexed { index, entity ->
                            entity.id = list[index].id
                            // Because the entity carries the existing id, put replaces that row
                            // instead of adding one.
                            box.put(entity)
                        }
                    }
                }
            } catch (e: Exception) {
                _YIMSDK.utils.e("DB_u: " + e.localizedMessage)
            }
            // Runs even when the write above failed, since the catch only logs.
            _YIMCore.conversationManager._updateLastMessage(
                message.getConversationType(),
                message.getConversationID()
            )
            _YIMSDK.utils.runDelayed {
                notifyRecentConversationAgain()
            }
            // Picks the conversation rows touched by this message for the update notification.
            val condition: QueryCondition<_YIMTable_Conversation> = when (message.getConversationType()) {
                YIMEnum_ConversationType.P2P -> {
                    // For P2P, either direction matches: (from me and to peer) or (to me and from
                    // peer), then narrowed by type; the chained calls group left to right.
                    _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Conversation_.toProperty.equal(message.getConversationID()))
                        .or(
                            _YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser)
                                .and(_YIMTable_Conversation_.fromProperty.equal(message.getConversationID()))
                        )
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(message.getConversationType().rawValue))
                }

                YIMEnum_ConversationType.Team -> {
                    // For Team, the conversation's to field holds the team id.
                    _YIMTable_Conversation_.toProperty.equal(message.getConversationID())
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(message.getConversationType().rawValue))
                }

                YIMEnum_ConversationType.System -> {
                    _YIMTable_Conversation_.conversationTypeProperty.equal(message.getConversationType().rawValue)
                }
                else -> {
                    _YIMTable_Conversation_.tIdProperty.isNull()
                }
            }
            // A failed query returns null and sends no notification; an empty list is still
            // delivered.
            val objectList = queryList(_YIMSDK.db, _YIMTable_Conversation::class.java, condition)
            if (objectList != null) {
                _YIMSDK.utils.runDelayed {
                    notifyConversationUpdateD(objectList)
                }
            }
        }
    }

    /**
     * 标记消息已读
     */
    override fun sendMessageReceipt(conversationType: YIMEnum_ConversationType, conversationID: String, function: Function1<Any?, Unit>?) {
        // Without login no request is sent; the callback goes to returnFalseDeletion on a delayed
        // run.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                returnFalseDeletion(function)
            }
            return
        }
        val body = mapOf(
            "conversationType" to conversationType.rawValue,
            "conversationID" to conversationID
        )
        // The server reply, together with this manager, is passed on unchanged to
        // markReadAndQueryConversations.
        _YIMSDK.server.emit("sendMessageReceipt", body) { isSuccess, data, errorCode, errorMsg ->
            markReadAndQueryConversations(conversationType, this, conversationID, function, isSuccess, data, errorCode, errorMsg)
        }
    }

    /**
     * 撤回消息
     */
    override fun sendMessageRevoke(conversationType: YIMEnum_ConversationType, conversationID: String, messageID: String, function: Function1<Any?, Unit>?) {
        // Without login no request is sent; the callback goes to returnFalseN on a delayed run.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                returnFalseN(function)
            }
            return
        }
        val body = mapOf(
            "conversationType" to conversationType.rawValue,
            "conversationID" to conversationID,
            "messageID" to messageID
        )
        // The reply goes to processRevokedConversation along with the revoked message id.
        _YIMSDK.server.emit("sendMessageRevoke", body) { isSuccess, data, errorCode, errorMsg ->
            processRevokedConversation(conversationType, this, messageID, conversationID, function, isSuccess, data, errorCode, errorMsg)
        }
    }
}
