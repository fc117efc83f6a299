package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK
import io.objectbox.Box
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Locale

/**
 * Completion for storing one server message; i is its index in the reversed batch and messages is
 * the whole batch.
 */
internal class ConversationSaveCallback(
    private val conversation: Map<String, Any>,
    private val i: Int,
    private val messages: List<YIMMessage>,
) : (Boolean) -> Unit {
    override fun invoke(saved: Boolean) {
        // A failed save leaves the conversation rows unchanged and skips the final refresh.
        if (!saved) return

        val db = _YIMSDK.db
        // first throws when no enum rawValue matches the map's conversationType, and this runs
        // outside the try below.
        val conversationCondition = when (YIMEnum_ConversationType.values()
            .first { it.rawValue == conversation["conversationType"].toString() }) {
            // A P2P row may be stored in either direction, so match the current user and the peer
            // as from/to or to/from.
            YIMEnum_ConversationType.P2P -> {
                _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                    .and(_YIMTable_Conversation_.toProperty.equal(conversation["conversationID"].toString()))
                    .or(
                        _YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser).and(
                            _YIMTable_Conversation_.fromProperty.equal(conversation["conversationID"].toString())
                        )
                    )
                    .and(_YIMTable_Conversation_.conversationTypeProperty.equal(YIMEnum_ConversationType.P2P.rawValue))
            }

            YIMEnum_ConversationType.Team -> {
                _YIMTable_Conversation_.toProperty.equal(conversation["conversationID"].toString())
                    .and(
                        _YIMTable_Conversation_.conversationTypeProperty.equal(
                            YIMEnum_ConversationType.Team.rawValue
                        )
                    )
            }

            else -> {
                // Other types, such as chat rooms, have no row here, so nothing is matched.
                _YIMTable_Conversation_.tIdProperty.isNull()
            }
        }
        try {
            val box = conversationBox(db)
                ?: return
            val old = queryConversations(db, conversationCondition)
                ?: return

            // Only the first match gets unReadCount from the server map, a number or digit string;
            // other text throws, which is caught and logged below. Every match is written back.
            old.firstOrNull()?.apply {
                unRead = this@ConversationSaveCallback.conversation["unReadCount"].toString().toDouble().toInt()
            }?.let { first ->
                old.forEachIndexed { index, item ->
                    item.tId = old[index].tId
                    box.put(item)
                }
            }
        } catch (e: Exception) {
            _YIMSDK.utils
                .logDebug("DB_u: ${e.localizedMessage}")
            return
        }
        // Only the last index in the batch (count − 1, or 0 for a single message) schedules the
        // done callback and the refresh.
        if (i >= (messages.count() - 1)) {
            _YIMSDK.utils
                .runDelayed(callback = ConversationSaveDoneCallback)
            val conditionRead = when (YIMEnum_ConversationType.values()
                .first { it.rawValue == conversation["conversationType"].toString() }) {
                YIMEnum_ConversationType.P2P -> {
                    _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Conversation_.toProperty.equal(conversation["conversationID"].toString()))
                        .or(
                            _YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser).and(
                                _YIMTable_Conversation_.fromProperty.equal(conversation["conversationID"].toString())
                            )
                        )
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversation["conversationType"].toString()))
                }

                YIMEnum_ConversationType.Team -> {
                    _YIMTable_Conversation_.toProperty.equal(conversation["conversationID"].toString())
                        .and(
                            _YIMTable_Conversation_.conversationTypeProperty.equal(
                                conversation["conversationType"].toString()
                            )
                        )
                }

                else -> {
                    // For other types, only rows whose tId is null are read back.
                    _YIMTable_Conversation_.tIdProperty.isNull()
                }
            }

            val oldRead = queryConversations(_YIMSDK.db, conditionRead)
            oldRead?.let {
                _YIMSDK.utils.runDelayed(callback = RefreshConversationCallback(it))
            }
        }
    }

    // Opens the conversation table of the current user once and caches its box in the database.
    @Suppress("UNCHECKED_CAST")
    private fun conversationBox(db: YIMDatabase): Box<_YIMTable_Conversation>? {
        if (_YIMSDK.option == null || _YIMSDK.context == null) {
            _YIMSDK.utils.logDebug("DB: Please init First!")
            return null
        }
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.logDebug("DB: Please login first!")
            return null
        }
        // The cache key is the lowercased class name, so the box is opened once per database
        // object.
        val name = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
        if (!db.boxes.containsKey(name)) {
            // The store directory is scoped by app key and current user.
            val dir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val store = ObjectBoxModel.createStoreBuilder().directory(File(dir.absolutePath + "/" + name)).build()
            try {
                if (_YIMSDK.config.isDebug()) {
                    // The object browser on port 8080 is started only in debug builds, and a
                    // failure to start it is ignored.
                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                }
            } catch (e: Exception) {
            }
            db.boxes[name] = store.boxFor(_YIMTable_Conversation::class.java)
        }
        return db.boxes[name] as? Box<_YIMTable_Conversation>
    }

    // Finds all matching conversations (no offset, no limit); errors are logged and give null.
    private fun queryConversations(
        db: YIMDatabase,
        condition: QueryCondition<_YIMTable_Conversation>?,
    ): List<_YIMTable_Conversation>? {
        return try {
            conversationBox(db)?.let { box ->
                val query = (if (condition == null) box.query() else box.query(condition))?.build()
                val result = query?.find(0, 0)
                query?.close()
                result
            }
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_q: ${e.localizedMessage}")
            null
        }
    }
}
