/*
 * Gathers helpers shared by the SDK: Base64 encoding, a double Base64 wrapping of message content
 * with a fixed marker string, and JSON conversion that strips top-level t_id keys before data is
 * stored. It also provides debug logging gated by _YIMSDK.config and running blocks on the main
 * thread after a delay. runSafely underpins runDelayed, catching any Exception a block throws and
 * only printing its stack trace. encryptContent and decryptContent call the two companion Base64
 * functions unqualified.
 */
package com.privibex.utils

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.privibex.model._YIMSDK
import org.json.JSONArray
import org.json.JSONObject

class _YIMUtils {
// (static) 函数
    companion object {
        
        fun encodeBase64(s: String): String {
            // Base64.DEFAULT breaks output into 76-character lines and ends it with a newline;
            // removing them gives one continuous string.
            val encoded = Base64.encodeToString(s.toByteArray(), Base64.DEFAULT)
            return encoded.replace("\n", "")
        }
        
        fun decodeBase64(s: String): String {
            // Bytes become text as UTF-8, the Kotlin default, matching toByteArray in
            // encodeBase64.
            return String(Base64.decode(s, Base64.DEFAULT))
        }
    }
    
    /**
     * Catches Exception only, so Errors such as OutOfMemoryError still propagate to the caller.
     */
    fun runSafely(function: () -> Unit) {
        try {
            function()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    public fun logDebug(content: String) {
        if (!_YIMSDK.config.isDebug()) return
        // Logs at error level under the [YIMLog] tag, and writes nothing unless the SDK config
        // reports debug mode.
        Log.e("[YIMLog]", content)
    }
    
    // Reads whole numbers back as Long, so they are not written out again as 1.0 or 1.7E12.
    private val numberGson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    // 将这个类型转换成json字符串
    fun toJsonWithoutTid(obj: Any): String {
        // JSONObject and JSONArray are returned as their own text, with no t_id removal.
        when (obj) {
            is JSONObject -> {
                return obj.toString()
            }
            
            is JSONArray -> {
                return obj.toString()
            }
            
            else -> {
                val jsonRaw = Gson().toJson(obj)
                val tableFields = listOf("t_id")
                if (tableFields.isEmpty()) {
                    return jsonRaw
                }
                // Tries the list shape first; when jsonRaw is an object, Gson throws and the catch
                // retries it as a single map. Example: {"t_id":5,"name":"a"} fails as a list and
                // comes out as {"name":"a"}. Only top-level keys are removed, so a t_id nested
                // deeper stays. If neither shape parses, as with a bare string or number, the raw
                // JSON is returned unchanged.
                try {
                    // 处理 JSON 数组的情况
                    val dataArray = numberGson.fromJson<List<HashMap<String, Any?>>>(
                        jsonRaw,
                        object : TypeToken<List<HashMap<String, Any?>>>() {}.type
                    )
                    for (single in dataArray) {
                        for (field in tableFields) {
                            single.remove(field)
                        }
                    }
                    return Gson().toJson(dataArray)
                } catch (e: Exception) {
                    try {
                        // 处理 JSON 对象的情况
                        val data = numberGson.fromJson(jsonRaw, HashMap::class.java) as HashMap<String, Any?>
                        for (field in tableFields) {
                            data.remove(field)
                        }
                        return Gson().toJson(data)
                    } catch (e1: Exception) {
                        return jsonRaw
                    }
                }
            }
        }
    }
    
    fun toMap(jsonObject: JSONObject?): Map<*, *>? {
        if (jsonObject == null) return null
        // Goes through the JSON text with a default Gson, so numbers come back as Double.
        return Gson().fromJson(jsonObject.toString(), Map::class.java)
    }
    
    // 两次Base64,左右包裹固定的的字符串
    fun encryptContent(content: String): String {
        val base64Key = "123a56788765a321"
        // Content is wrapped in the marker on both sides and Base64-encoded, then that result is
        // wrapped and encoded again; decryptContent undoes the two layers in reverse order.
        return encodeBase64(base64Key + encodeBase64(base64Key + content + base64Key) + base64Key)
    }
    
    // 两次Base64,左右去除固定的的字符串
    fun decryptContent(content: String): String {
        val base64Key = "123a56788765a321"
        // removePrefix and removeSuffix leave text unchanged when the marker is absent, so input
        // not made by encryptContent is still decoded rather than rejected; malformed Base64 makes
        // decode throw IllegalArgumentException.
        val base64 = decodeBase64(content).removePrefix(base64Key).removeSuffix(base64Key)
        return decodeBase64(base64).removePrefix(base64Key).removeSuffix(base64Key)
    }
    
    /// 延迟执行
    fun runDelayed(delay: Long = 0, block: () -> Unit) {
        try {
            // Each call makes a new Handler on the main looper, so block always runs on the main
            // thread; even with delay 0 it runs later, not inside this call, and runSafely catches
            // any exception it throws.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    runSafely { block() }
                },
            delay,
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
