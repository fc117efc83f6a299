/*
 * Task that reports failure to the callback: false and no messages.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

class QueryServerMessagesFailure(private val callback: ((Boolean, List<YIMMessage>?) -> Unit)):(()->Unit){
    override fun invoke() {
        callback(false,null)
    }
}
