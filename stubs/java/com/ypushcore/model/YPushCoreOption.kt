/*
 * Stand-in for the YPushCore push library's options (not served by any registry): the vendor
 * settings the SDK builds, and onToken, which YPushCore calls with the vendor tokens it obtained.
 */
package com.ypushcore.model

class YPushCoreOption(
    val xiaomi: YPushCoreOption_XIAOMI? = null,
    val huawei: YPushCoreOption_HUAWEI? = null,
    val honor: YPushCoreOption_HONOR? = null,
    val oppo: YPushCoreOption_OPPO? = null,
    val vivo: YPushCoreOption_VIVO? = null,
    val meizu: YPushCoreOption_MEIZU? = null,
    val onToken: (tokens: Map<String, Any?>?, onSuccess: () -> Unit) -> Unit
)

class YPushCoreOption_XIAOMI(val APP_ID: String?, val APP_KEY: String?)

class YPushCoreOption_HUAWEI(val APP_ID: String?)

class YPushCoreOption_HONOR(val app_id: String?)

class YPushCoreOption_OPPO(val appKey: String?, val appSecret: String?)

class YPushCoreOption_VIVO(val app_id: String?, val api_key: String?)

class YPushCoreOption_MEIZU(val AppId: String?, val AppKey: String?)
