package com.privibex.model

/**
 * Holds a broadcast: sender, content and server time in milliseconds.
 */
class YIMBroadcastMessage {

    //消息ID
    var id: String = ""

    // 发送方
    var from: String = ""

    // 内容
    var content: String = ""

    // 消息的服务器时间，单位毫秒
    var time: Long = 0

}
