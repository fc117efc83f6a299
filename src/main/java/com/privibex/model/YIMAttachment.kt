/*
 * Models a chat message attachment that is both stored in an ObjectBox database and sent as JSON
 * through Gson. The attachment type is stored as its rawValue string by a converter. The
 * polymorphic ext field is handled in two places that work alike: the JSON adapter and the
 * database converter each read the "type" discriminator first, then parse the whole JSON again
 * into the matching concrete extension class. A separate Boolean adapter accepts loosely typed
 * JSON flags and writes them back in one fixed form.
 */
package com.privibex.model

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter

import io.objectbox.annotation.Convert
import io.objectbox.converter.PropertyConverter

import java.lang.reflect.Type
import java.util.Locale

class YIMAttachment {

    // 附件类型
    @Convert(converter = YIMEnum_AttachmentType_Converter::class, dbType = String::class)
    var type: YIMEnum_AttachmentType = YIMEnum_AttachmentType.UnKnown

    // 附件url地址
    var url: String = ""

    // 附件大小（单位为字节）
    var size: Long = 0

    // 附件文件格式，例如"jpg"
    var format: String = ""

    // 附件的扩展信息
    @JsonAdapter(YIMAttachmentExtJsonAdapter::class)
    @Convert(converter = YIMAttachmentExt_Converter::class, dbType = String::class)
    var ext: _YIMAttachmentExt? = null

    // 布尔字段兼容布尔值、数字（1 为真）和字符串（"true"/"1"/"yes"），序列化为 "1" 或 "0"
    class BooleanJsonAdapter : JsonDeserializer<Boolean>, JsonSerializer<Boolean> {
        override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Boolean {
            // asJsonPrimitive throws if the element is an object, an array or JSON null, so only
            // scalar values reach the branches below.
            val primitive = json.asJsonPrimitive
            return when {
                primitive.isBoolean -> primitive.asBoolean
                // Numbers are truncated before the comparison, so 1 and 1.9 both give true, while
                // 2 and 0 give false.
                primitive.isNumber -> primitive.asNumber.toInt() == 1
                // The string is lowercased first, so "YES" becomes "yes" and gives true; any other
                // text, such as "no", gives false.
                primitive.isString -> listOf("true", "1", "yes").contains(primitive.asString.lowercase(Locale.getDefault()))
                else -> false
            }
        }

        override fun serialize(src: Boolean, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
            // Writes a string rather than a JSON boolean, and deserialize reads it back through
            // the isString branch ("1" gives true).
            return JsonPrimitive(if (src) "1" else "0")
        }
    }

    class YIMAttachmentExtJsonAdapter : JsonDeserializer<_YIMAttachmentExt?>, JsonSerializer<_YIMAttachmentExt?> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): _YIMAttachmentExt? {
            if (json == null) {
                return null
            }

            // If "type" is missing, get returns null and asString fails; a value matching no
            // rawValue makes first throw. For example, {"type":"2"} selects Image, and "" selects
            // UnKnown, which falls to the else branch and yields null.
            val ext = YIMEnum_AttachmentType.values().first { it.rawValue == json.asJsonObject.get("type").asString }
            return when (ext) {
                // A fresh Gson parses the same full object into the concrete subclass, so
                // subclass-only fields are filled in as well.
                YIMEnum_AttachmentType.Audio -> Gson().fromJson(json.toString(), YIMAttachmentExt_Audio::class.java)
                YIMEnum_AttachmentType.Image -> Gson().fromJson(json.toString(), YIMAttachmentExt_Image::class.java)
                YIMEnum_AttachmentType.Video -> Gson().fromJson(json.toString(), YIMAttachmentExt_Video::class.java)
                YIMEnum_AttachmentType.File -> Gson().fromJson(json.toString(), YIMAttachmentExt_File::class.java)
                else -> null
            }
        }

        override fun serialize(src: _YIMAttachmentExt?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
            // Gson().toJson uses the runtime class of src, so subclass fields are written;
            // re-parsing the output as a JsonObject turns it into a tree element.
            return Gson().fromJson(Gson().toJson(src), JsonObject::class.java)
        }
    }

    class YIMAttachmentExt_Converter : PropertyConverter<_YIMAttachmentExt?, String> {
        override fun convertToEntityProperty(databaseValue: String?): _YIMAttachmentExt? {
            if (databaseValue == null) {
                return null
            }

            // The first parse only reads the shared type field from the base class; the second
            // parse in the when block builds the real subclass.
            val base = Gson().fromJson(databaseValue, _YIMAttachmentExt::class.java)

            // A missing or UnKnown type returns null, so the column reads back as no extension.
            return when (base.type) {
                YIMEnum_AttachmentType.Audio -> Gson().fromJson(databaseValue, YIMAttachmentExt_Audio::class.java)
                YIMEnum_AttachmentType.Image -> Gson().fromJson(databaseValue, YIMAttachmentExt_Image::class.java)
                YIMEnum_AttachmentType.Video -> Gson().fromJson(databaseValue, YIMAttachmentExt_Video::class.java)
                YIMEnum_AttachmentType.File -> Gson().fromJson(databaseValue, YIMAttachmentExt_File::class.java)
                else -> null
            }
        }

        override fun convertToDatabaseValue(entityProperty: _YIMAttachmentExt?): String? {
            if (entityProperty == null) {
                return null
            }

            // Reading the value back depends on the stored JSON keeping the type field, because
            // convertToEntityProperty branches on it.
            return _YIMSDK.utils.toJsonWithoutTid(entityProperty)
        }
    }

    class YIMEnum_AttachmentType_Converter : PropertyConverter<YIMEnum_AttachmentType?, String?> {
        override fun convertToEntityProperty(databaseValue: String?): YIMEnum_AttachmentType? {
            if (databaseValue == null) {
                return null
            }
            // The empty string maps to UnKnown; a stored value matching no rawValue makes first
            // throw.
            return YIMEnum_AttachmentType.values().first { it.rawValue == databaseValue }
        }

        override fun convertToDatabaseValue(entityProperty: YIMEnum_AttachmentType?): String? {
            return entityProperty?.rawValue
        }
    }

}
