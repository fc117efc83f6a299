/*
 * Process-wide singleton holding the SDK's mutable state: context, options, current user, top and
 * disturb conversation lists, and shared helper instances created on first access.
 */
package com.privibex.model

import android.content.Context
import com.fenrerex.DbStoreRegistry
import com.fenrerex.SdkConfig
import com.fenrerex.YPushTokenManager
import com.privibex.utils.YIMSingleService
import com.privibex.utils._YIMCompress
import com.privibex.utils._YIMOSS
import com.privibex.utils._YIMServer
import com.privibex.utils._YIMUtils

object _YIMSDK {

    var context: Context? = null
    var option: YIMOption? = null
    var currentUser: String? = null
    var currentUserInfo: YIMUser? = null
    var conversationTops: List<String>? = null
    var disturbs_p2p: List<String>? = null
    var disturbs_team: List<String>? = null
    var oss = _YIMOSS()
    internal var push = YPushTokenManager()
    internal var compress = _YIMCompress
    internal var db = DbStoreRegistry()
    var server = _YIMServer()
    var utils = _YIMUtils()
    internal var config = SdkConfig()
    /**
     * Has no default value, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var service: YIMSingleService
}
