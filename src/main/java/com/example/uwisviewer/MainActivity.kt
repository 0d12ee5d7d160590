/*
 * Runs the map screen: it builds the map once MapLibre delivers it, applies live buoy, diver and
 * mark positions from PacketRouter callbacks, shows queued alarms in a banner, and starts setup
 * syncs through UwisForegroundService. onCreate registers broadcast receivers and the router,
 * alarm and auto-setup listeners, and onDestroy undoes them; MapView gets every lifecycle call
 * forwarded. The style starts as a plain offline background; MainActivityInitMapClosure then
 * creates the MapController and the first MapBasemapManager, and
 * MainActivityBasemapNetworkCallback rebuilds the basemaps when a network first appears. Fields
 * such as controller, basemapManager and pendingStaticMarks are shared with those helper classes,
 * so most code checks that they are set before using them.
 */
package com.example.uwisviewer

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.commitNow
import androidx.preference.PreferenceManager
import com.example.uwisviewer.license.LicenseManager
import com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_OPACITY_CHANGED
import com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_REMOVED
import com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_TOGGLED
import com.example.uwisviewer.maps.CustomMap
import com.example.uwisviewer.maps.CustomMapsStore
import com.example.uwisviewer.maps.CustomTileRegistry
import com.example.uwisviewer.maps.EXTRA_CUSTOM_MAP_ID
import com.example.uwisviewer.maps.EXTRA_CUSTOM_MAP_OPACITY
import com.example.uwisviewer.maps.Layers
import com.example.uwisviewer.maps.MapBasemapManager
import com.example.uwisviewer.marks.MarksBus
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarkDialogFragment
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.net.WifiHelper
import com.example.uwisviewer.track.ImportDialogFragment
import com.example.uwisviewer.track.LogsActivity
import com.example.uwisviewer.ui.AlertTheme
import com.example.uwisviewer.ui.LicenseFragment
import com.example.uwisviewer.ui.MapController
import com.example.uwisviewer.ui.SendAlarmDialogFragment
import com.example.uwisviewer.ui.SyncDialogFragment
import com.example.uwisviewer.ui.settings.SettingsActivity
import com.example.uwisviewer.wire.AlarmCenter
import com.example.uwisviewer.wire.AlarmEvent
import com.example.uwisviewer.wire.AlarmListener
import com.example.uwisviewer.wire.AutoSetupTrigger
import com.example.uwisviewer.wire.DiverSetupCodec
import com.example.uwisviewer.wire.MarkDirectory
import com.example.uwisviewer.wire.PacketRouter
import com.example.uwisviewer.wire.PacketRouterHelpers
import com.example.uwisviewer.wire.SetupStore
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory.backgroundColor
import org.maplibre.android.style.layers.PropertyFactory.visibility
import org.maplibre.android.style.layers.RasterLayer
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Broadcast action that carries a basemap mode in EXTRA_BASEMAP_MODE; the receiver stores it in
 * lastPreviewMode and applies it without writing preferences.
 */
const val ACTION_PREVIEW_BASEMAP = "com.example.uwisviewer.maps.ACTION_PREVIEW_BASEMAP"
/**
 * When true, dumpBasemapState logs every style layer; when false it returns at once.
 */
private const val DEBUG_LAYERS = true
const val EXTRA_BASEMAP_MODE = "com.example.uwisviewer.maps.EXTRA_BASEMAP_MODE"
/**
 * Preference key for "osm", "satellite" or "offline"; baseFor turns any other value, including
 * null, into OSM.
 */
const val PREF_BASEMAP_MODE = "pref_map_basemap_mode"
/**
 * Silence window: if no live packet arrives within 5000 ms of the previous one, noData changes the
 * status line.
 */
private const val NO_DATA_MS = 5000L

/**
 * Called for a newly enabled map, for an opacity change and on each onStyleReady, so the same map
 * can reach registerAndShow more than once.
 */
private fun MapBasemapManager.addOrUpdate(m: CustomMap) {
    // Registers the map and shows it
    this.registerAndShow(m)
}

/**
 * Serves as the listener for the marks dialog, the packet router, alarms and the send-alarm
 * dialog, and as a SetupStarter.
 */
