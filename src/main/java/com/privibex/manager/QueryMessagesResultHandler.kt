/*
 * Takes a query's message list and schedules, through _YIMSDK.utils.runDelayed, a
 * QueryFirstMessageCallback that hands the caller the first message or null.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK

/**
 * 辅助类：处理按 ID 查询本地消息的结果
 */
internal class QueryMessagesResultHandler(
    private val callback: (YIMMessage?) -> Unit
) : (List<YIMMessage>?) -> Unit {
    override fun invoke(messages: List<YIMMessage>?) {
        _YIMSDK.utils.runDelayed { QueryFirstMessageCallback(callback, messages)() }
    }
}
