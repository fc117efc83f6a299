/*
 * Holds a notification event: sender, event text and server time in milliseconds.
 */
package com.privibex.model

class YIMNotificationMessage {

    //消息ID
    var id: String = ""

    // 发送方
    var from: String = ""

    // 事件
    var content: String = ""

    // 消息的服务器时间，或者消息的查询排序时间，单位毫秒
    var time: Long = 0

}
