/*
 * Marks an attachment extension as a file and carries its name.
 */
package com.privibex.model

class YIMAttachmentExt_File : _YIMAttachmentExt() {
    // 文件名
    var name: String = ""

    init {
        type = YIMEnum_AttachmentType.File
    }
}
