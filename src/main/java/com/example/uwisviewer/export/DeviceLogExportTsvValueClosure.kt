package com.example.uwisviewer.export

/** Turns an extras entry into its TSV-safe value. */
internal object DeviceLogExporterExportQgisTxtExtrasClosure1x2x1x1x1 : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence = DeviceLogExporter.tsv(it.value)
}
