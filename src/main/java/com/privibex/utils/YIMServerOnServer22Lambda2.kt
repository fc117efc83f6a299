/*
 * Maps the non-null table rows to YIMConversation objects when run and sends them to the update
 * listener; rows are converted only if a listener exists.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation

internal class YIMServerOnServer22Lambda2(
    private val needUpdateConversations: List<_YIMTable_Conversation>
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation_update?.let {
            it(needUpdateConversations.map { table -> YIMConversation(table) })
        }
    }
}
