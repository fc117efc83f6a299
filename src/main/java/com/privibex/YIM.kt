/*
 * Public entry point that exposes each SDK area as a lazily created manager and forwards
 * initialisation to YIMSdk. Each property fetches its manager's shared instance on first access
 * and caches it. init only hands the context and option to the YIMSdk instance and does not touch
 * these managers.
 */
package com.privibex

import android.content.Context
import com.privibex.model.YIMOption

/**
 * YIM 即时通讯 - 总入口
 */
open class YIM {

    companion object {
        /**
         * 工具管理器
         */
        @JvmStatic
        val utilsManager: _YIMUtilsManager by lazy { _YIMUtilsManager.sharedInstance() }

        /**
         * 用户管理器
         */
        @JvmStatic
        val userManager: _YIMUserManager by lazy{ _YIMUserManager.sharedInstance() }

        /**
         * 监听器管理器
         */
        @JvmStatic
        val listenerManager: _YIMListenerManager by lazy{ _YIMListenerManager.sharedInstance() }

        /**
         * 推送管理器
         */
        @JvmStatic
        val pushManager: _YIMPushManager by lazy{ _YIMPushManager.sharedInstance() }

        /**
         * 会话管理器
         */
        @JvmStatic
        val conversationManager: _YIMConversationManager by lazy{ _YIMConversationManager.sharedInstance() }

        /**
         * 消息管理器
         */
        @JvmStatic
        val messageManager: _YIMMessageManager by lazy{ _YIMMessageManager.sharedInstance() }

        /**
         * 群组管理器
         */
        @JvmStatic
        val teamManager: _YIMTeamManager by lazy{ _YIMTeamManager.sharedInstance() }

        /**
         * 事件管理器
         */
        @JvmStatic
        val eventManager: _YIMEventManager by lazy{ _YIMEventManager.sharedInstance() }

        /**
         * 房间管理器
         */
        @JvmStatic
        val roomManager: _YIMRoomManager by lazy{ _YIMRoomManager.sharedInstance() }

        /**
         * init YIM 通信SDK
         * @param context Android上下文
         * @param option SDK 初始化配置对象
         */
        @JvmStatic
        fun init(context: Context, option: YIMOption) {
            // getInstance is called on every init, so repeated calls reach the same YIMSdk
            // object only if it caches its instance.
            YIMSdk.getInstance().init(context, option)
        }
    }
}
