/*
 * Shows recorded track sessions with per-diver point counts, runs track, user-mark and device-log
 * exports and imports, drives a device-log transfer through UwisForegroundService, and keeps a
 * live Wi-Fi SSID and signal readout. The session spinner sets selectedSession, refreshList reads
 * that session from TrackLogger.snapshot(), and the document launchers build their text from
 * selectedSession and selectedKeys at the moment the user picks a file. Device-log progress
 * arrives as broadcasts whose state string is kept in currentDiveLogState and drives tvLogStatus
 * and a one-second counter. Wi-Fi state comes from a ConnectivityManager callback, system Wi-Fi
 * broadcasts and a retrying poll, all of which end in renderWifi, with disconnects debounced and
 * showStaleOrUnknown as the fallback. Receivers and the network callback are registered in onStart
 * and released in onStop.
 */
package com.example.uwisviewer.track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.export.DeviceLogExporter
import com.example.uwisviewer.export.DeviceLogStore
import com.example.uwisviewer.marks.MarksBus
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.net.WifiHelper
import com.example.uwisviewer.ui.DeviceLogExportSheet
import com.example.uwisviewer.ui.DeviceLogRangeSheet
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Holds its mutable state in plain fields that are read and written on the main thread by click
 * listeners, broadcast receivers, the network callback and the runnables posted to mainHandler.
 */
class LogsActivity : AppCompatActivity() {

    /**
     * Activity-scoped ViewModel whose lastWifiUi snapshot is drawn at once in onCreate and is the
     * first choice in showStaleOrUnknown.
     */
    internal val vm: LogsVm by viewModels()

    // --- Constants ---
    companion object {
        // Shared-preferences file that stores the autosave switch under KEY_AUTOSAVE.
        private const val PREFS = "uwis_prefs"
        // Read with a default of true in onCreate, so autosave counts as on until the user turns
        // it off.
        private const val KEY_AUTOSAVE = "autosave_enabled"

    }

    // --- Brief-stale & rotation-grace ---
    private val WIFI_UI_STALE_MS = 8_000L
    /**
     * Together with WIFI_UI_STALE_MS (8 s), this 1.5 s window decides how long showStaleOrUnknown
     * may keep showing older Wi-Fi values before falling back to unknown.
     */
    private val ROTATION_GRACE_MS = 1_500L
    /**
     * Set from elapsedRealtime in onCreate; showStaleOrUnknown measures the rotation grace window
     * from this value.
     */
    private var createdAtElapsed: Long = 0L

    // --- Debounce disconnects ---
    internal var disconnectDebouncePosted = false

    // --- UI ---
    private lateinit var spnSession: Spinner
    private lateinit var list: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var btnNewSession: Button
    private lateinit var btnExport: Button
    private lateinit var btnClear: Button
    private lateinit var btnClose: ImageButton
    private lateinit var chkAutosave: CheckBox
    private lateinit var txtAutosaveWarning: TextView
    private lateinit var btnPurgeAutosave: Button
    private lateinit var btnClearSession: Button

    private lateinit var btnStartLogRead: Button
    private lateinit var btnStopLogRead: Button
    private lateinit var btnExportLogs: Button
    private lateinit var tvLogStatus: TextView
    /**
     * Diver filter handed to every track export builder; this class only reads it, so any other
     * value must be set from outside.
     */
    internal var selectedKeys: Set<DiverKey> = emptySet()
    private lateinit var btnWifiPanel: Button
    private lateinit var btnImport: Button
    /**
     * Written by onCreate from the ViewModel snapshot and by showStaleOrUnknown.
     */
    internal lateinit var txtWifiSsid: TextView
    internal lateinit var txtWifiSignal: TextView

    internal var suggestedFileName: String = "uwis_tracks.kml"

    // --- Builds a suggested export file name for a session ---
    internal fun suggestedNameForSession(sid: SessionId?, ext: String): String {
        // A null id, or an id no longer in listSessions, leaves meta null, so the default
        // timestamp and name below are used.
        val meta = sid?.let { id -> TrackLogger.listSessions().firstOrNull { it.id == id } }
        // Uses the session start time if known, else the current time, formatted in the device
        // time zone.
        val ts = Instant.ofEpochMilli(meta?.startedAt ?: System.currentTimeMillis())
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val name = meta?.name ?: "session"
        // For a session named "Dive #1 (Reef)" and ext "gpx" this gives
        // "uwis_<timestamp>_dive_1_reef.gpx"; with no session the name part is "session".
        return "uwis_${ts}_${sanitizeFilePart(name)}.$ext"
    }

    // ---- Data
    internal var selectedSession: SessionId? = null

