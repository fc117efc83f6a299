/*
 * Marks an attachment extension as audio and carries its duration.
 */
package com.privibex.model

class YIMAttachmentExt_Audio : _YIMAttachmentExt() {
    // 时长
    var duration: Long = 0

    init {
        type = YIMEnum_AttachmentType.Audio
    }
}
