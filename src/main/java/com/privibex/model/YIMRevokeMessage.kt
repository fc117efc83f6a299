/*
 * Names a revoked message and its conversation; fields start empty or UnKnown.
 */
package com.privibex.model

class YIMRevokeMessage {
    var messageID: String = ""
    var conversationID: String = ""
    var conversationType = YIMEnum_ConversationType.UnKnown
}
