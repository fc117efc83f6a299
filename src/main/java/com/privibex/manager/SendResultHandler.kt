/*
 * Applies a send reply to the message, saves the message through the manager, then schedules the
 * finish callback. On success the state becomes Success_UnRead; on failure it becomes Fail.
 */
package com.privibex.manager

import com.google.gson.Gson
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMInfo
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK

/**
 * 辅助类：处理发送结果回调
 */
internal class SendResultHandler(
    private val message: YIMMessage,
    private val manager: __YIMMessageManager,
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
) : (Boolean, Map<String, Any?>?, Int, String) -> Unit {
    override fun invoke(isSuccess: Boolean, data: Map<String, Any?>?, code: Int, msg: String) {
        if (isSuccess) {
            message.messageState = YIMEnum_MessageState.Success_UnRead
            message.time = data!!["time"].toString().toDouble().toLong()
            val json = _YIMSDK.utils.toJsonWithoutTid(data["toInfo"]!!)
            message.toInfo = Gson().fromJson(json, YIMInfo::class.java)
        } else {
            message.messageState = YIMEnum_MessageState.Fail
        }
        // The message is saved before the callback is scheduled, so the finish listener sees the
        // stored state.
        manager.updateMessage(message)
        _YIMSDK.utils.runDelayed {
            SendFinishCallback(callbackFinish, isSuccess, message, code, msg)()
        }
    }
}
