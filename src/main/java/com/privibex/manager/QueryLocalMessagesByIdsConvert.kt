/*
 * Task that wraps each stored message row in a YIMMessage and passes the list to the callback,
 * keeping the given order.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage
import com.privibex.utils._YIMTable_Message

class QueryLocalMessagesByIdsConvert(private val callback: ((List<YIMMessage>?) -> Unit),
private val results: List<_YIMTable_Message>) : (()->Unit) {
    override fun invoke() {
        callback(results.map{
            YIMMessage(it)
        })
    }
}
