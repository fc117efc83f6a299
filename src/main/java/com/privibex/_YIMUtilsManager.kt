/*
 * Holds only a lazily created shared instance and declares no methods.
 */
package com.privibex

/**
 * utils api
 */
class _YIMUtilsManager {
    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMUtilsManager()
        }
        fun sharedInstance() = instance
    }

}
