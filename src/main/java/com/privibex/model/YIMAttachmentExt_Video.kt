/*
 * Marks an attachment extension as video, with compress flag, duration and cover image.
 */
package com.privibex.model

class YIMAttachmentExt_Video : _YIMAttachmentExt() {
    // 是否压缩
    var compress: Boolean = false

    // 时长
    var duration: Long = 0

    // 封面图
    var image: String = ""

    init {
        type = YIMEnum_AttachmentType.Video
    }
}
