/*
 * Marks an attachment extension as an image, with a compress flag.
 */
package com.privibex.model

class YIMAttachmentExt_Image : _YIMAttachmentExt() {
    // 是否压缩
    var compress: Boolean = false

    init {
        type = YIMEnum_AttachmentType.Image
    }
}
