/*
 * Keeps log items in one process-wide synchronized list. snapshot copies the list under its lock
 * and returns the copy sorted by gpsUtc.
 */
package com.example.uwisviewer.export

import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem
import java.util.Collections

object DeviceLogStore {
    private val items = Collections.synchronizedList(mutableListOf<ExportLogItem>())
    fun add(item: ExportLogItem) { items.add(item) }
    fun clear() { items.clear() }
    fun size(): Int = items.size
    fun snapshot(): List<ExportLogItem> = synchronized(items) { items.toList().sortedBy { it.gpsUtc } }
}