    // ---- System services / handlers
    private val cm by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Network callbacks are registered with this handler, and the debounce and SSID poll runnables
     * are posted to it, so all Wi-Fi state changes happen on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    // Receivers
    private val logCounterRunnable = object : Runnable {
        // Reposts itself every second and stops on its own once currentDiveLogState leaves
        // "Receiving"; the status receivers also remove it explicitly.
        override fun run() {
            if (currentDiveLogState == "Receiving") {
                // Shows the live DeviceLogStore entry count while packets arrive.
                tvLogStatus.text = getString(R.string.status_receiving_fmt, DeviceLogStore.size())
                tvLogStatus.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Listens for UWIS_DIVELOG_ENDED: stops the counter and shows the final entry count.
     */
    private val diveLogEndReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i?.action == "UWIS_DIVELOG_ENDED") {
                tvLogStatus.removeCallbacks(logCounterRunnable)
                tvLogStatus.text = getString(R.string.status_log_transfer_finished, DeviceLogStore.size())
            }
        }
    }
    /**
     * A reset always shows zero entries, whatever DeviceLogStore still holds, and moves the state
     * back to Idle.
     */
    private val diveLogResetReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            currentDiveLogState = "Idle"
            tvLogStatus.removeCallbacks(logCounterRunnable)
            tvLogStatus.text = getString(R.string.status_log_entries, 0)
        }
    }
    /**
     * Last state string received from the service; only "Receiving" keeps logCounterRunnable
     * alive.
     */
    private var currentDiveLogState = "Idle"

    // Service dive-log status updates (for UI)
    private val diveLogStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // An intent without EXTRA_DIVELOG_STATE is ignored and leaves the current state
            // unchanged.
            val state = i?.getStringExtra("EXTRA_DIVELOG_STATE") ?: return
            currentDiveLogState = state
            // Every branch first removes the pending counter, so at most one logCounterRunnable is
            // ever queued; an unknown state string only updates currentDiveLogState.
            when (state) {
                "Capturing" -> { tvLogStatus.removeCallbacks(logCounterRunnable); tvLogStatus.text = getString(R.string.status_ready) }
                "RequestSent" -> { tvLogStatus.removeCallbacks(logCounterRunnable); tvLogStatus.text = getString(R.string.status_requesting) }
                "Receiving" -> { tvLogStatus.removeCallbacks(logCounterRunnable); tvLogStatus.post(logCounterRunnable) }
                "Ended" -> { tvLogStatus.removeCallbacks(logCounterRunnable); tvLogStatus.text = getString(R.string.status_log_transfer_finished, DeviceLogStore.size()); userInitiatedStop = false }
                "Idle" -> {
                    tvLogStatus.removeCallbacks(logCounterRunnable)
                    // Idle right after a user stop shows "stopped" with the entry count; any other
                    // Idle shows the plain idle text.
                    if (userInitiatedStop) {
                        tvLogStatus.text = getString(R.string.status_log_transfer_stopped, DeviceLogStore.size())
                        userInitiatedStop = false
                    } else {
                        tvLogStatus.text = getString(R.string.status_idle)
                    }
                }
                "Error" -> { tvLogStatus.removeCallbacks(logCounterRunnable); tvLogStatus.text = getString(R.string.status_error_generic) }
            }
        }
    }
    /**
     * Set by stopDeviceLogTransfer and cleared by the next "Ended" or "Idle" status, so the
     * stopped message is shown at most once per stop.
     */
    private var userInitiatedStop = false

    // File creation launchers
    internal val kmlLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml")) { uri: Uri? ->
            if (uri != null) doWriteText(uri) { buildKmlForSession("UWIS Tracks", selectedSession, selectedKeys) }
        }

    /**
     * These launchers are created as field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED. A null uri means the user cancelled, and nothing
     * is built or written.
     */
    internal val gpxLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri: Uri? ->
            if (uri != null) doWriteText(uri) { buildGpxForSession("UWIS Tracks", selectedSession, selectedKeys) }
        }

    internal val csvLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
            if (uri != null) doWriteText(uri) { buildCsvForSession(selectedSession, selectedKeys) }
        }

    /**
     * The builder returns a map of entry names to text, and doWriteZip writes each pair as one
     * entry of a single zip file.
     */
    internal val geojsonZipLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
            if (uri != null) doWriteZip(uri) { buildGeoJsonSplitPerDiver(selectedSession, selectedKeys) }
        }

    // System Wi-Fi broadcasts (RSSI, network state, supplicant state)
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            val action = i?.action
            // An RSSI change only needs a fresh read from WifiManager.
            if (action == WifiManager.RSSI_CHANGED_ACTION) {
                updateWifiUiFromWifiManager()
                return
            }
            if (action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                // On API 30 and below the broadcast's "wifiInfo" extra can be rendered directly
                // when it carries a known SSID, which skips the poll.
                if (Build.VERSION.SDK_INT <= 30) {
                    @Suppress("DEPRECATION")
                    val info = i?.getParcelableExtra<Parcelable>("wifiInfo") as? WifiInfo
                    if (info != null && !isUnknownSsid(info.ssid)) {
                        renderWifi(info)
                        return
                    }
                }
                // Otherwise render from current caps and restart the SSID poll from its fastest
                // interval.
                updateWifiUiFromCurrent()
                ssidPollAttempts = 0
                mainHandler.removeCallbacks(ssidPollRunnable)
                mainHandler.post(ssidPollRunnable)
                return
            }
            // Supplicant state changes are handled only on API 30 and below, and only restart the
            // poll.
            if (isSupplicantAction(action)) {
                ssidPollAttempts = 0
                mainHandler.removeCallbacks(ssidPollRunnable)
                mainHandler.post(ssidPollRunnable)
            }
        }
    }

    /**
     * Writes UserMarksStore.exportCsv() as UTF-8 bytes to the file the user created.
     */
    private val exportUserMarksLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
            if (uri != null) {
                val csv = UserMarksStore.exportCsv()
                contentResolver.openOutputStream(uri)?.use { it.write(csv.toByteArray(Charsets.UTF_8)); it.flush() }
                Toast.makeText(this, "User marks exported", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Reads the whole chosen file as UTF-8; on success the marks are imported, saved and
     * announced, while an unreadable or blank file only shows a failure toast.
     */
    private val importUserMarksLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) {
                val text = contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
                if (!text.isNullOrBlank()) {
                    UserMarksStore.importCsv(text)
                    UserMarksStore.save(this)
                    notifyMarksChanged()
                    Toast.makeText(this, "User marks imported", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Failed to read CSV", Toast.LENGTH_SHORT).show()
                }
            }
        }

    // ---- Wi-Fi subscriptions & state
    private val wm by lazy { applicationContext.getSystemService(WIFI_SERVICE) as WifiManager }
    /**
     * Non-null while the network callback is registered, which makes startWifiObservers a no-op on
     * repeat calls.
     */
    private var wifiCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Network last reported with Wi-Fi transport; onLost and onCapabilitiesChanged react only to
     * this network, and the disconnect debounce treats null as disconnected.
     */
    private var currentWifiNetwork: Network? = null
    /**
     * Cleared whenever the tracked network is lost or drops Wi-Fi transport.
     */
    private var lastWifiCaps: NetworkCapabilities? = null   // keep latest Wi-Fi transport caps
    /**
     * Failed reads in the current poll run; reset to 0 before every restart so the schedule begins
     * again at 80 ms.
     */
    private var ssidPollAttempts = 0

    // Cache for instant re-render on rotation / process warm-up
    internal var lastGoodSsid: String? = null
    /**
     * Fallback values for showStaleOrUnknown; in this class they are set only from the ViewModel
     * snapshot in onCreate, keeping that snapshot's original save time.
     */
    internal var lastGoodRssi: Int? = null
    internal var lastGoodLevel: Int? = null
    internal var lastGoodAtElapsed: Long = 0L

    // Disconnect
    internal val disconnectDebounce = Runnable {
        // Clears the flag first so a later loss can post a new debounce.
        disconnectDebouncePosted = false
        // Skipped while finishing or rotating, so these transient states never show an unknown
        // SSID.
        if (isFinishing || isChangingConfigurations) return@Runnable
        // Falls back only if no Wi-Fi network is tracked and the active network is not Wi-Fi
        // either; a reconnect within the delay cancels this runnable earlier.
        if (currentWifiNetwork == null &&
            cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        ) {
            showStaleOrUnknown()
        }
    }

    // ---- Helpers
    internal fun rssiToLevelCompat(rssi: Int, numLevels: Int = 5): Int {
        // Maps RSSI linearly from -100 dBm (level 0) to -55 dBm (top level). For -70 with 5
        // levels: ratio 30/45 ≈ 0.67, times 4 ≈ 2.67, truncated to 2; -50 clamps to -55 and gives
        // 4.
        val clamped = rssi.coerceIn(-100, -55)
        val ratio = (clamped + 100.0f) / 45.0f
        return (ratio * (numLevels - 1)).toInt().coerceIn(0, numLevels - 1)
    }

    internal fun isUnknownSsid(s: String?): Boolean =
        s.isNullOrBlank() || s.equals("<unknown ssid>", true) || s.equals("unknown ssid", true)

    private fun postUi(block: () -> Unit) {
        // Runs the block at once on the main thread, else queues it there.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else runOnUiThread(block)
    }

    private fun readWifiInfo(): WifiInfo? {
        // Caps are taken first from the cached Wi-Fi caps, then from the tracked network, then
        // from the active network only if it uses Wi-Fi.
        val caps = lastWifiCaps
            ?: currentWifiNetwork?.let { cm.getNetworkCapabilities(it) }
            ?: cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }?.takeIf { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }

        // Uses the WifiInfo carried as transport info when present, else the deprecated
        // WifiManager.connectionInfo.
        return (caps?.transportInfo as? WifiInfo) ?: wm.connectionInfo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)

        // Bind UI
        spnSession = findViewById(R.id.spnSession)
        list = findViewById(R.id.recyclerDivers)
        emptyView = findViewById(R.id.txtEmpty)
        btnNewSession = findViewById(R.id.btnNewSession)
        btnExport = findViewById(R.id.btnExport)
        btnClear = findViewById(R.id.btnClear)
        btnClose = findViewById(R.id.btnClose)
        chkAutosave = findViewById(R.id.chkAutosave)
        txtAutosaveWarning = findViewById(R.id.txtAutosaveWarning)
        btnPurgeAutosave = findViewById(R.id.btnPurgeAutosave)
        btnClearSession = findViewById(R.id.btnClearSession)
        btnStartLogRead = findViewById(R.id.btnStartLogRead)
        btnStopLogRead = findViewById(R.id.btnStopLogRead)
        btnExportLogs = findViewById(R.id.btnExportLogs)
        tvLogStatus = findViewById(R.id.tvLogStatus)
        btnWifiPanel = findViewById(R.id.btnWifiPanel)
        txtWifiSsid = findViewById(R.id.txtWifiSsid)
        txtWifiSignal = findViewById(R.id.txtWifiSignal)

        // Assigns a new LogsActivityDeviceLogFetcher on every onCreate, replacing any earlier one.
        DeviceLogExporter.DeviceLogData.fetcher = LogsActivityDeviceLogFetcher()
        // Start of the rotation grace window checked in showStaleOrUnknown.
        createdAtElapsed = SystemClock.elapsedRealtime()
        // Instant UI values path
        vm.lastWifiUi?.let {
            txtWifiSsid.text = getString(R.string.wifi_ssid_format, it.ssid)
            txtWifiSignal.text = getString(R.string.wifi_signal_format, it.level, it.rssi)
            lastGoodSsid = it.ssid; lastGoodRssi = it.rssi; lastGoodLevel = it.level
            lastGoodAtElapsed = it.savedAtElapsed
        }

        btnWifiPanel.setOnClickListener { WifiHelper.openWifiSettingsPage(this) }

        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false
        list.setHasFixedSize(false)

        // Autosave prefs
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // An unset preference counts as checked, and the warning is visible only when autosave is
        // off.
        chkAutosave.isChecked = prefs.getBoolean(KEY_AUTOSAVE, true)
        txtAutosaveWarning.visibility = if (chkAutosave.isChecked) View.GONE else View.VISIBLE

        // Each toggle persists the choice, applies it to TrackAutosave at once and updates the
        // warning.
        chkAutosave.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit { putBoolean(KEY_AUTOSAVE, isChecked) }
            TrackAutosave.setEnabled(isChecked)
            txtAutosaveWarning.visibility = if (isChecked) View.GONE else View.VISIBLE
            Toast.makeText(this, if (isChecked) "Autosave ON" else "Autosave OFF", Toast.LENGTH_SHORT).show()
        }

        // Autosaved files are deleted only through the dialog's positive button; Cancel does
        // nothing.
        btnPurgeAutosave.setOnClickListener {
            val themedCtx = ContextThemeWrapper(this, R.style.ThemeOverlay_UWIS_Dialog)
            val dlg = MaterialAlertDialogBuilder(themedCtx)
                .setTitle("Delete autosaved files?")
                .setMessage("This deletes all autosaved sessions from device storage.")
                .setPositiveButton("Delete") { _, _ ->
                    TrackAutosave.deleteAll()
                    Toast.makeText(this, "Autosaved files deleted", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .create()
            dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dlg.show()
        }

        btnClearSession.setOnClickListener {
            // With no session selected nothing is cleared, but the toast still shows and the list
            // is reloaded.
            selectedSession?.let { TrackLogger.clearSession(it) }
            Toast.makeText(this, "Session cleared", Toast.LENGTH_SHORT).show()
            loadSessions()
        }

        btnNewSession.setOnClickListener {
            // The new session is started before activeSession is read, so the toast names it;
            // loadSessions then selects the last listed session.
            TrackLogger.startSession()
            val meta = TrackLogger.activeSession()
            Toast.makeText(this, "New session started: ${meta?.name}", Toast.LENGTH_SHORT).show()
            loadSessions()
        }

        // Opens the export dialog only when at least one session exists, passing the current
        // selection and a handler bound to this activity.
        btnExport.setOnClickListener {
            val sessions = TrackLogger.listSessions()
            if (sessions.isEmpty()) {
                Toast.makeText(this, "No sessions to export", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            ExportDialogFragment.newInstance(
                this.selectedSession,
                LogsActivityTrackExportHandler(this)
            ).show(supportFragmentManager, "exportDialog")
        }
        btnImport = findViewById(R.id.btnImport)
        btnImport.setOnClickListener {
            ImportDialogFragment.newInstance()
                .show(supportFragmentManager, "import")
        }
        // Suggests a file name stamped with the current local time; the launcher writes the marks
        // CSV if the user confirms.
        findViewById<Button>(R.id.btnExportUserMarks).setOnClickListener {
            val ts = Instant.now().atZone(ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            exportUserMarksLauncher.launch("uwis_user_marks_$ts.csv")
        }
        findViewById<Button>(R.id.btnImportUserMarks).setOnClickListener {
            // The broad MIME list lets CSV files labelled as generic text or binary be picked.
            importUserMarksLauncher.launch(arrayOf("text/*", "text/csv", "application/octet-stream"))
        }
        findViewById<ImageButton>(R.id.btnDeviceLogMenu).setOnClickListener {
            DeviceLogRangeSheet.show(this)
        }
        // Deletes every mark one id at a time, then saves once and sends one change broadcast.
        findViewById<Button>(R.id.btnDeleteUserMarks).setOnClickListener {
            val ctx = ContextThemeWrapper(this, R.style.ThemeOverlay_UWIS_Dialog)
            val dlg = MaterialAlertDialogBuilder(ctx)
                .setTitle("Delete all user markers?")
                .setMessage("This will delete all user markers from the device.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete") { _, _ ->
                    val ids = UserMarksStore.all().map { it.id }
                    ids.forEach { UserMarksStore.delete(it) }
                    UserMarksStore.save(this)
                    notifyMarksChanged() // broadcast the marks change
                    android.widget.Toast.makeText(this, "All user markers deleted", android.widget.Toast.LENGTH_SHORT).show()
                }
                .create()
            dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            dlg.show()
        }
        // Empties ImportedTracksStore, brings an existing MainActivity to the front instead of
        // stacking a new one, asks it to redraw imports, and sends a package-scoped
        // ACTION_IMPORTS_UPDATED broadcast.
        btnClear.setOnClickListener {
            ImportedTracksStore.clear()
            val intent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("EXTRA_RENDER_IMPORTS", true)
            startActivity(intent)
            sendBroadcast(Intent(ImportDialogFragment.ACTION_IMPORTS_UPDATED).setPackage(packageName))
            Toast.makeText(this, "Imported tracks cleared", Toast.LENGTH_SHORT).show()
        }

        btnStartLogRead.setOnClickListener { startDeviceLogTransfer() }
        btnStopLogRead.setOnClickListener { stopDeviceLogTransfer() }
        btnExportLogs.setOnClickListener {
            DeviceLogExportSheet.show(
                this,
                LogsActivityDeviceLogExportHandler(this)
            )}

        btnClose.setOnClickListener { finish() }

        // Fills the spinner and selects the newest session before the first draw.
        loadSessions()
    }

    override fun onStart() {
        super.onStart()

        // Wi-Fi tracking starts only inside the permission callback, so without the needed
        // permissions no Wi-Fi receiver or network callback is registered.
        WifiHelper.ensureRuntimePermissions(this) {
            // Seed current Wi-Fi caps
            lastWifiCaps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }?.takeIf { caps ->
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
            // Observers are registered before the first render so later changes are not missed.
            startWifiObservers()
            updateWifiUiFromCurrent()
            // A debounce left from before the stop is dropped, because the fresh reads above
            // decide the state.
            if (disconnectDebouncePosted) {
                mainHandler.removeCallbacks(disconnectDebounce)
                disconnectDebouncePosted = false
            }
            // The first poll waits 120 ms so the just-registered callback can deliver caps first.
            ssidPollAttempts = 0
            mainHandler.removeCallbacks(ssidPollRunnable)
            mainHandler.postDelayed(ssidPollRunnable, 120)
            registerWifiReceiver(wifiStateReceiver)
        }

        // Dive-log receivers are registered on every start, independent of Wi-Fi permissions.
        registerLocalReceiver(diveLogEndReceiver, "UWIS_DIVELOG_ENDED")
        registerLocalReceiver(diveLogResetReceiver, "UWIS_DIVELOG_RESET")
        registerLocalReceiver(diveLogStatusReceiver, "UWIS_DIVELOG_STATUS")

        // Asks the service to report its current dive-log state; the status receiver registered
        // above receives the reply.
        ContextCompat.startForegroundService(this, Intent(this, UwisForegroundService::class.java).apply {
            action = "UWIS_QUERY_DIVELOG_STATUS"
        })
    }

    override fun onStop() {
        // On rotation the pending debounce is dropped so the recreated activity starts without it.
        if (isChangingConfigurations) {
            mainHandler.removeCallbacks(disconnectDebounce)
            disconnectDebouncePosted = false
        }
        // runCatching because unregisterReceiver throws when the receiver was never registered,
        // for example when the permission callback did not run.
        runCatching { unregisterReceiver(wifiStateReceiver) }
        stopWifiObservers()
        mainHandler.removeCallbacks(ssidPollRunnable)

        runCatching { unregisterReceiver(diveLogEndReceiver) }
        runCatching { unregisterReceiver(diveLogResetReceiver) }
        runCatching { unregisterReceiver(diveLogStatusReceiver) }
        tvLogStatus.removeCallbacks(logCounterRunnable)
        super.onStop()
    }
    /**
     * Package-scoped broadcast, so only receivers in this app see the marks change.
     */
    private fun notifyMarksChanged() {
        val intent = Intent(MarksBus.ACTION_USER_MARKS_CHANGED).apply { setPackage(packageName) }
        applicationContext.sendBroadcast(intent)
    }

    private fun loadSessions() {
        val sessions = TrackLogger.listSessions()

        // Labels the active session with " (active)" so it stands out in the spinner.
        val items = sessions.map { s -> s.name + if (TrackLogger.activeSession()?.id == s.id) " (active)" else "" }
        val adapter = ArrayAdapter(this, R.layout.simple_spinner_item_uwis, items)
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_uwis)
        spnSession.adapter = adapter
        spnSession.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Looks the session up again by position, which relies on listSessions keeping the
                // same order as the spinner items.
                selectedSession = TrackLogger.listSessions().getOrNull(position)?.id
                refreshList()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // selectedSession is set directly instead of waiting for the listener, so refreshList
        // below already shows the newest session; with no sessions it becomes null and the list
        // shows empty.
        if (sessions.isNotEmpty()) {
            spnSession.setSelection(sessions.lastIndex)
            selectedSession = sessions.last().id
        } else {
            selectedSession = null
        }
        refreshList()
    }

    // ====== DIVER ROWS ======

    data class DiverRow(val key: DiverKey, val color: Int, val count: Int)

    private fun refreshList() {
        /**
         * The snapshot maps each session to a pair whose second part maps each diver to a pair of
         * optional color and point list.
         */
        val all = TrackLogger.snapshot()
        val bySession = selectedSession?.let { all[it]?.second } ?: emptyMap()

        /**
         * Diver segments without a color get the opaque default 0xFF4AA3FF, and count is the
         * number of points.
         */
        val rows = bySession.map { (d, seg) ->
            DiverRow(d, seg.first ?: 0xFF4AA3FF.toInt(), seg.second.size)
        }.sortedWith(DiverRowIdComparator())

        /**
         * An empty session, or no selection, shows the empty text instead of the list.
         */
        if (rows.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            list.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            list.visibility = View.VISIBLE
            // A new adapter is built on each refresh, since DiverAdapter holds a fixed list.
            list.adapter = DiverAdapter(rows)
        }
    }

    /**
     * Binds one diver row: color swatch, id with alias, and a plural-aware point count.
     */
    class DiverVH(v: View) : RecyclerView.ViewHolder(v) {
        private val colorView: View = v.findViewById(R.id.colorSwatch)
        private val title: TextView = v.findViewById(R.id.txtTitle)
        private val count: TextView = v.findViewById(R.id.txtCount)
        fun bind(row: DiverRow) {
            colorView.setBackgroundColor(row.color)
            val t = itemView.context
            // A blank alias is shown as an em dash so the title format always has a value.
            val alias = if (row.key.alias.isBlank()) "—" else row.key.alias
            title.text = t.getString(R.string.diver_title_format, row.key.id, alias)
            count.text = t.resources.getQuantityString(R.plurals.points_count, row.count, row.count)
        }
    }

    /**
     * Read-only adapter over a row list fixed at construction.
     */
    class DiverAdapter(private val items: List<DiverRow>) : RecyclerView.Adapter<DiverVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiverVH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_diver_row, parent, false)
            return DiverVH(v)
        }
        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(holder: DiverVH, position: Int) = holder.bind(items[position])
    }

    // ====== EXPORTS ======

    private fun doWriteText(uri: Uri, provider: () -> String) {
        // The builder runs before the stream opens, so a builder exception leaves the file empty;
        // the text is written as UTF-8 without a byte order mark.
        val text = provider()
        contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)); it.flush() }
        Toast.makeText(this, "Exported: $uri", Toast.LENGTH_SHORT).show()
    }

    /**
     * Writes each map entry as one UTF-8 zip entry in map iteration order.
     */
    private fun doWriteZip(uri: Uri, provider: () -> Map<String, String>) {
        val files = provider()
        contentResolver.openOutputStream(uri)?.use { out ->
            ZipOutputStream(out).use { zos ->
                for ((name, contents) in files) {
                    // Runs of slashes or backslashes become one underscore so no entry creates
                    // folders: "a/b\\c" becomes "a_b_c" and "a//b" becomes "a_b".
                    val safe = name.replace(Regex("[/\\\\]+"), "_")
                    zos.putNextEntry(ZipEntry(safe))
                    val bytes = contents.toByteArray(Charsets.UTF_8)
                    zos.write(bytes, 0, bytes.size)
                    zos.closeEntry()
                }
                // finish() writes the zip's central directory before use closes the stream.
                zos.finish()
            }
        }
        Toast.makeText(this, "Exported: $uri", Toast.LENGTH_SHORT).show()
    }

    /**
     * Lowercases, turns each run of other characters into one underscore and trims edge
     * underscores: "Dive #1 (Reef)" becomes "dive_1_reef". A name of symbols only becomes empty.
     */
    private fun sanitizeFilePart(s: String): String = s.lowercase().replace(Regex("[^a-z0-9._-]+"), "_").trim('_')

    // ====== DEVICE LOG TRANSFER ======

    private fun startDeviceLogTransfer() {
        // The store is cleared first so the progress counter starts from zero for this transfer.
        tvLogStatus.text = getString(R.string.status_starting)
        DeviceLogStore.clear()
        // Capture is started before the log request is sent, both as separate foreground-service
        // intents.
        ContextCompat.startForegroundService(this, Intent(this, UwisForegroundService::class.java)
            .apply { action = "UWIS_START_LOG_CAPTURE" })
        // The requested window runs from 0 to 0xFFFFFFFF, the largest unsigned 32-bit value.
        val startUtc = 0L
        val endUtc = 0xFFFFFFFFL
        val maxPacketSize = 0

        ContextCompat.startForegroundService(this, Intent(this, UwisForegroundService::class.java).apply {
            action = "UWIS_REQ_DEVICE_LOG"
            // Target address comes from UwisForegroundService.buoyAddress for this context.
            putExtra(UwisForegroundService.EXTRA_TARGET_IP, UwisForegroundService.buoyAddress(this@LogsActivity))
            putExtra("EXTRA_DIVELOG_START_UTC", startUtc)
            putExtra("EXTRA_DIVELOG_END_UTC", endUtc)
            putExtra("EXTRA_MAX_PACKET_SIZE", maxPacketSize)
            putExtra("EXTRA_FORCE_SETUP_FIRST", true)
        })
    }

    /**
     * Shows "stopped" with the current count at once, without waiting for the service's status
     * reply.
     */
    private fun stopDeviceLogTransfer() {
        // Flip the flag so the "Idle" status can be shown as "stopped"
        userInitiatedStop = true
        tvLogStatus.removeCallbacks(logCounterRunnable)
        tvLogStatus.text = getString(R.string.status_log_transfer_stopped, DeviceLogStore.size())


        // Sent with startService, not startForegroundService as in startDeviceLogTransfer.
        startService(Intent(this, UwisForegroundService::class.java).apply {
            action = "UWIS_STOP_LOG_CAPTURE"
        })
    }

    // ====== QGIS TXT export ======

    internal fun exportQgisTxt(filter: DeviceLogExportSheet.DeviceLogExportFilter) {
        // The callback gives either a uri or an error; on success the file is offered through a
        // share chooser with read permission granted to the receiving app.
        tvLogStatus.text = getString(R.string.status_exporting_qgis)
        DeviceLogExporter.exportQgisTxt(this, filter) { uri, error ->
            if (uri != null) {
                tvLogStatus.text = getString(R.string.status_exported_uri, uri.toString())
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"; putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(send, getString(R.string.share_qgis_txt)))
            } else {
                // A missing error text is replaced by the generic unknown-error string.
                tvLogStatus.text = getString(R.string.status_export_failed, error ?: getString(R.string.error_unknown))
            }
        }
    }

    // ====== FULL NDJSON ======

    internal fun exportAllNdjson(filter: DeviceLogExportSheet.DeviceLogExportFilter) {
        // Same flow as exportQgisTxt, but shares the file as application/json.
        tvLogStatus.text = getString(R.string.status_exporting_all)
        DeviceLogExporter.exportAllNdjson(this, filter) { uri, error ->
            if (uri != null) {
                tvLogStatus.text = getString(R.string.status_exported_uri, uri.toString())
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"; putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(send, getString(R.string.share_ndjson)))
            } else {
                tvLogStatus.text = getString(R.string.status_export_failed, error ?: getString(R.string.error_unknown))
            }
        }
    }

    // ====== Wi-Fi helpers ======

    private fun startWifiObservers() {
        // Only one callback is registered at a time; stopWifiObservers resets wifiCb so the next
        // onStart can register again.
        if (wifiCb != null) return

        wifiCb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A newly available network becomes the tracked one and cancels any pending
                // disconnect fallback.
                this@LogsActivity.currentWifiNetwork = network
                if (disconnectDebouncePosted) {
                    mainHandler.removeCallbacks(disconnectDebounce)
                    disconnectDebouncePosted = false
                }
                // Non-Wi-Fi caps clear the cache and fall back to WifiManager; missing caps go
                // through updateWifiUiFromCurrent.
                val caps = cm.getNetworkCapabilities(network)
                if (caps != null) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        this@LogsActivity.lastWifiCaps = caps
                        updateWifiUiFromCaps(caps)
                    } else {
                        this@LogsActivity.lastWifiCaps = null
                        updateWifiUiFromWifiManager()
                    }
                } else {
                    updateWifiUiFromCurrent()
                }
                // The poll restarts 120 ms later to catch an SSID that shows up after the network
                // is available.
                ssidPollAttempts = 0
                mainHandler.removeCallbacks(ssidPollRunnable)
                mainHandler.postDelayed(ssidPollRunnable, 120)
            }

            override fun onLost(network: Network) {
                // Losing a network other than the tracked one is ignored.
                if (this@LogsActivity.currentWifiNetwork == network) {
                    this@LogsActivity.currentWifiNetwork = null
                    this@LogsActivity.lastWifiCaps = null
                    if (!disconnectDebouncePosted) {
                        disconnectDebouncePosted = true
                        // The fallback runs 800 ms later unless a reconnect cancels it, which
                        // avoids flashing unknown on short drops.
                        mainHandler.postDelayed(disconnectDebounce, 800)
                    }
                }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Any network with Wi-Fi transport becomes the tracked one and refreshes the UI.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    this@LogsActivity.currentWifiNetwork = network
                    this@LogsActivity.lastWifiCaps = caps
                    if (disconnectDebouncePosted) {
                        mainHandler.removeCallbacks(disconnectDebounce)
                        disconnectDebouncePosted = false
                    }
                    updateWifiUiFromCaps(caps)
                    ssidPollAttempts = 0
                    mainHandler.removeCallbacks(ssidPollRunnable)
                    mainHandler.post(ssidPollRunnable)
                } else if (this@LogsActivity.currentWifiNetwork == network) {
                    this@LogsActivity.lastWifiCaps = null
                    if (!disconnectDebouncePosted) {
                        disconnectDebouncePosted = true
                        mainHandler.postDelayed(disconnectDebounce, 500)
                    }
                    ssidPollAttempts = 0
                    mainHandler.removeCallbacks(ssidPollRunnable)
                    mainHandler.post(ssidPollRunnable)
                }
            }
        }

        // The request drops the INTERNET capability so Wi-Fi networks without internet access also
        // match.
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            wifiCb!!,
            mainHandler // callbacks on the main thread, with the debounce and poll runnables
        )
    }

    /**
     * runCatching guards unregistering a callback the system no longer holds; wifiCb is reset
     * either way.
     */
    private fun stopWifiObservers() {
        wifiCb?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        wifiCb = null
    }

    /**
     * Renders when WifiManager reports a known SSID, otherwise restarts the poll from attempt
     * zero.
     */
    private fun updateWifiUiFromWifiManager() {
        val info = wm.connectionInfo
        if (info != null && !isUnknownSsid(info.ssid)) { renderWifi(info); return }
        ssidPollAttempts = 0
        mainHandler.removeCallbacks(ssidPollRunnable)
        mainHandler.post(ssidPollRunnable)
    }

    private fun updateWifiUiFromCurrent() {
        // Cached Wi-Fi caps first, then the active network only if it is Wi-Fi, else the
        // WifiManager path.
        val caps = lastWifiCaps ?: cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?.takeIf { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
        if (caps != null) updateWifiUiFromCaps(caps) else updateWifiUiFromWifiManager()
    }

    /**
     * Renders from the caps' WifiInfo when it carries a known SSID, otherwise restarts the poll.
     */
    private fun updateWifiUiFromCaps(caps: NetworkCapabilities) {
        val info = caps.transportInfo as? WifiInfo
        if (info != null && !isUnknownSsid(info.ssid)) { renderWifi(info); return }
        ssidPollAttempts = 0
        mainHandler.removeCallbacks(ssidPollRunnable)
        mainHandler.post(ssidPollRunnable)
    }

    /**
     * Retries until a known SSID is read: attempts 1 to 15 wait 80 ms, 16 to 30 wait 200 ms, and
     * 31 to 50 wait 400 ms, about 12.2 s in all. The 51st failure stops polling and calls
     * showStaleOrUnknown.
     */
    private val ssidPollRunnable = object : Runnable {
        override fun run() {
            val info = readWifiInfo()
            if (info != null && !isUnknownSsid(info.ssid)) { renderWifi(info); return }
            ssidPollAttempts++
            if (ssidPollAttempts <= 50) {
                val delay = when {
                    ssidPollAttempts <= 15 -> 80L
                    ssidPollAttempts <= 30 -> 200L
                    else -> 400L
                }
                mainHandler.postDelayed(this, delay)
            } else {
                showStaleOrUnknown()
            }
        }
    }

    private fun renderWifi(info: WifiInfo) {
        // Delegates drawing to LogsActivityRenderWifiClosure, run on the main thread through
        // postUi.
        postUi(LogsActivityRenderWifiClosure(info, this))
    }

    /**
     * System Wi-Fi broadcasts plus any extra actions; the supplicant action is added only on API
     * 30 and below, and on API 33+ the receiver is not exported, which still admits these system
     * broadcasts.
     */
    private fun registerWifiReceiver(receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter().apply {
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            if (Build.VERSION.SDK_INT <= 30) addAction("android.net.wifi.supplicant.STATE_CHANGE")
            actions.forEach { addAction(it) }
        }
        if (Build.VERSION.SDK_INT >= 33) ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }
    /**
     * Registers for exactly the given actions; on API 33+ it is not exported, so only broadcasts
     * from inside the app reach it.
     */
    private fun registerLocalReceiver(receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
    }
    /**
     * True only on API 30 and below for the supplicant state action, matching the filter in
     * registerWifiReceiver.
     */
    private fun isSupplicantAction(action: String?): Boolean =
        Build.VERSION.SDK_INT <= 30 && action == "android.net.wifi.supplicant.STATE_CHANGE"

    /**
     * Picks the first usable source: ViewModel snapshot up to 8 s old, then lastGood values up to
     * 8 s old, then the snapshot at any age within 1.5 s of onCreate, else the unknown strings.
     */
    internal fun showStaleOrUnknown() {
        val now = SystemClock.elapsedRealtime()

        // Prefer ViewModel snapshot first
        vm.lastWifiUi?.let { snap ->
            if (now - snap.savedAtElapsed <= WIFI_UI_STALE_MS) {
                txtWifiSsid.text = getString(R.string.wifi_ssid_format, snap.ssid)
                txtWifiSignal.text = getString(R.string.wifi_signal_format, snap.level, snap.rssi)
                return
            }
        }

        // Then local last good
        if (lastGoodSsid != null && now - lastGoodAtElapsed <= WIFI_UI_STALE_MS) {
            // Missing RSSI or level is shown as 0.
            val rssi = lastGoodRssi ?: 0
            val lvl = lastGoodLevel ?: 0
            txtWifiSsid.text = getString(R.string.wifi_ssid_format, lastGoodSsid!!)
            txtWifiSignal.text = getString(R.string.wifi_signal_format, lvl, rssi)
            return
        }

        // Rotation grace
        if (now - createdAtElapsed <= ROTATION_GRACE_MS && vm.lastWifiUi != null) {
            val s = vm.lastWifiUi!!
            txtWifiSsid.text = getString(R.string.wifi_ssid_format, s.ssid)
            txtWifiSignal.text = getString(R.string.wifi_signal_format, s.level, s.rssi)
            return
        }

        // Final fallback
        txtWifiSsid.setText(R.string.wifi_ssid_unknown)
        txtWifiSignal.setText(R.string.wifi_signal_unknown)
    }

}
