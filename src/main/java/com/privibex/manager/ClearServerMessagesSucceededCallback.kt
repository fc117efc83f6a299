/*
 * Turns an optional Boolean callback into a no-argument function that reports true on success.
 */
package com.privibex.manager

/**
 * 辅助类：清空服务器消息成功回调
 */
internal class ClearServerMessagesSucceededCallback(
    private val callback: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(true)
    }
}
