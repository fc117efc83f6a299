/*
 * Handles a server query response by scheduling one task through _YIMSDK.utils.runDelayed: on
 * failure one that reports false with null, otherwise one that parses the results into messages.
 */
package com.privibex.manager

import com.privibex.model._YIMSDK
import com.privibex.model.YIMMessage

class QueryServerMessagesResult(private val callback: ((Boolean, List<YIMMessage>?) -> Unit)) :(
        (Boolean, Map<String, Any?>?, Int, String) -> Unit ){
    override fun invoke(success: Boolean, results: Map<String, Any?>?, code: Int, message: String) {
        // Only success picks the branch; code and message are not used.
        if(!success){
            _YIMSDK.utils.runDelayed(block = QueryServerMessagesFallback(callback))
            return
        }
        _YIMSDK.utils.runDelayed(block = QueryServerMessagesParse(callback,results))
    }
}
