package com.example.uwisviewer.wire

import android.util.Base64

internal object SetupStoreAlarmEntryDecoder : (Map.Entry<String, *>) -> Pair<Int, ByteArray>? {
    override fun invoke(e: Map.Entry<String, *>): Pair<Int, ByteArray>? =
        e.key.substringAfter("alarm_").toIntOrNull()?.let { alarmNumber ->
            (e.value as? String)?.let { encoded ->
                runCatching {
                    alarmNumber to Base64.decode(encoded, Base64.NO_WRAP)
                }.getOrNull()
            }
        }
}
