/*
 * Starts a track export: it records the selected diver keys on the activity and builds a file name
 * for the selected session with the format's extension. It then launches the create-document
 * launcher for that format with the name.
 */
package com.example.uwisviewer.track

internal class LogsActivityTrackExportHandler(
    private val activity: LogsActivity
) : (ExportDialogFragment.Format, Set<DiverKey>) -> Unit {
    override fun invoke(
        fmt: ExportDialogFragment.Format,
        keys: Set<DiverKey>
    ) {
        activity.selectedKeys = keys
        val ext = when (fmt) {
            ExportDialogFragment.Format.KML     -> "kml"
            ExportDialogFragment.Format.GPX     -> "gpx"
            ExportDialogFragment.Format.CSV     -> "csv"
            // GeoJSON output is requested as a zip archive, so it gets the zip extension.
            ExportDialogFragment.Format.GEOJSON -> "zip"
        }
        val name = activity.suggestedNameForSession(activity.selectedSession, ext)
        activity.suggestedFileName = name
        when (fmt) {
            ExportDialogFragment.Format.KML     -> activity.kmlLauncher.launch(name)
            ExportDialogFragment.Format.GPX     -> activity.gpxLauncher.launch(name)
            ExportDialogFragment.Format.CSV     -> activity.csvLauncher.launch(name)
            ExportDialogFragment.Format.GEOJSON -> activity.geojsonZipLauncher.launch(name)
        }
    }
}
