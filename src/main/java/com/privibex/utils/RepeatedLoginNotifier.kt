/*
 * Reports a login result of Exception with the message "Repeated login" to the callback given at
 * construction, if not null.
 */
package com.privibex.utils

import com.privibex.model.YIMEnum_LoginResult
import com.privibex.model.YIMResult

/**
 * 重复登录通知
 */
internal class RepeatedLoginNotifier(private val callback: ((YIMResult<YIMEnum_LoginResult>) -> Unit)?) : () -> Unit {
    override fun invoke() {
        callback?.invoke(YIMResult(YIMEnum_LoginResult.Exception, "Repeated login"))
    }
}
