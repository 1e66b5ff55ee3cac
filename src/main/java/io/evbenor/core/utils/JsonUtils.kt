/*
 * Converts between kotlinx JsonElement trees, okio UTF-8 ByteStrings and plain Kotlin values.
 * serializeAny walks maps, lists, arrays and primitives downward into JsonElements, and
 * deserialize walks the tree back into Map, List and scalar values. Values that cannot be
 * converted are dropped instead of failing the whole call.
 */
package io.evbenor.core.utils

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

internal object JsonUtils {

    /**
     * Serializes with this Json instance's settings, then encodes the resulting text as UTF-8
     * bytes.
     */
    fun Json.encodeToByteString(jsonElement: JsonElement): ByteString {
        return this.encodeToString(jsonElement).encodeUtf8()
    }

    /**
     * Reads the bytes as UTF-8 and parses them, so malformed JSON throws instead of returning a
     * partial element.
     */
    fun Json.decodeFromByteString(byteString: ByteString): JsonElement {
        return this.parseToJsonElement(byteString.utf8())
    }

    val JsonPrimitive.primitiveValue: Any?
        get() {
            return when {
                // Quoted content stays a String, so "5" in quotes comes back as String "5", not
                // Int 5.
                isString -> this.content
                // Unquoted true or false becomes a Boolean before any number parse is tried.
                this.booleanOrNull != null -> this.booleanOrNull
                // Int and Long are tried before Double, so 5 yields Int 5, 3000000000 yields
                // Long 3000000000 and 5.5 yields Double 5.5.
                this.intOrNull != null -> this.intOrNull
                this.longOrNull != null -> this.longOrNull
                this.doubleOrNull != null -> this.doubleOrNull
                this.floatOrNull != null -> this.floatOrNull
                else ->
                    try {
                        this.int.toUInt()
                    } catch (e: NumberFormatException) {
                        null
                    }
            }
        }

    fun List<Any?>.toJsonArray(): JsonArray {
        // Elements that serializeAny cannot convert are left out, so [1, someObject, "a"] becomes
        // [1, "a"] and later indices shift. A null element is kept as JsonNull.
        return buildJsonArray { forEach { serializeAny(it)?.let { serialized -> add(serialized) } } }
    }

    fun Array<out Any?>.toJsonArray(): JsonArray {
        return buildJsonArray { forEach { serializeAny(it)?.let { serialized -> add(serialized) } } }
    }

    fun Map<*, *>.toJsonObject(): JsonObject {
        return buildJsonObject {
            // An entry is skipped when its key is not a String or its value cannot be converted. A
            // null value is kept as JsonNull.
            forEach {
                (it.key as? String)?.let { key -> serializeAny(it.value)?.let { serialized -> put(key, serialized) } }
            }
        }
    }

    fun String.toJsonPrimitive(): JsonPrimitive = JsonPrimitive(this)

    fun Number.toJsonPrimitive(): JsonPrimitive = JsonPrimitive(this)

    /**
     * A Char becomes a one-character string, so deserialize returns it as a String, not a Char.
     */
    fun Char.toJsonPrimitive(): JsonPrimitive = JsonPrimitive(this.toString())

    fun Boolean.toJsonPrimitive(): JsonPrimitive = JsonPrimitive(this)

    /**
     * Returns null for any type not listed here, and callers in this object treat null as "omit".
     * Nested containers recurse back into this method.
     */
    fun serializeAny(data: Any?): JsonElement? {
        return try {
            when {
                data == null -> JsonNull
                data is Map<*, *> -> data.toJsonObject()
                data is List<*> -> data.toJsonArray()
                data is Array<*> -> data.toJsonArray()
                data is Boolean -> data.toJsonPrimitive()
                data is String -> data.toJsonPrimitive()
                data is Char -> data.toJsonPrimitive()
                data is Number -> data.toJsonPrimitive()
                else -> null
            }
        } catch (e: Exception) {
            // Any exception thrown during conversion is treated the same as an unsupported type.
            null
        }
    }

    /**
     * Reverses serializeAny only loosely: a Long 5 returns as Int 5, and a Char returns as a
     * String.
     */
    fun deserialize(jsonElement: JsonElement): Any? {
        // JsonNull is itself a JsonPrimitive, so it must be matched first or it would fall through
        // to primitiveValue.
        return when (jsonElement) {
            is JsonNull -> {
                null
            }
            is JsonPrimitive -> {
                jsonElement.primitiveValue
            }
            is JsonObject -> {
                jsonElement.toKotlinMap()
            }
            is JsonArray -> {
                jsonElement.toKotlinList()
            }
        }
    }

    fun JsonObject.toKotlinMap(): Map<String, Any?> {
        // Converts each value depth-first through deserialize; the keys are kept unchanged.
        return mapValues { deserialize(it.value) }
    }

    fun JsonArray.toKotlinList(): List<Any?> {
        return map { deserialize(it) }
    }

    // Plain-argument forms of the extensions above, for callers that pass the receiver.
    @JvmName("primitiveValueOf")
    fun getPrimitiveValue(primitive: JsonPrimitive): Any? = primitive.primitiveValue

    @JvmName("decodeFromByteStringWith")
    fun decodeFromByteString(json: Json, byteString: ByteString): JsonElement = json.decodeFromByteString(byteString)
}
