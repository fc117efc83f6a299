/*
 * Task that calls the callback with null in place of a message list.
 */
package com.privibex.manager

import com.privibex.model.YIMMessage

class QueryLocalMessagesByIdsEmpty(private val callback: ((List<YIMMessage>?) -> Unit)) :(()->Unit){
  override fun invoke() {
      callback(null)
  }
}
