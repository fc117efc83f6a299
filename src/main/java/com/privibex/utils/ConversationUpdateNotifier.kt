/*
 * Maps the stored conversation rows to YIMConversation objects and passes them to the
 * recent-conversation update listener.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import kotlin.jvm.internal.Ref

internal class ConversationUpdateNotifier(private val needUpdateConversations: Ref.ObjectRef<List<_YIMTable_Conversation>>): () -> Unit {
    override fun invoke() {
        // The reference must already hold a list, because a null element throws; no listener means
        // no effect.
        _YIMCore.listenerManager.callback_recentConversation_update?.invoke(needUpdateConversations.element!!.map { YIMConversation(it) })
    }
}
