package com.example.uwisviewer.export

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Passes the export failure's message to the callback. */
internal class DeviceLogExportFailedClosure(
    private val cb: (Uri?, String?) -> Unit,
    private val t: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The Uri is null, and a fixed text is used when the throwable has no message.
        cb(null, t.message ?: "Export failed.")
    }
}
