package com.privibex.model

import com.google.gson.annotations.SerializedName

/*
附件类型
 */
enum class YIMEnum_AttachmentType(val rawValue: String) {

    // 未知
    @SerializedName("") UnKnown(""),

    // 音频
    @SerializedName("1") Audio("1"),

    // 图片
    @SerializedName("2") Image("2"),

    // 视频
    @SerializedName("3") Video("3"),

    // 文件
    @SerializedName("4") File("4")

}
