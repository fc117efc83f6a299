/*
 * Open base holding an attachment type that starts as YIMEnum_AttachmentType.UnKnown.
 */
package com.privibex.model

open class _YIMAttachmentExt {
    var type = YIMEnum_AttachmentType.UnKnown
}
