package com.privibex.manager

import com.google.gson.Gson
import com.privibex.model._YIMSDK
import com.privibex.model.YIMMessage
import com.privibex.utils._YIMTable_Message

class QueryServerMessagesParse(private val callback: ((Boolean, List<YIMMessage>?) -> Unit),
private val results: Map<String, Any?>?) : (()->Unit){
    /**
     * Both results and its "messages" entry must be non-null, or this throws before the callback
     * runs.
     */
    override fun invoke() {
        // The "messages" entry is re-serialized to JSON and parsed as a list of message rows
        callback(true,Gson().fromJson<List<_YIMTable_Message>>(
            _YIMSDK.utils.toJsonWithoutTid(results!!["messages"]!!),
            MessageListTypeToken().type).map { YIMMessage(it) })
    }
}
