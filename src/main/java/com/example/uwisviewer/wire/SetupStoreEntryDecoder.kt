package com.example.uwisviewer.wire

import android.util.Base64

/** Decodes a stored "<prefix><number>" entry to its number and Base64 payload; null for another key or bad data. */
internal class SetupStoreEntryDecoder(private val prefix: String) : (Map.Entry<String, *>) -> Pair<Int, ByteArray>? {
    override fun invoke(e: Map.Entry<String, *>): Pair<Int, ByteArray>? {
        val num = e.key.substringAfter(prefix).toIntOrNull()
        return if (num == null)
            null
        else
            (e.value as? String)?.let { str ->
                runCatching {
                    Pair(num, Base64.decode(str, Base64.NO_WRAP))
                }.getOrNull()
            }
    }
}
