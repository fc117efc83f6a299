package com.privibex.model

import com.google.gson.annotations.SerializedName

/*
会话类型
 */
enum class YIMEnum_ConversationType(val rawValue: String) {

    // 未知
    @SerializedName("") UnKnown(""),

    // P2P单聊
    @SerializedName("0") P2P("0"),

    // 群组
    @SerializedName("1") Team("1"),

    // 聊天室
    @SerializedName("2") ChatRoom("2")

}
