package com.privibex.model

/**
 * Holds a push message: sender, title, content, extras and server time in milliseconds.
 */
class YIMPushMessage {

    //消息ID
    var id: String = ""

    // 发送方
    var from: String = ""

    var title: String? = null

    var content: String? = null

    var extras: Map<*, *>? = null

    // 消息的服务器时间，单位毫秒
    var time: Long = 0

}
