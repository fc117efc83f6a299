/*
 * Forwards one revoke message to the revoke listener when run, or does nothing if no listener is
 * registered.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMRevokeMessage

internal class RevokeNotifier(
    private val message: YIMRevokeMessage
) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_revoke?.let {
            it(message)
        }
    }
}
