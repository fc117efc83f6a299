/*
 * Turns an optional Boolean callback into a no-argument function that reports false for the
 * not-logged-in case.
 */
package com.privibex.manager

/**
 * 辅助类：清空服务器消息失败回调
 */
internal class ClearServerMessagesNotLoggedInCallback(
    private val callback: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(false)
    }
}
