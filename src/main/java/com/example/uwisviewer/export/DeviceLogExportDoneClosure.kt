package com.example.uwisviewer.export

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Passes the written file's Uri to the callback. */
internal class DeviceLogExportDoneClosure(
    private val cb: (Uri?, String?) -> Unit,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Success is reported as the Uri with a null message.
        cb(uri, null)
    }
}
