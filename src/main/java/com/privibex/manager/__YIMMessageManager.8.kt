/*
 * Marks a stored message as revoked in its ObjectBox database and reports whether the change was
 * written. The message's table box is found in a registry keyed by the database handle and a
 * lowercased class name. When the box is missing, it is opened under a per-app-key, per-user
 * directory and cached, so later calls reuse it. The method first queries by message ID to decide
 * whether to act. It then resolves the box again, queries again, flags every match and writes each
 * one back. The class is meant to be used through the lazily created singleton in its companion
 * object.
 */
package com.privibex.manager

import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core._YIMCore
import com.privibex.core.___YIMMessageManager
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_
import io.objectbox.Box
import java.io.File
import java.util.Locale

class __YIMMessageManager : ___YIMMessageManager() {

    // Marks the locally stored message as revoked. Returns false when the message is
    // missing, already revoked, or the database cannot be reached.
    override fun _markConversationRevoke(
        conversationType: YIMEnum_ConversationType,
        messageID: String,
    ): Boolean {
        // Chat room messages are never touched in storage; the call reports success straight away.
        if (conversationType == YIMEnum_ConversationType.ChatRoom) {
            return true
        }
        val sdk = _YIMSDK
        val db = sdk.db
        // Matches records whose messageID equals the argument exactly, so records that share an ID
        // are all found.
        val condition = _YIMTable_Message_.messageID.equal(messageID)
        val list: List<_YIMTable_Message>? = try {
            var box: Box<_YIMTable_Message>? = null
            // Checks run in order: init first, then login. If either fails, the error is logged
            // and box stays null, so list becomes null and the method ends with false.
            if (sdk.option == null || sdk.context == null) {
                sdk.utils.logError("DB: Please init First!")
            } else if (!_YIMCore.userManager.isLogin()) {
                sdk.utils.logError("DB: Please login first!")
            } else {
                // The registry key is the entity class's simple name in lowercase, using
                // Locale.ROOT so the result does not depend on the device language; here it is
                // "_yimtable_message".
                val storeKey = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // The store is built only when this database has no box under the key. This keeps
                // one store per database instead of opening a new one on every call.
                if (!DbStoreRegistry.getStores(db).containsKey(storeKey)) {
                    val dbDir =
                        File(sdk.context!!.getFileStreamPath("yim").toString() + "/" + sdk.option!!.appKey + "/" + sdk.currentUser)
                    if (!dbDir.exists()) {
                        dbDir.mkdirs()
                    }

                    val storeDir = File(dbDir.absolutePath + "/" + storeKey)
                    val boxStoreBuilder =
                        ObjectBoxStoreFactory.createBoxStoreBuilder()
                    val boxStore =
                        boxStoreBuilder.directory(storeDir)
                            .build()
                    try {
                        if (sdk.config.isDebug()) {
                            sdk.utils.logError(
                                "DebugObjectBrowserUrl:" +
                                        boxStore.startObjectBrowser(8080)
                            )
                        }
                    } catch (e: Exception) {
                        // The object browser is only a debugging aid; failures are ignored.
                    }

                    // Only the box is cached; later lookups reach the store through it.
                    DbStoreRegistry.getStores(
                        db
                    )[storeKey] = boxStore.boxFor(_YIMTable_Message::class.java)
                }

                val stored = DbStoreRegistry.getStores(db)[storeKey]
                // Any registry value that is not a Box leaves box null, which gives a null list
                // below.
                box = if (stored is Box<*>) stored as Box<_YIMTable_Message> else null
            }

            if (box != null) {
                val q1 =
                    if (null == condition) box.query() else box.query(
                        condition
                    )
                val q2 = q1?.build()
                // Offset 0 with limit 0 returns every match. The query is closed right after so
                // its resources are released, and the returned list stays usable.
                val q3 = q2?.find(0L, 0L)
                q2?.close()
                q3
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception while opening or querying is logged with the DB_q prefix and treated
            // as "no records".
            _YIMSDK.utils.logError("DB_q: " + e.localizedMessage)
            null
        }

        // A null or empty result skips the update and falls through to the final false.
        if (list != null && !list.isEmpty()) {
            // Only the first match is checked. If it is already revoked, the call returns false
            // even when other records with the same ID are not.
            if (list.first().isRevoke) {
                return false
            }
            val updateDb = sdk.db
            val updateCondition = _YIMTable_Message_.messageID.equal(messageID)

            // The update phase resolves the box again with the same init, login and registry
            // steps. The cached box from the first phase is normally found, so no second store is
            // built.
            try {
                var box: Box<_YIMTable_Message>? = null
                if (sdk.option == null || sdk.context == null) {
                    sdk.utils.logError("DB: Please init First!")
                } else if (!_YIMCore.userManager.isLogin()) {
                    sdk.utils.logError("DB: Please login first!")
                } else {
                    val storeKey = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                    if (!DbStoreRegistry.getStores(updateDb)
                            .containsKey(storeKey)
                    ) {
                        val dbDir =
                            File(sdk.context!!.getFileStreamPath("yim").toString() + "/" + sdk.option!!.appKey + "/" + sdk.currentUser)
                        if (!dbDir.exists()) {
                            dbDir.mkdirs()
                        }

                        val storeDir = File(dbDir.absolutePath + "/" + storeKey)
                        val boxStoreBuilder =
                            ObjectBoxStoreFactory.createBoxStoreBuilder()
                        val boxStore =
                            boxStoreBuilder.directory(
                                storeDir
                            )
                                .build()
                        try {
                            if (sdk.config.isDebug()) {
                                sdk.utils.logError(
                                    "DebugObjectBrowserUrl:" +
                                            boxStore.startObjectBrowser(8080)
                                )
                            }
                        } catch (e: Exception) {
                            // The object browser is only a debugging aid; failures are ignored.
                        }

                        DbStoreRegistry.getStores(
                            updateDb
                        )[storeKey] = boxStore.boxFor(
                            _YIMTable_Message::class.java
                        )
                    }

                    val stored =
                        DbStoreRegistry.getStores(updateDb)[storeKey]
                    box = if (stored is Box<*>) stored as Box<_YIMTable_Message> else null
                }

                // If the box cannot be resolved now, nothing is written and the caller gets false.
                if (box == null) {
                    return false
                }

                // The records are loaded again, rather than reusing list, so the entities written
                // back come from this second query.
                val updateList: List<_YIMTable_Message>? = try {
                    var queryBox: Box<_YIMTable_Message>? = null
                    if (sdk.option == null || sdk.context == null) {
                        sdk.utils.logError("DB: Please init First!")
                    } else if (!_YIMCore.userManager.isLogin()) {
                        sdk.utils.logError("DB: Please login first!")
                    } else {
                        val storeKey = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                        if (!DbStoreRegistry.getStores(updateDb)
                                .containsKey(storeKey)
                        ) {
                            val dbDir =
                                File(sdk.context!!.getFileStreamPath("yim").toString() + "/" + sdk.option!!.appKey + "/" + sdk.currentUser)
                            if (!dbDir.exists()) {
                                dbDir.mkdirs()
                            }

                            val storeDir = File(dbDir.absolutePath + "/" + storeKey)
                            val boxStoreBuilder =
                                ObjectBoxStoreFactory.createBoxStoreBuilder()
                            val boxStore =
                                boxStoreBuilder.directory(
                                    storeDir
                                )
                                    .build()
                            try {
                                if (sdk.config.isDebug()) {
                                    sdk.utils.logError(
                                        "DebugObjectBrowserUrl:" +
                                                boxStore.startObjectBrowser(8080)
                                    )
                                }
                            } catch (e: Exception) {
                                // The object browser is only a debugging aid; failures are ignored.
                            }

                            DbStoreRegistry.getStores(
                                updateDb
                            )[storeKey] = boxStore.boxFor(
                                _YIMTable_Message::class.java
                            )
                        }

                        val stored: Any? = DbStoreRegistry.getStores(updateDb)[storeKey]
                        queryBox =
                            if (stored is Box<*>) stored as Box<_YIMTable_Message> else null
                    }

                    if (queryBox != null) {
                        val query =
                            if (updateCondition == null) queryBox.query() else queryBox.query(
                                updateCondition
                            )
                        val q2 = query?.build()
                        val q = q2?.find(0L, 0L)
                        q2?.close()
                        q
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    _YIMSDK.utils.logError("DB_q: " + e.localizedMessage)
                    null
                }

                // A failed second query gives false; an empty result goes on and returns true
                // without writing.
                if (updateList == null) {
                    return false
                }

                // Every record with this message ID is flagged, not just the first.
                val iterator = updateList.iterator()
                while (iterator.hasNext()) {
                    val element = iterator.next()
                    element.isRevoke = true
                }

                updateList.forEachIndexed { index, item ->
                    item.tId = updateList[index].tId
                    // Each flagged entity is stored back with put, one call per record.
                    box.put(item)
                }
                return true
            } catch (e: Exception) {
                // Any exception in the update phase, including one from put, is logged with the
                // DB_u prefix and gives false. Records already put before the failure are not
                // undone here.
                _YIMSDK.utils.logError("DB_u: " + e.localizedMessage)
                return false
            }
        }
        return false
    }

    companion object {
        /**
         * The synchronized lazy builds exactly one instance, on first access, even when several
         * threads ask at once.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { __YIMMessageManager() }
        /**
         * Each read returns the same shared instance from instanceLazy.
         */
        internal val instance: __YIMMessageManager
            get() = instanceLazy.value
    }
}
