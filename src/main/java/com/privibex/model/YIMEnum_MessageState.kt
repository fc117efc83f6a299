package com.privibex.model

import com.google.gson.annotations.SerializedName

/*
消息状态
 */
enum class YIMEnum_MessageState(val rawValue: String) {

    // 消息状态未知状态
    @SerializedName("") UnKnown(""),

    // 正在发送
    @SerializedName("1") Sending("1"),

    // 发送成功，对方未读
    @SerializedName("2") Success_UnRead("2"),

    // 发送成功，对方已读
    @SerializedName("3") Success_Read("3"),

    // 发送失败
    @SerializedName("4") Fail("4")

}
