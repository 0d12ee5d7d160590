package com.example.uwisviewer.export

/** Turns an extras entry into its TSV-safe value. */
internal object DeviceLogExportTsvValueClosure : (Map.Entry<String, String>) -> CharSequence {
    /**
     * Only the value is used; the entry's key is dropped.
     */
    override fun invoke(it: Map.Entry<String, String>): CharSequence = DeviceLogExporter.tsv(it.value)
}
