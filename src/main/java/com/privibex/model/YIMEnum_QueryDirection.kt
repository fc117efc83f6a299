package com.privibex.model

import com.google.gson.annotations.SerializedName

/*
消息查询方向
 */
enum class YIMEnum_QueryDirection(val rawValue: String) {

    // 未知
    @SerializedName("") UnKnown(""),

    // 旧
    @SerializedName("1") Old("1"),

    // 新
    @SerializedName("2") New("2")

}
