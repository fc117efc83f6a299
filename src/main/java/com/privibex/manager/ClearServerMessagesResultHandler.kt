/*
 * Maps the clear-messages reply to one Boolean report: false on failure and true on success. Each
 * report is scheduled through _YIMSDK.utils.runDelayed, and data, code and msg are ignored.
 */
package com.privibex.manager

import com.privibex.model._YIMSDK

/**
 * 辅助类：处理清空服务器消息结果回调
 */
internal class ClearServerMessagesResultHandler(
    private val callback: ((Boolean) -> Unit)?
) : (Boolean, Map<String, Any?>?, Int, String) -> Unit {
    override fun invoke(isSuccess: Boolean, data: Map<String, Any?>?, code: Int, msg: String) {
        if (!isSuccess) {
            _YIMSDK.utils.runDelayed { ClearServerMessagesFailedCallback(callback)() }
            return
        }
        _YIMSDK.utils.runDelayed { ClearServerMessagesSucceededCallback(callback)() }
    }
}
