/*
 * Gives the callback the first message of the list, or null when the list is null or empty.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

/**
 * 辅助类：按 ID 查询本地消息，回调结果中的第一条
 */
internal class QueryFirstMessageCallback(
    private val callback: (YIMMessage?) -> Unit,
    private val messages: List<YIMMessage>?
) : () -> Unit {
    override fun invoke() {
        callback(messages?.firstOrNull())
    }
}
