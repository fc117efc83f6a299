/*
 * Task that calls the callback with null, giving it no message list.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

class QueryLocalMessagesFailure(private val callback: ((List<YIMMessage>?) -> Unit)) :(()->Unit){
  override fun invoke() {
      callback(null)
  }
}
