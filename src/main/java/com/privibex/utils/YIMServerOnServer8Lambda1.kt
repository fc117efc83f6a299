/*
 * Runs after YIMServerOnServer8 schedules it and passes its conversation list, unchanged, to the
 * update listener; the listener is looked up at that point, not when scheduled.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation

internal class YIMServerOnServer8Lambda1(
    private val conversations: List<YIMConversation>
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_recentConversation_update?.let {
            it(conversations)
        }
    }
}
