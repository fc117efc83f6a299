package com.privibex.model

import com.google.gson.annotations.SerializedName

/*
消息类型
 */
enum class YIMEnum_MessageType(val rawValue: String) {

    // 消息类型未知类型
    @SerializedName("") UnKnown(""),

    // 文本消息
    @SerializedName("0") Text("0"),

    // 音频消息
    @SerializedName("1") Audio("1"),

    // 图片消息
    @SerializedName("2") Image("2"),

    // 视频消息
    @SerializedName("3") Video("3"),

    // 文件消息
    @SerializedName("4") File("4"),

    // 自定义消息
    @SerializedName("5") Custom("5")

}
