/*
 * Runs after a message insert to reload conversation rows from an ObjectBox store and schedule a
 * follow-up task. The shared ObjectRef carries the conversation list in and out. Its emptiness
 * before the reload chooses between an insert task and a refresh task. The reloaded list, or null
 * on failure, then replaces it, so either task reads the fresh rows. queryConversations opens the
 * conversation box on first use and caches it, keyed by the lowercased table class name, under a
 * directory built from the app key and the current user.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK

import io.objectbox.Box
import io.objectbox.query.QueryCondition

import java.io.File

import kotlin.jvm.internal.Ref

internal class ConversationUpdateCallback(
    private val needUpdateConversations: Ref.ObjectRef<List<_YIMTable_Conversation>?>,
    private val filterConversation: QueryCondition<_YIMTable_Conversation>?,
    private val message: YIMMessage
) : (Boolean) -> Unit {

    override fun invoke(insertSuccess: Boolean) {
        if (!insertSuccess) return

        // This must be read before the reload below overwrites the shared list. An empty list here
        // means no matching conversation existed yet, so the insert task is chosen.
        val isNeedCreate = needUpdateConversations.element!!.isEmpty()
        val db = _YIMSDK.db
        // A query error is logged and becomes null, which ends the callback at the next check.
        needUpdateConversations.element = try {
            queryConversations(db)
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_q: ${e.localizedMessage}")
            null
        }
        if (needUpdateConversations.element == null) return

        // Only P2P and Team conversations schedule a follow-up task. Other types just keep the
        // reloaded list in the shared reference.
        if (listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team).contains(message.conversationType)) {
            if (isNeedCreate) {
                _YIMSDK.utils.runDelayed(block = ConversationInsertTask(needUpdateConversations))
            } else {
                _YIMSDK.utils.runDelayed(block = ConversationRefreshTask(needUpdateConversations))
            }
        }
    }

    /**
     * Returns null when the SDK lacks an option or a context, when no user is logged in, or when
     * the cached box has an unexpected type.
     */
    private fun queryConversations(db: YIMDatabase): List<_YIMTable_Conversation>? {
        if (_YIMSDK.option == null || _YIMSDK.context == null) {
            _YIMSDK.utils.logDebug("DB: Please init First!")
            return null
        }

        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.logDebug("DB: Please login first!")
            return null
        }

        val cacheName = _YIMTable_Conversation::class.java.simpleName.lowercase()

        // A missing entry means the store is built once here. Later calls reuse the cached box.
        if (!YIMDatabase.boxes(db).containsKey(cacheName)) {
            val dbPath = File(_YIMSDK.context!!.getFileStreamPath("yim").toString() +
                    "/${_YIMSDK.option!!.appKey}" +
                    "/${_YIMSDK.currentUser}")
            if (!dbPath.exists()) dbPath.mkdirs()
            val store = ObjectBoxModel.createStoreBuilder()
                .directory(File(dbPath.absolutePath + "/$cacheName"))
                .build()
            try {
                // With the debug config, this starts the ObjectBox browser on port 8080 and logs
                // its URL. Any failure is ignored.
                if (_YIMSDK.config.isDebug()) _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:${store.startObjectBrowser(8080)}")
            }catch (_:Exception){}
            YIMDatabase.boxes(db)[cacheName] = store.boxFor(_YIMTable_Conversation::class.java)
        }

        val table = YIMDatabase.boxes(db)[cacheName] as? Box<_YIMTable_Conversation> ?: return null
        // Without a filter, every row in the box matches.
        val query = if (filterConversation == null) table.query() else table.query(filterConversation)
        val res = query.build()
        // In ObjectBox, offset 0 and limit 0 return all matching rows. The query is closed right
        // after.
        val resArr = res.find(0, 0)
        res.close()
        return resArr
    }
}
