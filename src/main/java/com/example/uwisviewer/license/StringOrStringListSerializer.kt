package com.example.uwisviewer.license

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A JSON string or a list of strings, read as a list. */
object StringOrStringListSerializer : KSerializer<List<String>> {
    override val descriptor: SerialDescriptor = ListSerializer(String.serializer()).descriptor

    override fun serialize(encoder: Encoder, value: List<String>) {
        TODO("Licence screen, settings and update check")
    }

    override fun deserialize(decoder: Decoder): List<String> {
        TODO("Licence screen, settings and update check")
    }
}
