/*
 * Supplies the utilities manager as a lazily created, lock-guarded single instance that adds no
 * members of its own and only logs when the SDK is uninitialised.
 */
package com.privibex.manager

import com.privibex.core.___YIMUtilsManager
import com.privibex.model._YIMSDK

internal class __YIMUtilsManager : ___YIMUtilsManager() {
    companion object {
        internal val instance: __YIMUtilsManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { __YIMUtilsManager() }
    }

    init {
        if (_YIMSDK.option == null || _YIMSDK.context == null) _YIMSDK.utils.logDebug("${__YIMUtilsManager::class.java.simpleName}:Please init First!")
    }

}
