/*
 * Task that passes the callback the stored rows in reverse order, each wrapped in a YIMMessage.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage
import com.privibex.utils._YIMTable_Message

class QueryLocalMessagesConvert(private val callback: ((List<YIMMessage>?) -> Unit),
private val results: List<_YIMTable_Message>) : (()->Unit) {
    override fun invoke() {
        // Rows a, b, c reach the callback as c, b, a.
        callback(results.reversed().map{
            YIMMessage(it)
        })
    }
}
