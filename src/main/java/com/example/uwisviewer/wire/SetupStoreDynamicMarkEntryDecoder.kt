package com.example.uwisviewer.wire

import android.util.Base64

internal object SetupStoreDynamicMarkEntryDecoder : (Map.Entry<String, *>) -> Pair<Int, ByteArray>? {
    override fun invoke(e: Map.Entry<String, *>): Pair<Int, ByteArray>? {
        val num = e.key.substringAfter("dynamic_mark_").toIntOrNull()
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
