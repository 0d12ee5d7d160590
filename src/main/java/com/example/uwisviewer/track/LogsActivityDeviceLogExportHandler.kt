/*
 * Routes the export sheet's choice to the matching LogsActivity export method, passing the filter
 * through unchanged.
 */
package com.example.uwisviewer.track

import com.example.uwisviewer.ui.DeviceLogExportSheet

/** エクスポート選択を LogsActivity の各処理へ振り分けるアダプタ */
internal class LogsActivityDeviceLogExportHandler(
    private val activity: LogsActivity
) : (DeviceLogExportSheet.ExportChoice,
    DeviceLogExportSheet.DeviceLogExportFilter) -> Unit {
    override fun invoke(
        choice: DeviceLogExportSheet.ExportChoice,
        filter: DeviceLogExportSheet.DeviceLogExportFilter
    ) {
        // QGIS_TXT goes to the text export; ALL_NDJSON goes to the NDJSON export.
        when (choice) {
            DeviceLogExportSheet.ExportChoice.QGIS_TXT ->
                activity.exportQgisTxt(filter)
            DeviceLogExportSheet.ExportChoice.ALL_NDJSON  ->
                activity.exportAllNdjson(filter)
        }
    }
}