class MainActivity : AppCompatActivity(), UserMarkDialogFragment.Listener, PacketRouter.Listener, AlarmListener,
    SendAlarmDialogFragment.Callbacks, SetupStarter {

    /**
     * seq comes from alarmSeq, so alarms of equal priority keep their arrival order in alarmQueue.
     */
    data class QueuedAlarm(val event: AlarmEvent, val seq: Long)

    internal lateinit var status: TextView
    internal lateinit var mapView: MapView
    /**
     * Null until getMapAsync delivers the map; the buttons use ?., so taps before then do nothing.
     */
    internal var mapObj: MapLibreMap? = null
    /**
     * Set by MainActivityInitMapClosure once the first style loads; until then live updates, marks
     * and alarm highlights skip the map.
     */
    internal var controller: MapController? = null
    /**
     * Assigned by MainActivityInitMapClosure and replaced by the network callback, so code outside
     * those two checks isInitialized first.
     */
    internal lateinit var basemapManager: MapBasemapManager
    /**
     * The mode from the last ACTION_PREVIEW_BASEMAP; it overrides the stored preference in
     * applyPreviewModeIfPossible and when the layers button opens settings.
     */
    internal var lastPreviewMode: String? = null
    /**
     * Read once when the first style loads, then cleared after the camera moves there; it takes
     * precedence over the last known location.
     */
    internal var pendingCenterLatLng: LatLng? = null
    /**
     * Holds static marks that arrived before the controller existed; the init closure pushes them
     * and sets this back to null.
     */
    internal var pendingStaticMarks: List<MarkDirectory.StaticMark>? = null
    /**
     * Gates both the user dot and startLocationUpdates in the init closure.
     */
    internal var showUserLocation = true
    /**
     * Set by the network callback, so only the first available network rebuilds the basemaps and
     * later ones are ignored.
     */
    internal var basemapUpgradedAfterOfflineStart = false
    /**
     * True once the camera was centred on the user, either when the style loaded or at the first
     * location fix, so later fixes don't move the camera.
     */
    internal var didCenterToUserAtStart = false
    /**
     * Created on first use and bound to the main looper; noData, nextAlarm and the live updates
     * all run on the UI thread through it.
     */
    internal val mainHandler: Handler by lazy(MainActivityMainHandlerClosure)
    /** Waits for the next tap on the map (a dialog's pick on map); that tap goes to it alone. */
    internal var mapPick: ((LatLng) -> Unit)? = null

    /**
     * Kept so that onDestroy can unregister it; stays null if the map never arrived.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Non-null once updates have been requested; startLocationUpdates uses it to avoid registering
     * twice, and onDestroy uses it to remove the updates.
     */
    private var locationListener: LocationListener? = null
    /**
     * Toggled by btnToggleUi, which sets the visibility of all three control groups from it.
     */
    private var controlsHidden = false

    // Live view: packets reach the map unless paused; without them the status line says so
    internal var paused = false
    /**
     * Every live packet reschedules this in onLive, so it fires only after NO_DATA_MS without one.
     */
    private val noData = Runnable { status.setText(R.string.status_no_data) }
    /**
     * runOnUiThread makes startSetupSyncFlow run on the UI thread, whatever thread the trigger
     * calls from.
     */
    private val autoSetupTrigger = AutoSetupTrigger { runOnUiThread { startSetupSyncFlow() } }
    /**
     * Once true, no further sync starts for this activity instance; compareAndSet lets at most one
     * of several concurrent triggers through.
     */
    private val setupSyncStarted = AtomicBoolean(false)
    // The service's answer to UWIS_QUERY_AUTH and every auth reply after it
    @Volatile internal var authenticated = false

    // Alarms wait by priority, then arrival; the head shows in the banner
    private val alarmQueue = PriorityQueue(Comparator(MainActivityAlarmQueueClosure))
    /**
     * Grows by one on each onAlarm, which gives every queued alarm a distinct tie-breaker.
     */
    private var alarmSeq = 0L
    /**
     * Drops the current head when its display time ends, then shows the new head, or hides the
     * banner if the queue is empty.
     */
    private val nextAlarm = Runnable { alarmQueue.poll(); showAlarmHead() }

    // Broadcasts from the other screens, heard while the activity lives
    private val receivers: List<Pair<BroadcastReceiver, IntentFilter>> = listOf(
        receiver(ACTION_PREVIEW_BASEMAP) { i ->
            lastPreviewMode = i.getStringExtra(EXTRA_BASEMAP_MODE)
            // Does nothing until basemapManager exists; onStyleReady applies the stored mode
            // later.
            applyPreviewModeIfPossible()
        },
        receiver(ACTION_CUSTOM_MAP_TOGGLED, ACTION_CUSTOM_MAP_OPACITY_CHANGED) { i -> onCustomMapChanged(i) },
        receiver(ACTION_CUSTOM_MAP_REMOVED) { i -> onCustomMapRemoved(i) },
        receiver(ImportDialogFragment.ACTION_IMPORTS_UPDATED) { controller?.renderImportedTracks() },
        receiver(MarksBus.ACTION_USER_MARKS_CHANGED) {
            // Reloads from storage before rendering, so the map shows what the other screen saved.
            UserMarksStore.load(this)
            controller?.renderUserMarks()
        },
        receiver("UWIS_AUTH") { i -> authenticated = i.getBooleanExtra("auth_success", false) },
        MainActivityBuoyVisibleReceiver(this) to IntentFilter("UWIS_BUOY_VISIBLE")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        mapView = findViewById(R.id.mapView)
        mapView.onCreate(savedInstanceState)
        updateLicenseGate()
        wireControls()
        // RECEIVER_NOT_EXPORTED limits these receivers to this app's own broadcasts. They are
        // registered before the map exists, so their handlers must cope with controller and
        // basemapManager not being set yet.
        receivers.forEach { (r, f) -> ContextCompat.registerReceiver(this, r, f, ContextCompat.RECEIVER_NOT_EXPORTED) }
        PacketRouter.addListener(this)
        AlarmCenter.addListener(this)
        AlarmCenter.start()
        // Paired with autoSetupTrigger.stop in onDestroy.
        autoSetupTrigger.start()

        mapView.getMapAsync { map ->
            mapObj = map
            // Returns true only when a pending mapPick used the tap, which clears it first so it
            // fires once; otherwise false leaves the click to other listeners.
            map.addOnMapClickListener { p -> mapPick?.also { mapPick = null; it(p) } != null }
            // Offline fallback first (a plain background); the basemaps come when a network is there
            val fallback = Style.Builder().withLayer(
                BackgroundLayer(Layers.OFFLINE_BG_LYR).withProperties(backgroundColor(ContextCompat.getColor(this, R.color.uwis_surface)))
            )
            // The init closure runs once this fallback style has loaded; it creates the controller
            // and the first basemap manager.
            map.setStyle(fallback, Style.OnStyleLoaded(MainActivityInitMapClosure(this, map)))
            // Registered inside the map callback because the callback needs the map; onAvailable
            // can fire right away if a default network already exists.
            networkCallback = MainActivityBasemapNetworkCallback(this, map).also {
                getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(it)
            }
        }
        // The buoy link starts and tells whether it is authenticated
        ContextCompat.startForegroundService(this, Intent(this, UwisForegroundService::class.java).setAction("UWIS_QUERY_AUTH"))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets another screen ask this instance to redraw imported tracks; the request is ignored
        // if the controller isn't built yet.
        if (intent.getBooleanExtra("EXTRA_RENDER_IMPORTS", false)) controller?.renderImportedTracks()
    }

    /**
     * MapView needs each of these calls forwarded: start and resume go after super, pause and stop
     * go before it.
     */
    override fun onStart() { super.onStart(); mapView.onStart() }
    override fun onResume() { super.onResume(); mapView.onResume() }
    override fun onPause() { mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }

    /**
     * MapView writes its state into the bundle that later comes back to mapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // runCatching absorbs the exception unregisterReceiver throws for a receiver that isn't
        // registered.
        receivers.forEach { (r, _) -> runCatching { unregisterReceiver(r) } }
        PacketRouter.removeListener(this)
        AlarmCenter.removeListener(this)
        autoSetupTrigger.stop()
        // Cancels the pending noData and nextAlarm runnables so they don't touch views after
        // destroy.
        mainHandler.removeCallbacks(noData)
        mainHandler.removeCallbacks(nextAlarm)
        networkCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
        // Stops the location updates, which were registered on the main looper.
        locationListener?.let { getSystemService(LocationManager::class.java).removeUpdates(it) }
        mapView.onDestroy()
        super.onDestroy()
    }

    // The licence gate may change after a dialog or another screen: check when the window comes back
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) updateLicenseGate()
    }

    /** Shows LicenseFragment over the map while no licence is valid (not on the back stack: its close ends the app). */
    private fun updateLicenseGate() {
        val fm = supportFragmentManager
        // Fragment transactions throw once state is saved, so the gate is left as it is until the
        // window next gains focus.
        if (fm.isStateSaved) return
        val valid = LicenseManager.isValid(this)
        val gate = fm.findFragmentById(R.id.license_container)
        // commitNow applies at once, so the next call finds the gate through findFragmentById and
        // doesn't add it twice.
        if (!valid && gate == null) fm.commitNow { replace(R.id.license_container, LicenseFragment(), "license") }
        if (valid && gate != null) fm.commitNow { remove(gate) }
        // The container's visibility follows the licence check even when no transaction ran.
        findViewById<View>(R.id.license_container).visibility = if (valid) View.GONE else View.VISIBLE
    }

    private fun wireControls() {
        onClick(R.id.btnSync) { SyncDialogFragment().show(supportFragmentManager, "sync") }
        onClick(R.id.btnLogs) { startActivity(Intent(this, LogsActivity::class.java)) }
        onClick(R.id.btnSettings) { startActivity(Intent(this, SettingsActivity::class.java)) }
        // The setup sync starts after the Wi-Fi is joined; startSetupSyncFlow still runs only once
        // per activity.
        onClick(R.id.btnWifi) { WifiHelper.connectOnce(this, onConnected = { startSetupSyncFlow() }) }
        onClick(R.id.btnMessage) { SendAlarmDialogFragment.newInstance().show(supportFragmentManager, SendAlarmDialogFragment.TAG) }
        // paused only stops map updates in onLive; the status line and the pulse keep going.
        onClick(R.id.btnTogglePause) {
            paused = !paused
            findViewById<Button>(R.id.btnTogglePause).text = if (paused) "Resume" else "Pause"
        }
        onClick(R.id.btnZoomIn) { mapObj?.animateCamera(CameraUpdateFactory.zoomIn()) }
        onClick(R.id.btnZoomOut) { mapObj?.animateCamera(CameraUpdateFactory.zoomOut()) }
        onClick(R.id.btnCenterToData) { controller?.centerToData() }
        onClick(R.id.btnClearTracks) { controller?.clearTracks() }
        onClick(R.id.btnToggleUi) {
            controlsHidden = !controlsHidden
            for (id in listOf(R.id.leftControls, R.id.rightControls, R.id.bottomControlsGroup)) {
                findViewById<View>(id).visibility = if (controlsHidden) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Binds a click action to a view by id; the view must exist in activity_main.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    /**
     * Handles both toggle and opacity broadcasts, reading the map's current state from
     * CustomMapsStore rather than from the intent.
     */
    private fun onCustomMapChanged(intent: Intent) {
        val id = intent.getStringExtra(EXTRA_CUSTOM_MAP_ID) ?: return
        if (!::basemapManager.isInitialized) return // shown from the store once the style is ready
        val maps = CustomMapsStore.load(this)
        if (intent.action == ACTION_CUSTOM_MAP_TOGGLED) {
            // An unknown id does nothing.
            val m = maps.firstOrNull(CustomMapIdMatcher(id)) ?: return
            // The toggle follows the stored enabled flag: enabled maps are registered and shown,
            // disabled ones are force-hidden.
            if (m.enabled) basemapManager.addOrUpdate(m) else basemapManager.forceHide(id)
        } else {
            val m = maps.firstOrNull(CustomMapIdMatcher(id)) ?: return
            // An opacity change for a disabled map is ignored, so the map doesn't reappear.
            if (!m.enabled) return
            basemapManager.addOrUpdate(m)
            // Opacity defaults to 1f when the extra is missing.
            basemapManager.setOpacity(id, intent.getFloatExtra(EXTRA_CUSTOM_MAP_OPACITY, 1f))
        }
    }

    private fun onCustomMapRemoved(intent: Intent) {
        val id = intent.getStringExtra(EXTRA_CUSTOM_MAP_ID) ?: return
        // The map's layers are removed only if basemapManager exists; the tile registry is handled
        // either way.
        if (::basemapManager.isInitialized) basemapManager.remove(id)
        // Gone from the store: its tiles are no longer served
        if (CustomMapsStore.load(this).none(CustomMapIdMatcher(id))) CustomTileRegistry.remove(id)
    }

    // ---- live view (PacketRouter calls these on its receive thread) ----

    override fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) = onLive {
        // A fix that fails isReasonableFix still counts as live data for the status and pulse, but
        // the diver isn't moved.
        if (PacketRouterHelpers.isReasonableFix(lon, lat)) it.updateDiver(diverId, lon, lat, depthMeters)
    }

    override fun onBuoyInfo(buoyIndex: Int, lon: Double, lat: Double) = onLive { it.updateBuoy(buoyIndex, lon, lat) }

    override fun onDynamicMarkPosition(markId: Int, lon: Double, lat: Double) = onLive { it.updateDynamicMark(markId, lon, lat) }

    // A completed setup brings the static marks; they wait in pendingStaticMarks until the map is ready
    override fun onSetupEnd(itemCount: Int) {
        // Posted to the main thread; if the controller doesn't exist yet the marks wait in
        // pendingStaticMarks, and a later onSetupEnd overwrites them.
        mainHandler.post {
            val marks = MarkDirectory.staticMarks()
            controller?.setStaticMarks(marks) ?: run { pendingStaticMarks = marks }
        }
    }

    // On the main thread: the link is up, the dot blinks, the map follows unless paused
    private fun onLive(apply: (MapController) -> Unit) {
        mainHandler.post {
            status.setText(R.string.status_buoy_connected)
            // Removing and then reposting means noData fires 5000 ms after the latest packet:
            // packets at 0 and 3000 ms show the no-data text at 8000 ms.
            mainHandler.removeCallbacks(noData)
            mainHandler.postDelayed(noData, NO_DATA_MS)
            controller?.pulse()
            // While paused, apply is skipped and that update is lost, not queued; after resuming
            // the map waits for the next packet.
            if (!paused) controller?.let(apply)
        }
    }

    // ---- alarms ----

    override fun onAlarm(event: AlarmEvent) {
        // Compares the head before and after adding: the banner is redrawn and its timer restarted
        // only when the new alarm becomes the head. For example, a priority 1 event replaces a
        // priority 2 head, while another priority 2 event queues behind it by seq.
        val head = alarmQueue.peek()
        alarmQueue.add(QueuedAlarm(event, alarmSeq++))
        if (alarmQueue.peek() !== head) showAlarmHead()
    }

    // The head shows for its time (a more urgent alarm takes the banner at once), then the next
    private fun showAlarmHead() {
        // Cancels any pending advance first, so each head gets the full DURATION_MS from the
        // moment it is shown.
        mainHandler.removeCallbacks(nextAlarm)
        val head = alarmQueue.peek()
        val banner = findViewById<TextView>(R.id.alarmBanner)
        // With an empty queue the banner hides and setAlertDiver receives null.
        banner.visibility = if (head == null) View.GONE else View.VISIBLE
        controller?.setAlertDiver(head?.event?.senderDiverId)
        if (head == null) return
        val bg = AlertTheme.colorForPriority(head.event.priority)
        banner.text = "${head.event.title}\n${head.event.body}"
        banner.setBackgroundColor(bg)
        // White text on a dark background, black otherwise.
        banner.setTextColor(if (AlertTheme.isDark(bg)) Color.WHITE else Color.BLACK)
        mainHandler.postDelayed(nextAlarm, AlertTheme.DURATION_MS)
    }

    // ---- send alarm (the dialog's host) ----

    override val activeAlarms: List<SendAlarmDialogFragment.AlarmUi>
        get() = SetupStore.loadAlarmPayloads(this).map { PacketRouter.decodeAlarmSetup(it.second) }.map {
            // Rebuilt from the stored payloads on each read; a null or empty alias falls back to
            // "#" plus the id, e.g. "#7".
            SendAlarmDialogFragment.AlarmUi(it.alarmId, it.alias.orEmpty().ifEmpty { "#${it.alarmId}" }, it.description)
        }

    override val activeDivers: List<SendAlarmDialogFragment.DiverUi>
        get() = SetupStore.loadDiverPayloads(this).map { (id, p) ->
            val alias = DiverSetupCodec.readAlias(p)
            // Uses the alias format when readAlias returns an alias, otherwise the id-only format.
            SendAlarmDialogFragment.DiverUi(id,
                if (alias != null) getString(R.string.diver_title_format, id, alias) else getString(R.string.diver_title_no_alias_format, id))
        }

    override fun sendRequestAlarm(alarmId: Int, recipients: List<Int>, allDivers: Boolean): Result<Unit> {
        // Without a confirmed auth nothing is sent, and the dialog gets a failure with the message
        // AUTH_REQUIRED.
        if (!authenticated) return Result.failure(Exception("AUTH_REQUIRED"))
        // The request goes out as a foreground-service intent; Result.success only means it was
        // handed to the service.
        ContextCompat.startForegroundService(this, Intent(this, UwisForegroundService::class.java)
            .setAction(UwisForegroundService.ACTION_REQUEST_ALARM)
            .putExtra(UwisForegroundService.EXTRA_ALARM_ID, alarmId)
            .putExtra(UwisForegroundService.EXTRA_ALARM_RECIPIENTS, recipients.toIntArray())
            .putExtra(UwisForegroundService.EXTRA_ALARM_ALL, allDivers))
        return Result.success(Unit)
    }

    // ---- setup sync ----

    /** Requests the setups from targetIp now; the automatic sync then does not start. */
    override fun startSetupNow(targetIp: String) {
        // Marks the sync as started and the auto trigger as fired first, so a later
        // startSetupSyncFlow returns without sending a second request.
        setupSyncStarted.set(true)
        autoSetupTrigger.markFired()
        UwisForegroundService.requestSetup(this, targetIp)
        MainActivityStartSetupNowStartedClosure() // the request went with the service's start: nothing more
    }

    /** One setup sync per screen: the first fix, the buoy coming into view or the joined Wi-Fi starts it. */
    fun startSetupSyncFlow() {
        // markFired runs even when the sync has already started, before the compareAndSet.
        autoSetupTrigger.markFired()
        // Only the first caller gets past this; every later one returns here.
        if (!setupSyncStarted.compareAndSet(false, true)) return
        val targetIp = UwisForegroundService.buoyAddress(this)
        Log.i("UWIS/MAIN", "Setup sync with $targetIp")
        // The service runs since onCreate and does not send the setup request (0x20) by itself
        MainActivityStartSetupSyncFlowStartedClosure(serviceSendsSetupRequest = false, this, targetIp)()
    }

    // ---- user marks (the dialog's answers go to the controller's handlers) ----

    override fun onSave(mark: UserMark) {
        controller?.onUserMarkSave?.invoke(mark)
    }

    override fun onDelete(id: Int) {
        controller?.onUserMarkDelete?.invoke(id)
    }

    // ---- basemaps ----

    internal fun applyBasemapFromPrefs() {
        // The migration runs even before basemapManager exists, so the mode is under the new key
        // by the time a manager is built.
        migrateBasemapPrefIfNeeded()
        if (::basemapManager.isInitialized) basemapManager.setBase(resolveInitialBaseFromPrefs())
    }

    /**
     * A missing preference defaults to "osm".
     */
    internal fun resolveInitialBaseFromPrefs(): MapBasemapManager.Base =
        baseFor(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_BASEMAP_MODE, "osm"))

    /**
     * Unknown or null modes fall back to OSM; for example "terrain" gives OSM.
     */
    private fun baseFor(mode: String?) = when (mode) {
        "satellite" -> MapBasemapManager.Base.SATELLITE
        "offline" -> MapBasemapManager.Base.OFFLINE
        else -> MapBasemapManager.Base.OSM
    }

    /** Older versions kept pref_base_map (OSM/SATELLITE/NONE): write the mode under the new key. */
    internal fun migrateBasemapPrefIfNeeded() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Already migrated when the new key holds a valid mode; any other value, including null or
        // an unknown string, is rewritten.
        if (prefs.getString(PREF_BASEMAP_MODE, null) in listOf("osm", "satellite", "offline")) return
        // Old value SATELLITE becomes satellite, OSM or NONE becomes osm; without an old value the
        // satellite-default flag decides. Only the old key is removed afterwards, and the flag is
        // kept.
        val mode = when (prefs.getString("pref_base_map", null)) {
            "SATELLITE" -> "satellite"
            "OSM", "NONE" -> "osm"
            else -> if (prefs.getBoolean("pref_map_satellite_default", false)) "satellite" else "osm"
        }
        prefs.edit().putString(PREF_BASEMAP_MODE, mode).remove("pref_base_map").apply()
    }

    /**
     * Hides the offline layers instead of removing them, so they stay in the style; getLayer with
     * ?. skips any layer the style lacks.
     */
    internal fun hideFallback(style: Style) {
        for (id in listOf(Layers.OFFLINE_BG_LYR, Layers.OFFLINE_COAST_LYR, Layers.OFFLINE_ADMIN_LYR)) {
            style.getLayer(id)?.setProperties(visibility(Property.NONE))
        }
    }

    /**
     * Each line shows the layer index padded to three digits (index 4 prints as 004) and its
     * visibility, plus opacity for raster layers only.
     */
    internal fun dumpBasemapState(style: Style, tag: String) {
        if (!DEBUG_LAYERS) return
        style.layers.forEachIndexed { i, l ->
            val opacity = (l as? RasterLayer)?.rasterOpacity?.value?.let { " opacity=$it" } ?: ""
            Log.d(tag, "%03d %s vis=%s%s".format(i, l.id, l.visibility.value, opacity))
        }
    }

    /** The style is ready: enabled custom maps come back, the stack is ordered, a preview is re-applied. */
    internal fun onStyleReady(style: Style) {
        // Only enabled stored maps are re-added, and every onStyleReady call adds them again.
        CustomMapsStore.load(this).filter { it.enabled }.forEach { basemapManager.addOrUpdate(it) }
        controller?.normalizeMapStack(style)
        // The preview is applied last, so it overrides the base set from preferences.
        applyPreviewModeIfPossible()
    }

    /** Shows the previewed basemap without saving it. */
    internal fun applyPreviewModeIfPossible() {
        val mode = lastPreviewMode ?: return
        if (::basemapManager.isInitialized) basemapManager.setBase(baseFor(mode))
    }

    // ---- user location ----

    @SuppressLint("MissingPermission")
    internal fun bestLastKnownLocation(): Location? {
        // Checks every enabled provider and keeps the newest fix by time; returns null without
        // permission or when no provider has a fix.
        if (!hasFineLocationPermission()) return null
        val lm = getSystemService(LocationManager::class.java)
        return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    internal fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    internal fun startLocationUpdates() {
        // Returns if updates are already running or the permission is missing, so repeated calls
        // register only once.
        if (locationListener != null || !hasFineLocationPermission()) return
        val lm = getSystemService(LocationManager::class.java)
        val listener = LocationListener { loc ->
            controller?.updateUserLocation(loc.longitude, loc.latitude)
            // The first fix centres the map when the start had none
            if (!didCenterToUserAtStart) {
                didCenterToUserAtStart = true
                mapObj?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(loc.latitude, loc.longitude)))
            }
        }
        // One listener on each enabled provider, at most every 2000 ms or 1 m, delivered on the
        // main looper; providers enabled later aren't added.
        lm.getProviders(true).forEach { lm.requestLocationUpdates(it, 2000L, 1f, listener, Looper.getMainLooper()) }
        locationListener = listener
    }

    internal fun hideMapSplash() {
        findViewById<View>(R.id.mapSplash).visibility = View.GONE
    }

    /**
     * Builds a receiver paired with a filter for all the given actions; null intents are dropped.
     */
    private fun receiver(vararg actions: String, onReceive: (Intent) -> Unit) = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let(onReceive)
        }
    } to IntentFilter().apply { actions.forEach { addAction(it) } }
}
