package com.privibex

import android.content.Context
import com.privibex.core._YIMCore
import com.privibex.model.YIMOption

/**
 * SDK管理器
 */
class _YIMSDKManager {
    companion object {
        /**
         * 单例
         */
        val instance: _YIMSDKManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMSDKManager()
        }
    }

    //region 配置相关

    /**
     * 初始化
     *
     * @param context 上下文
     * @param option 配置
     */
    fun init(context: Context, option: YIMOption) {
        // All setup is handed to _YIMCore.init. Both Context and option must be non-null, and
        // there is no @JvmOverloads here.
        _YIMCore.init(context, option)
    }

    //endregion
}
