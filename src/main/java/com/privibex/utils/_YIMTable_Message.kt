/*
 * Maps a YIMMessage onto an ObjectBox entity row so messages can be saved to and loaded from the
 * local database. The second constructor copies each message field onto the row. ObjectBox then
 * passes the object-valued fields through the nested converters. These turn YIMInfo, YIMAttachment
 * and the localExt map into JSON text via _YIMSDK.utils.toJsonWithoutTid, and turn the three enums
 * into their rawValue strings. Reading reverses this with a plain Gson instance or an enum lookup.
 * IsRevokeJsonAdapter acts only on Gson serialization of this class, not on the database, and lets
 * isRevoke be read from several JSON forms.
 */
package com.privibex.utils

import com.fenrerex.BaseEntity
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.privibex.model._YIMSDK
import com.privibex.model.YIMAttachment
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMInfo
import com.privibex.model.YIMMessage
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Index
import io.objectbox.converter.PropertyConverter
import java.lang.reflect.Type
import java.util.Locale

@Entity
class _YIMTable_Message : BaseEntity {
    
    /**
     * Leaves every field at its declared default, for an instance built without a message.
     */
    constructor() {}
    
    constructor(message: YIMMessage) {
        this.id = message.id
        this.content = message.content
        this.from = message.from
        this.fromInfo = message.fromInfo
        this.to = message.to
        this.toInfo = message.toInfo
        this.conversationType = message.conversationType
        this.messageType = message.messageType
        this.messageState = message.messageState
        this.time = message.time
        this.localExt = message.localExt
        this.isRevoke = message.isRevoke
        this.attachment = message.attachment
    }
    
    /**
     * Two rows are equal when their id strings match, whatever their other fields hold, so a set
     * or map of rows keeps at most one entry per message id; hashCode hashes the same id, keeping
     * the equals/hashCode contract.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is _YIMTable_Message) {
            false
        } else if (this.id != other.id) {
            false
        } else {
            true
        }
    }
    
    override fun hashCode(): Int {
        return this.id.hashCode()
    }
    
    /**
     * Indexed so database lookups by message id are fast; equals and hashCode depend on it, so
     * changing it while the row sits in a hash-based collection leaves the entry filed under its
     * old hash.
     */
    @Index
    var id: String = ""
    
    var content: String? = null
    
    // 发送者
    var from: String = ""
    
    /**
     * Stored as JSON text, with null kept as null both ways; toJsonWithoutTid drops any top-level
     * t_id key on write.
     */
    @Convert(converter = YIMInfo_Converter::class, dbType = String::class)
    var fromInfo: YIMInfo? = null
    
    // 接收者
    var to: String = ""
    
    @Convert(converter = YIMInfo_Converter::class, dbType = String::class)
    var toInfo: YIMInfo? = null
    
    @Convert(converter = YIMEnum_ConversationType_Converter::class, dbType = String::class)
    var conversationType: YIMEnum_ConversationType = YIMEnum_ConversationType.UnKnown
    
    var time: Long = 0
    
    @Convert(converter = YIMEnum_MessageType_Converter::class, dbType = String::class)
    var messageType: YIMEnum_MessageType = YIMEnum_MessageType.UnKnown
    
    @Convert(converter = YIMEnum_MessageState_Converter::class, dbType = String::class)
    var messageState: YIMEnum_MessageState = YIMEnum_MessageState.UnKnown
    
    /**
     * Read back with a default Gson, whose untyped parsing returns every JSON number as a Double,
     * so a value saved as 3 comes back as 3.0.
     */
    @Convert(converter = YIMEnum_LocalExt_Converter::class, dbType = String::class)
    var localExt: Map<String, Any>? = null
    
    /**
     * This adapter applies only when Gson turns the row to or from JSON; ObjectBox stores the flag
     * as an ordinary boolean column, since it has no converter.
     */
    @JsonAdapter(IsRevokeJsonAdapter::class)
    var isRevoke: Boolean = false
    
    @Convert(converter = YIMAttachment_Converter::class, dbType = String::class)
    var attachment: YIMAttachment? = null
    
    
    /// YIMInfo的持久化方法
    class YIMInfo_Converter : PropertyConverter<YIMInfo?, String?> {
        override fun convertToEntityProperty(databaseValue: String?): YIMInfo? {
            if (databaseValue == null) return null
            return Gson().fromJson(databaseValue, YIMInfo::class.java)
        }
        
        override fun convertToDatabaseValue(entityProperty: YIMInfo?): String? {
            if (entityProperty == null) return null
            return _YIMSDK.utils.toJsonWithoutTid(entityProperty)
        }
    }
    
