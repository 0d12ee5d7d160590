/*
 * Exercises LogsActivity under Robolectric: recorded diver sessions, track export and import,
 * autosave, user marks, the device-log export sheet, the Wi-Fi status line, and dialogs that
 * survive recreation. Each test fills the singletons TrackLogger, DeviceLogStore, UserMarksStore
 * or ImportedTracksStore directly or through fix(), then opens the screen and drives it with
 * clicks, each followed by idling the main looper. System document pickers never run: answer()
 * completes the pending start-for-result with a temporary file, so every export or import reads or
 * writes a real file that the test then inspects. Exports that run in the background are awaited
 * with idleUntil, which polls the status text.
 */
package com.example.uwisviewer.track

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.R
import com.example.uwisviewer.boundRows
import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem
import com.example.uwisviewer.export.DeviceLogStore
import com.example.uwisviewer.fix
import com.example.uwisviewer.marks.MarksBus
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.net.BuoyLinkRule
import com.example.uwisviewer.util.ColorUtil
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {

    // The service built: it logs the fixes that reach PacketRouter
    @get:Rule val link = BuoyLinkRule()

    /**
     * Base timestamp in epoch milliseconds; the exported times are checked against
     * Instant.ofEpochMilli of it and of offsets of 1000 and 2000 ms.
     */
    private val t0 = 1_700_000_000_000L
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val app = RuntimeEnvironment.getApplication()
    private fun openScreen(): ActivityController<LogsActivity> {
        shadowOf(app).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES) // no permission request in the way
        return Robolectric.buildActivity(LogsActivity::class.java).setup()
    }
    private fun open(): LogsActivity = openScreen().get()
    /** Idles the main looper until [done], while background work (the exports) goes on. */
    private fun idleUntil(done: () -> Boolean) { for (i in 0 until 200) { idle(); if (done()) break; Thread.sleep(20) } }
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * Returns the content view of a shown dialog fragment by its tag; it throws if the fragment is
     * missing or is not a DialogFragment.
     */
    private fun dialogView(a: LogsActivity, tag: String) =
        (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    /** Answers the pending document picker/creator with [f]. */
    private fun answer(a: Activity, f: File) {
        // Takes the next pending start-for-result, which is the picker the last click launched,
        // and replies RESULT_OK with a file URI, so the screen reads or writes that file.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        idle()
    }

    /**
     * Presses the positive button of the most recent dialog, which is the confirmation shown by
     * the purge and delete actions.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    /**
     * Logs three fixes for two divers: diver 1 at t0 and t0+2000 (the second with no depth) and
     * diver 2 at t0+1000; only diver 1 gets an explicit colour, so diver 2 keeps the colour
     * derived from its id.
     */
    private fun logTwoDivers() {
        TrackLogger.logAcceptedFix(1, "Ann", 43.1, 5.1, 10.0, t0)
        TrackLogger.setColor(1, "Ann", 0xFF123456.toInt())
        TrackLogger.logAcceptedFix(2, "Bob", 43.2, 5.2, 12.5, t0 + 1000)
        TrackLogger.logAcceptedFix(1, "Ann", 43.3, 5.3, null, t0 + 2000)
    }

    /**
     * Formats each bound row as "title: count", in adapter order.
     */
    private fun diverRows(a: LogsActivity) = boundRows(a.findViewById(R.id.recyclerDivers)).map { row ->
        "${row.findViewById<TextView>(R.id.txtTitle).text}: ${row.findViewById<TextView>(R.id.txtCount).text}"
    }

    @Test
    fun fixesFromTheBuoyFillTheSessionClearAndNewSession() {
        fix(41, 5.1, 43.1)
        fix(42, 5.2, 43.2)
        fix(41, 5.3, 43.3)
        val a = open()
        // Diver 41 got two fixes and diver 42 one, which shows both the plural and the singular
        // count.
        assertEquals(listOf("Diver 41 (—): 2 points", "Diver 42 (—): 1 point"), diverRows(a))

        // Clearing removes every session, and the list falls back to its empty view.
        click(a, R.id.btnClearSession)
        assertTrue(TrackLogger.listSessions().isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txtEmpty).visibility)

        // A new session becomes the active one, shown selected in the spinner with " (active)"
        // appended, and it starts empty.
        click(a, R.id.btnNewSession)
        assertEquals("${TrackLogger.activeSession()!!.name} (active)", a.findViewById<Spinner>(R.id.spnSession).selectedItem)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txtEmpty).visibility)
    }

    @Test
    fun exportsChosenDiversAsKmlGpxCsvAndGeoJsonZipAndRefusesNoDiver() {
        logTwoDivers()
        val a = open()
        // Runs the export dialog for one format. With uncheckAll every diver box is cleared, which
        // must stop the export before any file creator opens, so null is returned without
        // answering; otherwise the created file is returned.
        fun export(radio: Int, uncheckAll: Boolean = false): File? {
            click(a, R.id.btnExport)
            val v = dialogView(a, "exportDialog")
            v.findViewById<RadioButton>(radio).isChecked = true
            val divers = v.findViewById<LinearLayout>(R.id.containerDivers)
            if (uncheckAll) for (i in 0 until divers.childCount) divers.getChildAt(i).findViewById<CheckBox>(R.id.chk).isChecked = false
            v.findViewById<View>(R.id.btnOk).performClick(); idle()
            if (uncheckAll) return null
            return File.createTempFile("export", null).also { answer(a, it) }
        }
        export(R.id.radioCsv, uncheckAll = true)
        assertEquals(a.getString(R.string.export_select_at_least_one_diver), ShadowToast.getTextOfLatestToast())
        // No document creator was started for the refused export.
        assertNull(shadowOf(a).nextStartedActivityForResult)

        val iso = { ms: Long -> Instant.ofEpochMilli(ms).toString() }
        val kml = export(R.id.radioKml)!!.readText()
        // KML names divers as "Diver n — name", writes coordinates as lon,lat,-depth (depth 10.0
        // becomes -10.0), and spans the session from the first fix at t0 to the last at t0+2000.
        listOf("Diver 1 — Ann", "Diver 2 — Bob", "5.1,43.1,-10.0", "<begin>${iso(t0)}</begin>", "<end>${iso(t0 + 2000)}</end>")
            .forEach { assertTrue(it, kml.contains(it)) }

        val gpx = export(R.id.radioGpx)!!.readText()
        // GPX carries each diver's colour: 0xFF123456 as #123456 with the alpha dropped, and for
        // diver 2 the colour ColorUtil derives from id 2. Elevation is again the negated depth.
        listOf("<uwis:color>#123456</uwis:color>", "<uwis:color>${ColorUtil.toHex(ColorUtil.colorForDiverId(2))}</uwis:color>",
            "<trkpt lat=\"43.2\" lon=\"5.2\"><ele>-12.5</ele><time>${iso(t0 + 1000)}</time>", "Diver 2 — Bob")
            .forEach { assertTrue(it, gpx.contains(it)) }

        val csv = export(R.id.radioCsv)!!.readLines()
        // A header plus one row per fix gives 4 lines for 3 fixes. Rows are grouped by diver, not
        // by time: diver 1's fix at t0+2000 comes before diver 2's at t0+1000. Only the trailing
        // columns (id, name, ISO time, epoch ms, lat, lon, depth) are checked.
        assertEquals(4, csv.size)
        assertTrue(csv[1], csv[1].endsWith(",1,Ann,${iso(t0)},$t0,43.1,5.1,10.0"))
        assertTrue(csv[3], csv[3].endsWith(",2,Bob,${iso(t0 + 1000)},${t0 + 1000},43.2,5.2,12.5"))

        // The GeoJSON export is a zip; each entry is read fully into a map from entry name to
        // text.
        val zip = ZipInputStream(export(R.id.radioGeoJson)!!.inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().toString(Charsets.UTF_8) }
        }
        // Each diver gets two files, a line file and a point file, named with a
        // "_diver_<id>_<kind>.geojson" suffix; the prefix before it is not checked.
        assertEquals(listOf("1_line", "1_point", "2_line", "2_point"),
            zip.keys.map { it.substringAfter("_diver_").removeSuffix(".geojson") }.sorted())
        assertTrue(zip.entries.single { it.key.endsWith("_diver_2_point.geojson") }.value.contains("Bob"))
    }

    @Test
    fun importsGpxWithItsColourAndGeoJsonRefusesMalformedAndClears() {
        logTwoDivers()
        // The store is shared across tests, so imports left by an earlier test are cleared first.
        ImportedTracksStore.clear()
        val a = open()
        // Selects the format, picks the file through answer(), then presses Import in the same
        // dialog view.
        fun import(radio: Int, text: String) {
            click(a, R.id.btnImport)
            val v = dialogView(a, "import")
            v.findViewById<RadioButton>(radio).isChecked = true
            v.findViewById<View>(R.id.btnPick).performClick(); idle()
            answer(a, File.createTempFile("import", null).apply { writeText(text) })
            v.findViewById<View>(R.id.btnImport).performClick(); idle()
        }
        import(R.id.radioGpx, buildGpxForSession("T", TrackLogger.activeSession()!!.id, setOf(DiverKey(1, "Ann"))))
        // A GPX built from the session's own diver 1 keeps that diver's colour as the feature's
        // stroke property, which closes the colour round trip.
        val gpx = ImportedTracksStore.all().single().features.features()!!.single()
        assertEquals("#123456", gpx.getStringProperty("stroke"))
        import(R.id.radioGeoJson, """{"type":"LineString","coordinates":[[5.1,43.1],[5.2,43.2]]}""")
        // A bare LineString geometry is accepted as a second imported track.
        assertEquals(2, ImportedTracksStore.all().size)

        import(R.id.radioGeoJson, "{ not geojson")
        // Malformed text shows the import error toast and adds nothing to the store.
        assertEquals(a.getString(R.string.import_err), ShadowToast.getTextOfLatestToast())
        assertEquals(2, ImportedTracksStore.all().size)
        click(a, R.id.btnClear)
        assertTrue(ImportedTracksStore.all().isEmpty())
    }

    @Test
    fun autosaveRestoresSessionAfterReinitStopsWhenOffAndPurges() {
        logTwoDivers()
        // Re-initialising restores the session from disk: diver 1's two points come back in order,
        // and the same session stays active.
        val sid = TrackLogger.activeSession()!!.id
        TrackLogger.init(app, true)
        val restored = TrackLogger.snapshot()[sid]!!
        assertEquals(listOf(43.1, 43.3), restored.second[DiverKey(1, "Ann")]!!.second.map { it.lat })
        assertEquals(sid, TrackLogger.activeSession()!!.id)

        val a = open()
        click(a, R.id.chkAutosave)
        // One click turns autosave off, which is saved as false in the preferences.
        assertFalse(app.getSharedPreferences("uwis_prefs", 0).getBoolean("autosave_enabled", true))
        TrackLogger.logAcceptedFix(2, "Bob", 43.4, 5.4, 3.0, t0 + 3000)
        val tracks = File(app.filesDir, "tracks")
        // With autosave off, the new fix for diver 2 is not appended, so points.ndjson keeps the 3
        // lines written for the earlier fixes.
        assertEquals(3, File(tracks, "s_${sid.id}/points.ndjson").readLines().size)

        click(a, R.id.btnPurgeAutosave)
        confirmLatestDialog()
        // After the purge is confirmed, the tracks folder is empty.
        assertEquals(0, tracks.list()!!.size)
    }

    @Test
    fun userMarksExportDeleteAllAndImportRoundTrip() {
        // The first mark's note holds a semicolon, which the CSV round trip turns into an
        // underscore (see the expected list below); the second mark has only its coordinates.
        UserMarksStore.upsert(UserMark(1, 5.1, 43.1, "Wreck", "bow; deep", 21.5))
        UserMarksStore.upsert(UserMark(2, 5.2, 43.2, null, null, null))
        val a = open()
        val csv = File.createTempFile("marks", ".csv")
        click(a, R.id.btnExportUserMarks); answer(a, csv)

        click(a, R.id.btnDeleteUserMarks)
        confirmLatestDialog()
        assertTrue(UserMarksStore.all().isEmpty())

        click(a, R.id.btnImportUserMarks); answer(a, csv)
        assertEquals(listOf(UserMark(1, 5.1, 43.1, "Wreck", "bow_ deep", 21.5), UserMark(2, 5.2, 43.2, null, null, null)),
            UserMarksStore.all())
        // One changed broadcast comes from the delete and one from the import.
        assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == MarksBus.ACTION_USER_MARKS_CHANGED })
    }

    @Test
    fun deviceLogExportsFilteredQgisTxtAndNdjsonAndReportsNoData() {
        val t = Instant.parse("2024-05-01T10:00:00Z")
        DeviceLogStore.clear()
        // Items differ only in diver and time, so the filters can act on nothing else.
        fun pos(diver: Int, at: Instant) = ExportLogItem(ExportLogItem.Type.DivePosition, at, diver, 43.1, 5.1, 12.3f, 18.5f, 2234f)
        // Items at t, t+1 min and t+2 h; only the first two fall before an end of t+30 min.
        listOf(pos(1, t), pos(2, t.plusSeconds(60)), pos(1, t.plusSeconds(7200))).forEach(DeviceLogStore::add)
        val a = open()
        val status = a.findViewById<TextView>(R.id.tvLogStatus)
        // Fills the sheet by child position: 3 is the diver text, 2 opens the date and time
        // pickers for the end, 4 exports QGIS text and 5 the full NDJSON. It waits for the status
        // text to change, then reads the file attached to the share intent through the content
        // resolver; null means no share was started.
        fun export(divers: String, to: Instant?, qgis: Boolean): String? {
            click(a, R.id.btnExportLogs)
            val root = dialogView(a, "DeviceLogExportSheet") as LinearLayout
            (root.getChildAt(3) as EditText).setText(divers)
            if (to != null) {
                // The pickers take local time, so the end instant is converted with the system
                // zone, and updateDate expects a zero-based month.
                val local = to.atZone(ZoneId.systemDefault())
                root.getChildAt(2).performClick(); idle()
                (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).run {
                    updateDate(local.year, local.monthValue - 1, local.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
                idle()
                (ShadowDialog.getLatestDialog() as android.app.TimePickerDialog).run {
                    updateTime(local.hour, local.minute); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
            }
            root.getChildAt(if (qgis) 4 else 5).performClick()
            val busy = status.text.toString()
            idleUntil { status.text.toString() != busy }
            val send = shadowOf(a).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: return null
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("com.example.uwisviewer.fileprovider", uri.authority)
            return a.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        }
        val txt = export("1", t.plusSeconds(1800), qgis = true)!!
        // Diver 1 with an end of t+30 min leaves a single item: tab-separated fields, longitude
        // before latitude with seven decimals, the three measures with two, and a CRLF line end.
        assertEquals("150\tDivePosition\t01/05/2024 10:00:00\t5.1000000\t43.1000000\t12.30\t18.50\t2234.00\t1\r\n", txt)

        // Divers 1 and 2 with no end keep all three items; each NDJSON line decodes back to an
        // equal item, and gps_utc is written as ISO UTC.
        val rows = export("1 2", null, qgis = false)!!.lines().filter { it.isNotBlank() }
        assertTrue(rows[0], rows[0].contains("\"gps_utc\":\"2024-05-01T10:00:00Z\""))
        assertEquals(listOf(pos(1, t), pos(2, t.plusSeconds(60)), pos(1, t.plusSeconds(7200))),
            rows.map { Json.decodeFromString<ExportLogItem>(it) })

        // Diver 9 has no items, so no share is started and the status names the empty filter.
        assertNull(export("9", null, qgis = true))
        assertEquals(a.getString(R.string.status_export_failed, "No data for selected time/diver filter."), status.text.toString())

        // The Downloads folder cannot be written: the full export says it failed
        a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.run { deleteRecursively(); writeText("") }
        assertNull(export("1", null, qgis = false))
        assertTrue(status.text.toString(), status.text.startsWith(a.getString(R.string.status_export_failed, "")))
    }

    @Test
    fun exportDialogsStillExportAfterTheScreenIsRecreated() {
        logTwoDivers()
        DeviceLogStore.clear()
        val screen = openScreen()
        click(screen.get(), R.id.btnExport)
        click(screen.get(), R.id.btnExportLogs)
        // Recreating rebuilds the activity while both dialog fragments are open; the checks below
        // use the new instance.
        val a = screen.recreate().get() // e.g. the device turned
        idle()

        dialogView(a, "exportDialog").findViewById<View>(R.id.btnOk).performClick(); idle()
        // Pressing OK in the restored export dialog still opens the create-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).nextStartedActivityForResult.intent.action)

        (dialogView(a, "DeviceLogExportSheet") as LinearLayout).getChildAt(4).performClick()
        val status = a.findViewById<TextView>(R.id.tvLogStatus)
        val noData = a.getString(R.string.status_export_failed, "No data for selected time/diver filter.")
        // DeviceLogStore was cleared, so the QGIS export from the restored sheet ends in the
        // no-data status, which shows that its result reaches the new screen.
        idleUntil { status.text.toString() == noData }
        assertEquals(noData, status.text.toString())
    }

    @Test
    fun wifiLineShowsSsidAndSignalThenUnknownWhenGone() {
        val wm = app.getSystemService(WifiManager::class.java)
        // A connection with an SSID and an RSSI of -60 is set before the screen opens; the signal
        // line then shows level 3 along with the raw value.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("UWIS-system"); shadowOf(it).setRssi(-60) })
        val a = open()
        idle()
        assertEquals(a.getString(R.string.wifi_ssid_format, "UWIS-system"), a.txtWifiSsid.text.toString())
        assertEquals(a.getString(R.string.wifi_signal_format, 3, -60), a.txtWifiSignal.text.toString())

        // Blank connection info plus an RSSI broadcast, followed by 20 s of looper time, must
        // switch both lines to unknown.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance())
        a.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(a.getString(R.string.wifi_ssid_unknown), a.txtWifiSsid.text.toString())
        assertEquals(a.getString(R.string.wifi_signal_unknown), a.txtWifiSignal.text.toString())
    }
}
