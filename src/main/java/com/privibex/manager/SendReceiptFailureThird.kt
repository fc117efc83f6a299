/*
 * Task passing false to the result callback; does nothing when it is null.
 */
package com.privibex.manager

class SendReceiptFailureThird(private val callback: ((Boolean) -> Unit)?) : (()-> Unit) {
    override fun invoke() {
        callback?.invoke(false)
    }
}
