package com.privibex.model

/*
多端登录时，在线端事件
 */
enum class YIMEnum_EventOnline {

    // 上线
    Online,

    // 下线
    Offline

}
