/*
 * Stores one send outcome so it can be delivered later to the optional finish callback. Invoking
 * it does nothing when that callback is null.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

/**
 * 辅助类：发送完成通知
 */
internal class SendFinishCallback(
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?,
    private val isSuccess: Boolean,
    private val message: YIMMessage,
    private val code: Int,
    private val msg: String
) : () -> Unit {
    override fun invoke() {
        callbackFinish?.invoke(isSuccess, message, code, msg)
    }
}
