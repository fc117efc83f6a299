/*
 * Keeps a thread-safe map of registered entries, and closeAll closes the ObjectBox store behind
 * each one before emptying the map.
 */
package com.fenrerex

import com.privibex.model._YIMSDK
import io.objectbox.Box
import java.util.concurrent.ConcurrentHashMap

/**
 * DbStoreRegistry
 * 数据库存储注册表，用于关闭和清理 ObjectBox Store
 */
internal class DbStoreRegistry {
    internal val boxes = ConcurrentHashMap<String, Any>() // store存储

    /**
     * 关闭所有数据库存储连接并清空注册表
     */
    fun closeAll() {
        // A failed close, including a value that is not a Box, is logged and the loop moves on to
        // the next entry.
        for (entry in boxes.entries) {
            try {
                (entry.value as Box<*>).store.close() // 数据库store关闭
            } catch (error: Exception) {
                _YIMSDK.utils.logDebug("DB_dispose: " + error.localizedMessage)
            }
        }
        boxes.clear() // 清空store注册表
    }
}
