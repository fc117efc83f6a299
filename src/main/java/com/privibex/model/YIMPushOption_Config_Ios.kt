/*
 * Carries the iOS push flag isSandbox; null means it was never set.
 */
package com.privibex.model

class YIMPushOption_Config_Ios {
    var isSandbox: Boolean? = null
}
