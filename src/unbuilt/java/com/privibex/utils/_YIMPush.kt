/*
 * Sets up push delivery from a caller-supplied map and later links the logged-in user to a push
 * alias. init reads an app key and optional per-vendor sub-maps, builds one YPushOption with only
 * the vendor options whose maps are present, and starts YPush with the SDK context, which must
 * already be set. It then schedules the alias step for two seconds later. clearToken works on its
 * own.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model._YIMSDK
import com.ypush.YPush
import com.ypush.model.YPushOption
import com.ypush.model.YPushOption_HONOR
import com.ypush.model.YPushOption_HUAWEI
import com.ypush.model.YPushOption_MEIZU
import com.ypush.model.YPushOption_OPPO
import com.ypush.model.YPushOption_VIVO
import com.ypush.model.YPushOption_XIAOMI

class _YIMPush {
    fun init(giveParams: Map<String, Any>?){
        if(giveParams==null) return

        // A missing appKey turns into the text "null", because toString is called on a nullable
        // value.
        val app_id    = giveParams["appKey"].toString()

        // Each vendor entry must be a Map or absent, or the cast throws. Each vendor uses its own
        // key spelling, and a missing key yields null.
        val xiaomiMap = giveParams?.get("xiaomi") as Map<*, *>?
        val huaweiMap = giveParams?.get("huawei") as Map<*, *>?
        val honorMap  = giveParams?.get("honor")  as Map<*, *>?
        val oppoMap   = giveParams?.get("oppo")   as Map<*, *>?
        val vivoMap   = giveParams?.get("vivo")   as Map<*, *>?
        val meizuMap  = giveParams?.get("meizu")  as Map<*, *>?

        YPush.init(
            _YIMSDK.context!!,
            YPushOption(
                app_id = app_id,
                server_push = _YIMSDK.option?.server_push,
                xiaomi = xiaomiMap?.let{ YPushOption_XIAOMI(it["APP_ID"]?.toString(),it["APP_KEY"]?.toString()) },
                huawei = huaweiMap?.let{ YPushOption_HUAWEI(it["APP_ID"]?.toString()) },
                honor  = honorMap?.let{ YPushOption_HONOR(it["app_id"]?.toString()) },
                oppo   = oppoMap?.let{ YPushOption_OPPO(it["appKey"]?.toString(),it["appSecret"]?.toString()) },
                vivo   = vivoMap?.let{ YPushOption_VIVO(it["app_id"]?.toString(),it["api_key"]?.toString()) },
                meizu  = meizuMap?.let{ YPushOption_MEIZU(it["AppId"]?.toString(),it["AppKey"]?.toString()) }
            )
        )

        // 通过 utils 在 2s 后 set alias
        _YIMSDK.utils.doAfter(2000L){
            // 未登录成功之前，不进行该操作
            if(!_YIMCore.userManager.isLogin()) return@doAfter
            // Uses the SDK option's appKey, not the map's. For example, appKey "a1" and user "u9"
            // give "a1_u9".
            val userPK = "${_YIMSDK.option?.appKey}_${_YIMSDK.currentUser}"
            YPush.setAlias(userPK)
        }
    }

    fun clearToken(){
        YPush.removeToken()
    }
}
