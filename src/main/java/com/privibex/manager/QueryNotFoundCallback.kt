/*
 * Invokes the callback with null, which is the not-found answer for a lookup by ID.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

/**
 * 辅助类：按 ID 查询本地消息时回调 null
 */
internal class QueryNotFoundCallback(
    private val callback: (YIMMessage?) -> Unit
) : () -> Unit {
    override fun invoke() {
        callback(null)
    }
}
