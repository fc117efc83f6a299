/*
 * When run, reports true to the optional wrapped callback.
 */
package com.privibex.manager

internal class RevokeTrueCallback(
    private val callback: ((Boolean) -> Unit)?
) : (() -> Unit) {
    override fun invoke() {
        callback?.invoke(true)
    }
}
