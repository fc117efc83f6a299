/*
 * When run, reports false to the optional wrapped callback.
 */
package com.privibex.manager

internal class RevokeRequestFailedCallback(
    private val callback: ((Boolean) -> Unit)?
) : (() -> Unit) {
    override fun invoke() {
        callback?.invoke(false)
    }
}
