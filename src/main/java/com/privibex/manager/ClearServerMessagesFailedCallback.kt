/*
 * Turns an optional Boolean callback into a no-argument function that reports false.
 */
package com.privibex.manager

/**
 * 辅助类：清空服务器消息失败回调
 */
internal class ClearServerMessagesFailedCallback(
    private val callback: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(false)
    }
}
