/*
 * Reports the stored user as Online to the online-status event handler when run, if a handler is
 * set.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_EventOnline

internal class OnlineEventNotifier(
    private val user: String
) : () -> Unit {
    override fun invoke() {
        _YIMCore.eventManager._event_onlineStatus?.let {
            it(user, YIMEnum_EventOnline.Online)
        }
    }
}
