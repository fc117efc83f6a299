/*
 * Groups a push notification's title, content, extras and per-platform configs, all nullable.
 */
package com.privibex.model

class YIMPushOption {
    var title: String? = null
    var content: String? = null
    var extras: Map<*, *>? = null
    var configs: YIMPushOption_Config? = null
}
