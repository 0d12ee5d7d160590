/*
 * Supplies the export item list by returning DeviceLogStore's current snapshot.
 */
package com.example.uwisviewer.track

import com.example.uwisviewer.export.DeviceLogExporter
import com.example.uwisviewer.export.DeviceLogStore
import com.example.uwisviewer.ui.DeviceLogExportSheet

/**
 * DeviceLogStore から既存スナップショットを取得して返す薄いラッパ。
 */
internal class LogsActivityDeviceLogFetcher :
    suspend (DeviceLogExportSheet.DeviceLogExportFilter) -> List<DeviceLogExporter.ExportLogItem> {
    override suspend fun invoke(
        filter: DeviceLogExportSheet.DeviceLogExportFilter
    ): List<DeviceLogExporter.ExportLogItem> {
        // The filter argument is not used, so every filter yields the same snapshot.
        return DeviceLogStore.snapshot()
    }
}
