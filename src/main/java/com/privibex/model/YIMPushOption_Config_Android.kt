/*
 * Carries the Android push setting intent_uri, which stays null when unset.
 */
package com.privibex.model

class YIMPushOption_Config_Android {
    var intent_uri: String? = null
}
