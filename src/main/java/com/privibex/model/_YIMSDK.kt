package com.privibex.model

import android.content.Context
import com.privibex.config.AppConfig
import com.privibex.utils.BoxCache
import com.privibex.utils.YIMSingleService
import com.privibex.utils._YIMCompress
import com.privibex.utils._YIMOSS
import com.privibex.utils._YIMPush
import com.privibex.utils._YIMServer
import com.privibex.utils._YIMUtils

/**
 * Process-wide shared state. currentUser drives YIMMessage.isMine and so conversationID.
 */
object _YIMSDK {

    var context: Context? = null
    var option: YIMOption? = null
    var currentUser: String? = null
    var currentUserInfo: YIMUser? = null
    var conversationTops: List<String>? = null
    var disturbs_p2p: List<String>? = null
    var disturbs_team: List<String>? = null
    var oss = _YIMOSS()
    var push = _YIMPush()
    var compress = _YIMCompress()
    var db = BoxCache()
    var server = _YIMServer()
    var utils = _YIMUtils()
    var config = AppConfig()
    /**
     * Reading service before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var service: YIMSingleService
}
