/*
 * Abstract one-method contract taking an Android Context and a YIMOption.
 */
package com.privibex.core

import android.content.Context
import com.privibex.model.YIMOption

abstract class ___YIMSDKManager {
    abstract fun init(context: Context, option: YIMOption)
}
