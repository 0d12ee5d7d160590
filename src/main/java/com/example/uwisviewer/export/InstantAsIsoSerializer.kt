/*
 * Writes an Instant as its ISO-8601 text from Instant.toString and reads it back with
 * Instant.parse, so values round-trip as plain JSON strings.
 */
package com.example.uwisviewer.export

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Instant as an ISO-8601 UTC string. */
object InstantAsIsoSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): Instant {
        // Text that is not a full ISO instant makes Instant.parse throw DateTimeParseException.
        return Instant.parse(decoder.decodeString())
    }
}
