/*
 * Lets a JSON field hold either one string or an array of strings and always hands the code a
 * list. Writing always produces an array.
 */
package com.example.uwisviewer.license

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/** A JSON string or a list of strings, read as a list. */
object StringOrStringListSerializer : KSerializer<List<String>> {
    override val descriptor: SerialDescriptor = ListSerializer(String.serializer()).descriptor

    override fun serialize(encoder: Encoder, value: List<String>) {
        encoder.encodeSerializableValue(ListSerializer(String.serializer()), value)
    }

    override fun deserialize(decoder: Decoder): List<String> {
        // The cast limits this serializer to the Json format; any other decoder throws
        // ClassCastException.
        val el = (decoder as JsonDecoder).decodeJsonElement()
        // A bare "a" reads as ["a"].
        return if (el is JsonArray) el.map { it.jsonPrimitive.content } else listOf(el.jsonPrimitive.content)
    }
}
