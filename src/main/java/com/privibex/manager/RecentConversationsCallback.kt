/*
 * Builds YIMConversation objects from stored conversation rows and marks each as muted when its
 * conversationID appears in either _YIMSDK disturb collection. It then marks pinned ones by their
 * last message's conversationID against _YIMSDK.conversationTops. The callback gets pinned
 * conversations first, and each group keeps the input order.
 */
package com.privibex.manager

import com.privibex.model._YIMSDK
import com.privibex.model.YIMConversation
import com.privibex.utils._YIMTable_Conversation

internal class RecentConversationsCallback(
    private val results: List<_YIMTable_Conversation>,
    private val callback: (List<YIMConversation>) -> Unit
) : () -> Unit {
    override fun invoke() {
        val conversations = results.map { YIMConversation(it) }

        val disturbMarked = conversations.map {
            val isDisturb = _YIMSDK.disturbs_p2p.orEmpty()
                .contains(it.conversationID) || _YIMSDK.disturbs_team.orEmpty()
                .contains(it.conversationID)
            it.isDisturb = isDisturb
            it
        }

        val topp = arrayListOf<YIMConversation>()
        val unTopp = arrayListOf<YIMConversation>()
        // With no tops collection, every conversation goes to the unpinned list and isTop is left
        // as it was.
        if (_YIMSDK.conversationTops == null) {
            unTopp.addAll(disturbMarked)
        } else {
            disturbMarked.forEach {
                if (_YIMSDK.conversationTops!!.contains(it.lastMessage.conversationID)) {
                    it.isTop = true
                    topp.add(it)
                } else {
                    it.isTop = false
                    unTopp.add(it)
                }
            }
        }

        callback(topp + unTopp)
    }
}
