/*
 * Maps a conversation to an ObjectBox entity row. The last message is stored as a single Gson JSON
 * string through YIMMessage_Converter, and the conversation type is stored through the converter
 * nested in _YIMTable_Message. The isTop and isDisturb flags use Gson adapters, so several boolean
 * spellings read as a Kotlin Boolean and are written back as "1" or "0".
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
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.converter.PropertyConverter
import java.lang.reflect.Type
import java.util.Locale

@Entity
class _YIMTable_Conversation() : BaseEntity() {
    @Convert(converter = YIMMessage_Converter::class, dbType = String::class)
    lateinit var lastMessage: _YIMTable_Message;
    var unRead: Int = 0

    @JsonAdapter(IsTopJsonAdapter::class)
    var isTop: Boolean = false

    @JsonAdapter(IsDisturbJsonAdapter::class)
    var isDisturb: Boolean = false

    var _from: String = ""
    var _to: String = ""
    var _time: Long = 0

    @Convert(converter = _YIMTable_Message.YIMEnum_ConversationType_Converter::class, dbType = String::class)
    var _conversationType: YIMEnum_ConversationType = YIMEnum_ConversationType.UnKnown

    /**
     * Copies the message, the unread count and the two flags; _from, _to, _time and
     * _conversationType, which the conversation queries filter on, come from the last message.
     */
    constructor(conversation: YIMConversation) : this() {
        lastMessage = _YIMTable_Message(conversation.lastMessage)
        unRead = conversation.unRead
        isTop = conversation.isTop
        isDisturb = conversation.isDisturb
        _from = lastMessage.from
        _to = lastMessage.to
        _time = lastMessage.time
        _conversationType = lastMessage.conversationType
    }

    class YIMMessage_Converter : PropertyConverter<_YIMTable_Message, String> {
        override fun convertToEntityProperty(databaseValue: String): _YIMTable_Message {
            // Loading works only on strings that convertToDatabaseValue produced, so both
            // directions must keep the same Gson mapping of _YIMTable_Message.
            return Gson().fromJson(databaseValue, _YIMTable_Message::class.java)
        }

        override fun convertToDatabaseValue(entityProperty: _YIMTable_Message): String {
            return Gson().toJson(entityProperty)
        }
    }

    // Reads a boolean, the number 1 or "true"/"1"/"yes"; writes "1" or "0".
    class IsTopJsonAdapter : JsonDeserializer<Boolean>, JsonSerializer<Boolean>{
        override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Boolean {
            val primitive = json.asJsonPrimitive
            return when {
                primitive.isBoolean -> primitive.asBoolean
                // Numbers are truncated before the comparison: 1 and 1.7 read as true, and 0 and 2
                // read as false.
                primitive.isNumber -> primitive.asNumber.toInt() == 1
                // Case is folded first, so "YES" and "True" count; any other text, including "0"
                // and "no", reads as false.
                primitive.isString -> listOf("true", "1", "yes").contains(primitive.asString.lowercase(Locale.getDefault()))
                else -> false
            }
        }

        override fun serialize(src: Boolean, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
            // Writing the string "1" rather than a JSON boolean still reads back as true through
            // the string branch.
            return JsonPrimitive(if (src) "1" else "0")
        }

    }
    // Reads a boolean, the number 1 or "true"/"1"/"yes"; writes "1" or "0".
    class IsDisturbJsonAdapter : JsonDeserializer<Boolean>, JsonSerializer<Boolean>{
        override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Boolean {
            val primitive = json.asJsonPrimitive
            return when {
                primitive.isBoolean -> primitive.asBoolean
                // Same truncation as in IsTopJsonAdapter: 1.7 reads as true and 2 as false.
                primitive.isNumber -> primitive.asNumber.toInt() == 1
                primitive.isString -> listOf("true", "1", "yes").contains(primitive.asString.lowercase(Locale.getDefault()))
                else -> false
            }
        }

        override fun serialize(src: Boolean, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
            return JsonPrimitive(if (src) "1" else "0")
        }

    }
}
