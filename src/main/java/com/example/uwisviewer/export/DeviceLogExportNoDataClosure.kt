package com.example.uwisviewer.export

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Tells the callback that the selected filters matched no data. */
internal class DeviceLogExportNoDataClosure(
    private val cb: (Uri?, String?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null Uri with a message, the same shape the failure callback uses.
        cb(null, "No data for selected time/diver filter.")
    }
}
