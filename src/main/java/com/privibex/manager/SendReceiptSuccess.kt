/*
 * Task passing true to the result callback; does nothing when it is null.
 */
package com.privibex.manager

class SendReceiptSuccess(private val callback: ((Boolean) -> Unit)?) : (()-> Unit) {
    override fun invoke() {
        callback?.invoke(true)
    }
}
