/*
 * Works as a no-argument factory that builds and returns a new __YIMMessageManager on every call.
 */
package com.privibex.manager

internal object InstanceLazyInitializer : () -> __YIMMessageManager {
    override fun invoke(): __YIMMessageManager {
        return __YIMMessageManager()
    }
}
