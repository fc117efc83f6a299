/*
 * Gathers the SDK's managers behind one companion object, so callers reach users, messages,
 * conversations, teams, rooms, events, push, listeners and utilities from a single entry point,
 * each typed by its abstract base class. Every manager comes from its own getInstance() through a
 * lazy delegate, which runs only on first access, under Kotlin's default synchronized mode, and
 * then keeps returning the same object.
 */
package com.privibex.core

import android.content.Context
import com.privibex.manager.__YIMConversationManager
import com.privibex.manager.__YIMEventManager
import com.privibex.manager.__YIMListenerManager
import com.privibex.manager.__YIMMessageManager
import com.privibex.manager.__YIMPushManager
import com.privibex.manager.__YIMRoomManager
import com.privibex.manager.__YIMSDKManager
import com.privibex.manager.__YIMTeamManager
import com.privibex.manager.__YIMUserManager
import com.privibex.manager.__YIMUtilsManager
import com.privibex.model.YIMOption

class _YIMCore {

    companion object {

        /**
         * Reading sdkManager here is what first creates it; the other managers stay uncreated
         * until something reads them.
         */
        fun init(context: Context, option: YIMOption) {
            sdkManager.init(context, option)
        }


        /**
         * Exposed as the abstract type, so callers see only its declared members.
         */
        val sdkManager: ___YIMSDKManager by lazy {
            return@lazy __YIMSDKManager.instance
        }


        val utilsManager: ___YIMUtilsManager by lazy {
            __YIMUtilsManager.instance
        }


        val userManager: ___YIMUserManager by lazy {
            return@lazy __YIMUserManager.instance
        }


        val listenerManager: ___YIMListenerManager by lazy {
            return@lazy __YIMListenerManager.instance
        }


        val pushManager: ___YIMPushManager by lazy {
            return@lazy __YIMPushManager.instance
        }


        val conversationManager: ___YIMConversationManager by lazy {
            return@lazy __YIMConversationManager.instance
        }


        val messageManager: ___YIMMessageManager by lazy {
            __YIMMessageManager.getInstance()
        }


        val teamManager: ___YIMTeamManager by lazy {
            __YIMTeamManager.instance
        }

        val eventManager: ___YIMEventManager by lazy {
            return@lazy __YIMEventManager.instance
        }

        val roomManager: ___YIMRoomManager by lazy {
            return@lazy __YIMRoomManager.instance
        }

    }
}
