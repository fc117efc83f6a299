/*
 * Task scheduled by QueryServerMessagesResult when the request fails; passes false and null.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

class QueryServerMessagesFallback(private val callback: ((Boolean, List<YIMMessage>?) -> Unit)):(()->Unit){
    override fun invoke() {
        callback(false, null)
    }
}