    /// YIMEnum_ConversationType的持久化方法
    class YIMEnum_ConversationType_Converter : PropertyConverter<YIMEnum_ConversationType, String?> {
        override fun convertToEntityProperty(databaseValue: String?): YIMEnum_ConversationType {
            if (databaseValue == null) return YIMEnum_ConversationType.UnKnown
            // A null column yields UnKnown; a stored string that matches no constant's rawValue
            // makes first throw NoSuchElementException.
            return YIMEnum_ConversationType.values().first { it.rawValue == databaseValue }
        }
        
        /**
         * Writes rawValue, so changing a constant's rawValue leaves rows already stored under the
         * old string unmatched by the lookup above.
         */
        override fun convertToDatabaseValue(entityProperty: YIMEnum_ConversationType?): String? {
            return entityProperty?.rawValue
        }
    }
    
    /// YIMEnum_MessageType的持久化方法
    class YIMEnum_MessageType_Converter : PropertyConverter<YIMEnum_MessageType, String?> {
        override fun convertToEntityProperty(databaseValue: String?): YIMEnum_MessageType {
            if (databaseValue == null) return YIMEnum_MessageType.UnKnown
            // Same lookup rule as the conversation type converter: null gives UnKnown, an
            // unmatched string makes first throw.
            return YIMEnum_MessageType.values().first { it.rawValue == databaseValue }
        }
        
        override fun convertToDatabaseValue(entityProperty: YIMEnum_MessageType?): String? {
            return entityProperty?.rawValue
        }
    }
    
    /// YIMEnum_MessageState的持久化方法
    class YIMEnum_MessageState_Converter : PropertyConverter<YIMEnum_MessageState, String?> {
        override fun convertToEntityProperty(databaseValue: String?): YIMEnum_MessageState {
            if (databaseValue == null) return YIMEnum_MessageState.UnKnown
            // Same lookup rule again; the stored text must equal some constant's rawValue exactly,
            // case included.
            return YIMEnum_MessageState.values().first { it.rawValue == databaseValue }
        }
        
        override fun convertToDatabaseValue(entityProperty: YIMEnum_MessageState?): String? {
            return entityProperty?.rawValue
        }
    }
    
    /// localExt的持久化方法
    class YIMEnum_LocalExt_Converter : PropertyConverter<Map<*, *>?, String?> {
        override fun convertToEntityProperty(databaseValue: String?): Map<*, *>? {
            if (databaseValue == null) return null
            return Gson().fromJson(databaseValue, Map::class.java) as Map<Any, Any>
        }
        
        override fun convertToDatabaseValue(entityProperty: Map<*, *>?): String? {
            if (entityProperty == null) return null
            return _YIMSDK.utils.toJsonWithoutTid(entityProperty)
        }
    }
    
    /// attachment的持久化方法
    class YIMAttachment_Converter : PropertyConverter<YIMAttachment?, String?> {
        override fun convertToEntityProperty(databaseValue: String?): YIMAttachment? {
            if (databaseValue == null) return null
            return Gson().fromJson(databaseValue, YIMAttachment::class.java)
        }
        
        override fun convertToDatabaseValue(entityProperty: YIMAttachment?): String? {
            if (entityProperty == null) return null
            return _YIMSDK.utils.toJsonWithoutTid(entityProperty)
        }
    }
    
    /// IsRevoke的持久化方法
    class IsRevokeJsonAdapter : JsonDeserializer<Boolean>, JsonSerializer<Boolean> {
        override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Boolean {
            // asJsonPrimitive throws IllegalStateException for arrays and objects, so only
            // primitives get past this line.
            val jsonPrimitive = json.asJsonPrimitive
            // Booleans pass through unchanged; for a number, only one whose toInt() is 1 counts as
            // true, so 0 and 2 both give false.
            if (jsonPrimitive.isBoolean) {
                // 是Boolean
                return jsonPrimitive.asBoolean
            } else if (jsonPrimitive.isNumber) {
                // 是数字
                return jsonPrimitive.asNumber.toInt() == 1
            } else if (jsonPrimitive.isString) {
                // 是字符串
                val strList = listOf("true", "1", "yes")
                // Lowercasing makes the match case-insensitive, so "TRUE" or "Yes" give true,
                // while any other text, such as "no", gives false.
                return strList.contains(jsonPrimitive.asString.lowercase(Locale.getDefault()))
            } else {
                return false
            }
        }
        
        override fun serialize(src: Boolean, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
            // Writes the flag as the string "1" or "0", which deserialize maps back to true or
            // false through its string branch.
            return JsonPrimitive(if (src) "1" else "0")
        }
    }
}
