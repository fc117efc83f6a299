package com.privibex.model

/*
连接状态
 */
enum class YIMEnum_OnlineState {

    // 断线重连
    Reconnecting,

    // 重连成功
    Reconnected,

    // 被踢
    Kick

}
