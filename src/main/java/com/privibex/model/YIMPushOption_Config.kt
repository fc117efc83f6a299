/*
 * Holds optional per-platform push settings: one Android block, one iOS block.
 */
package com.privibex.model

class YIMPushOption_Config {
    var android: YIMPushOption_Config_Android? = null
    var ios: YIMPushOption_Config_Ios? = null
}
