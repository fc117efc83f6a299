/*
 * Public entry point: init hands the Context and YIMOption to _YIMCore.init, and getInstance
 * returns a YIMSdk that is built lazily only once.
 */
package com.privibex

import android.content.Context
import com.privibex.core._YIMCore
import com.privibex.model.YIMOption

class YIMSdk {
    fun init(context: Context, option: YIMOption) {
        _YIMCore.init(context, option)
    }

    companion object {
        /**
         * The instance is built once, under a lock, on the first getInstance call. Since init
         * stores nothing in YIMSdk, every instance reaches the same _YIMCore.
         */
        private val instanceLazy = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            createInstance()
        }
        
        private fun createInstance(): YIMSdk {
            return YIMSdk()
        }

        fun getInstance(): YIMSdk {
            return instanceLazy.value
        }
    }

}
