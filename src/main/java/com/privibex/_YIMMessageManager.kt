package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_QueryDirection
import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption
import java.util.Date
import kotlin.LazyThreadSafetyMode

/**
 * 消息管理
 */
class _YIMMessageManager {

    /**
     * The class holds no state of its own. Every call forwards to _YIMCore.messageManager, so this
     * shared instance and any other instance behave the same.
     */
    companion object {
        /**
         * SYNCHRONIZED builds the instance exactly once, on first access from any thread, and all
         * threads then see that same object.
         */
        val instance: _YIMMessageManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMMessageManager()
        }
        fun sharedInstance() = instance
    }

    /**
     * 发送文字消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param content 文字内容
     * @param push 消息推送选项
     * @param callback_start 开始回调
     * @param callback_finish 结束回调
     */
    @JvmOverloads
    fun sendTextMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        content: String,
        push: YIMPushOption? = null,
        callback_start: ((YIMMessage) -> Unit)? = null,
        callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null
    ) {
        // Nothing is returned. The outcome reaches the caller only through callback_start and
        // callback_finish, which are handed on unchanged, including when null.
        _YIMCore.messageManager.sendTextMessage(
            conversationType,
            conversationID,
            content,
            push,
            callback_start,
            callback_finish
        )
    }

    /**
     * 发送语音消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param filePath 文件路径
     * @param duration 语音时长
     * @param fileSize 文件大小
     * @param push 消息推送选项
     * @param callback_start 开始回调
     * @param callback_upload 进度回调
     * @param callback_finish 结束回调
     */
    @JvmOverloads
    fun sendAudioMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        filePath: String,
        duration: Long,
        fileSize: Long? = null,
        push: YIMPushOption? = null,
        callback_start: ((YIMMessage) -> Unit)? = null,
        callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
        callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null
    ) {
        // fileSize, push and all three callbacks are passed on as given, null included. Progress
        // arrives only through callback_upload.
        _YIMCore.messageManager.sendAudioMessage(
            conversationType,
            conversationID,
            filePath,
            duration,
            fileSize,
            push,
            callback_start,
            callback_upload,
            callback_finish
        )
    }

    /**
     * 发送图片消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param filePath 文件路径
     * @param compress 是否压缩
     * @param fileSize 文件大小
     * @param push 消息推送选项
     * @param callback_start 开始回调
     * @param callback_upload 进度回调
     * @param callback_finish 结束回调
     */
    @JvmOverloads
    fun sendImageMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        filePath: String,
        compress: Boolean = true,
        fileSize: Long? = null,
        push: YIMPushOption? = null,
        callback_start: ((YIMMessage) -> Unit)? = null,
        callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
        callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null
    ) {
        // compress defaults to true, so images are passed on with compression requested unless the
        // caller sets it to false.
        _YIMCore.messageManager.sendImageMessage(
            conversationType,
            conversationID,
            filePath,
            compress,
            fileSize,
            push,
            callback_start,
            callback_upload,
            callback_finish
        )
    }

    /**
     * 发送视频消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param filePath 文件路径
     * @param compress 是否压缩
     * @param duration 时长
     * @param fileSize 文件大小
     * @param push 消息推送选项
     * @param callback_start 开始回调
     * @param callback_upload 进度回调
     * @param callback_finish 结束回调
     */
    @JvmOverloads
    fun sendVideoMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        filePath: String,
        compress: Boolean = true,
        duration: Long,
        fileSize: Long? = null,
        push: YIMPushOption? = null,
        callback_start: ((YIMMessage) -> Unit)? = null,
        callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
        callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null
    ) {
        // compress has a default but duration after it does not, so Kotlin callers who skip
        // compress must pass duration by name. The Java overloads drop defaulted parameters from
        // the end and keep duration, so a Java call taking only type, ID, path and duration
        // exists.
        _YIMCore.messageManager.sendVideoMessage(
            conversationType,
            conversationID,
            filePath,
            compress,
            duration,
            fileSize,
            push,
            callback_start,
            callback_upload,
            callback_finish
        )
    }

    /**
     * 发送文件消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param filePath 文件路径
     * @param fileName 文件名称
     * @param fileSize 文件大小
     * @param push 消息推送选项
     * @param callback_start 开始回调
     * @param callback_upload 进度回调
     * @param callback_finish 结束回调
     */
    @JvmOverloads
    fun sendFileMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        filePath: String,
        fileName: String,
        fileSize: Long? = null,
        push: YIMPushOption? = null,
        callback_start: ((YIMMessage) -> Unit)? = null,
        callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
        callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null
    ) {
        _YIMCore.messageManager.sendFileMessage(
            conversationType,
            conversationID,
            filePath,
            fileName,
            fileSize,
            push,
            callback_start,
            callback_upload,
            callback_finish
        )
    }

    /**
     * 发送自定义消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param content 内容
     * @param push 消息推送选项
     * @param onlyInsert 是否只插入
     * @param callback_start 开始回调
     * @param callback_finish 结束回调
     */
    @JvmOverloads
    fun sendCustomMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        content: String,
        push: YIMPushOption? = null,
        onlyInsert: Boolean = false,
        callback_start: ((YIMMessage) -> Unit)? = null,
        callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null
    ) {
        // onlyInsert defaults to false and is passed on unchanged. What it does is decided by
        // _YIMCore.messageManager.
        _YIMCore.messageManager.sendCustomMessage(
            conversationType,
            conversationID,
            content,
            push,
            onlyInsert,
            callback_start,
            callback_finish
        )
    }

    /**
     * 删除本地消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param messageID 消息ID
     */
    @JvmOverloads
    fun deleteLocalMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageID: String
    ) {
        // This method has no defaulted parameters, so @JvmOverloads adds no extra Java overload
        // here. The same holds for every other method without defaults.
        _YIMCore.messageManager.deleteLocalMessage(
            conversationType,
            conversationID,
            messageID
        )
    }

    /**
     * 删除本地消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param messageIDs 消息IDs
     */
    @JvmOverloads
    fun deleteLocalMessages(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageIDs: List<String>
    ) {
        // The list goes to the core exactly as given, including when it is empty or holds
        // duplicate IDs.
        _YIMCore.messageManager.deleteLocalMessages(
            conversationType,
            conversationID,
            messageIDs
        )
    }

    /**
     * 清空本地消息记录
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     */
    @JvmOverloads
    fun clearLocalMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String
    ) {
        _YIMCore.messageManager.clearLocalMessage(
            conversationType,
            conversationID
        )
    }

    /**
     * 清空服务器消息记录
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param callback 回调
     */
    @JvmOverloads
    fun clearServerMessages(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // The callback is optional and reports only a Boolean. Callers that pass null get no
        // outcome at all.
        _YIMCore.messageManager.clearServerMessages(
            conversationType,
            conversationID,
            callback
        )
    }

    /**
     * 查询本地消息记录
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param time 时间
     * @param onlyMine 只查询我的消息
     * @param limit 查询数据条数
     * @param queryDirection 查询方向
     * @param callback 回调
     */
    @JvmOverloads
    fun queryLocalMessages(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        time: Date? = null,
        onlyMine: Boolean = false,
        limit: Int = 20,
        queryDirection: YIMEnum_QueryDirection = YIMEnum_QueryDirection.Old,
        callback: (List<YIMMessage>) -> Unit
    ) {
        // callback is last and has no default, so Kotlin callers can skip any of the defaulted
        // arguments and pass it as a trailing lambda. From Java, the generated overloads drop
        // queryDirection, limit, onlyMine and then time, always keeping callback. Left at its
        // default, a call asks for 20 messages.
        _YIMCore.messageManager.queryLocalMessages(
            conversationType,
            conversationID,
            time,
            onlyMine,
            limit,
            queryDirection,
            callback
        )
    }

    /**
     * 查询服务器消息记录
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param time 时间
     * @param queryDirection 查询方向
     * @param limit 查询条数
     * @param callback 回调
     */
    @JvmOverloads
    fun queryServerMessages(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        time: Date? = null,
        limit: Int = 20,
        queryDirection: YIMEnum_QueryDirection = YIMEnum_QueryDirection.Old,
        callback: (Boolean, List<YIMMessage>) -> Unit
    ) {
        // Here limit comes before queryDirection and there is no onlyMine, unlike
        // queryLocalMessages, so positional argument lists cannot be copied between the two
        // methods.
        _YIMCore.messageManager.queryServerMessages(
            conversationType,
            conversationID,
            time,
            limit,
            queryDirection,
            callback
        )
    }

    /**
     * 根据消息ID查询本地消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param messageID 消息ID
     * @param callback 回调
     */
    @JvmOverloads
    fun queryLocalMessageByID(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageID: String,
        callback: (YIMMessage?) -> Unit
    ) {
        _YIMCore.messageManager.queryLocalMessageByID(
            conversationType,
            conversationID,
            messageID,
            callback
        )
    }

    /**
     * 根据消息IDs查询本地消息
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param messageIDs 消息IDs
     * @param callback 回调
     */
    @JvmOverloads
    fun queryLocalMessagesByIDs(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageIDs: List<String>,
        callback: (List<YIMMessage>?) -> Unit
    ) {
        _YIMCore.messageManager.queryLocalMessagesByIDs(
            conversationType,
            conversationID,
            messageIDs,
            callback
        )
    }

    /**
     * 更新消息
     * @param message 消息
     */
    @JvmOverloads
    fun updateMessage(message: YIMMessage) {
        // Only the message object is passed, with no separate conversation type or ID.
        _YIMCore.messageManager.updateMessage(message)
    }

    /**
     * 发送消息回执
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param callback 回调
     */
    @JvmOverloads
    fun sendMessageReceipt(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        callback: ((Boolean) -> Unit)? = null
    ) {
        _YIMCore.messageManager.sendMessageReceipt(
            conversationType,
            conversationID,
            callback
        )
    }

    /**
     * 发送消息撤回
     * @param conversationType 会话类型
     * @param conversationID 会话ID
     * @param messageID 消息ID
     * @param callback 回调
     */
    @JvmOverloads
    fun sendMessageRevoke(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageID: String,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // As with the receipt call, a null callback means the caller never learns whether the
        // revoke succeeded.
        _YIMCore.messageManager.sendMessageRevoke(
            conversationType,
            conversationID,
            messageID,
            callback
        )
    }
}
