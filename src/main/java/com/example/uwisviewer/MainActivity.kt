package com.example.uwisviewer

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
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
import com.example.uwisviewer.ui.LicenseFragment
import com.example.uwisviewer.ui.MapController
import com.example.uwisviewer.ui.SyncDialogFragment
import com.example.uwisviewer.ui.settings.SettingsActivity
import com.example.uwisviewer.wire.AlarmEvent
import com.example.uwisviewer.wire.MarkDirectory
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

const val ACTION_PREVIEW_BASEMAP = "com.example.uwisviewer.maps.ACTION_PREVIEW_BASEMAP"
private const val DEBUG_LAYERS = true
private const val EXTRA_BASEMAP_MODE = "com.example.uwisviewer.maps.EXTRA_BASEMAP_MODE"
private const val PREF_BASEMAP_MODE = "pref_map_basemap_mode"

private fun MapBasemapManager.addOrUpdate(m: CustomMap) {
    // Registers the map and shows it
    this.registerAndShow(m)
}

class MainActivity : AppCompatActivity(), UserMarkDialogFragment.Listener {

    data class QueuedAlarm(val event: AlarmEvent, val seq: Long)

    internal lateinit var status: TextView
    internal lateinit var mapView: MapView
    internal var mapObj: MapLibreMap? = null
    internal var controller: MapController? = null
    internal lateinit var basemapManager: MapBasemapManager
    internal var lastPreviewMode: String? = null
    internal var pendingCenterLatLng: LatLng? = null
    internal var pendingStaticMarks: List<MarkDirectory.StaticMark>? = null
    internal var showUserLocation = true
    internal var basemapUpgradedAfterOfflineStart = false
    internal var didCenterToUserAtStart = false
    internal val mainHandler: Handler by lazy(MainActivityMainHandlerClosure2)
    /** Waits for the next tap on the map (a dialog's pick on map); that tap goes to it alone. */
    internal var mapPick: ((LatLng) -> Unit)? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var locationListener: LocationListener? = null
    private var controlsHidden = false

    // Broadcasts from the other screens, heard while the activity lives
    private val receivers: List<Pair<BroadcastReceiver, IntentFilter>> = listOf(
        receiver(ACTION_PREVIEW_BASEMAP) { i ->
            lastPreviewMode = i.getStringExtra(EXTRA_BASEMAP_MODE)
            applyPreviewModeIfPossible()
        },
        receiver(ACTION_CUSTOM_MAP_TOGGLED, ACTION_CUSTOM_MAP_OPACITY_CHANGED) { i -> onCustomMapChanged(i) },
        receiver(ACTION_CUSTOM_MAP_REMOVED) { i -> onCustomMapRemoved(i) },
        receiver(ImportDialogFragment.ACTION_IMPORTS_UPDATED) { controller?.renderImportedTracks() },
        receiver(MarksBus.ACTION_USER_MARKS_CHANGED) {
            UserMarksStore.load(this)
            controller?.renderUserMarks()
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        mapView = findViewById(R.id.mapView)
        mapView.onCreate(savedInstanceState)
        updateLicenseGate()
        wireControls()
        receivers.forEach { (r, f) -> ContextCompat.registerReceiver(this, r, f, ContextCompat.RECEIVER_NOT_EXPORTED) }

        mapView.getMapAsync { map ->
            mapObj = map
            map.addOnMapClickListener { p -> mapPick?.also { mapPick = null; it(p) } != null }
            // Offline fallback first (a plain background); the basemaps come when a network is there
            val fallback = Style.Builder().withLayer(
                BackgroundLayer(Layers.OFFLINE_BG_LYR).withProperties(backgroundColor(ContextCompat.getColor(this, R.color.uwis_surface)))
            )
            map.setStyle(fallback, Style.OnStyleLoaded(MainActivityOnCreateInitMapClosure5x1(this, map)))
            networkCallback = MainActivityOnCreateClosure5x2(this, map).also {
                getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(it)
            }
        }
        ContextCompat.startForegroundService(this, Intent(this, UwisForegroundService::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("EXTRA_RENDER_IMPORTS", false)) controller?.renderImportedTracks()
    }

    override fun onStart() { super.onStart(); mapView.onStart() }
    override fun onResume() { super.onResume(); mapView.onResume() }
    override fun onPause() { mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        receivers.forEach { (r, _) -> runCatching { unregisterReceiver(r) } }
        networkCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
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
        if (fm.isStateSaved) return
        val valid = LicenseManager.isValid(this)
        val gate = fm.findFragmentById(R.id.license_container)
        if (!valid && gate == null) fm.commitNow { replace(R.id.license_container, LicenseFragment(), "license") }
        if (valid && gate != null) fm.commitNow { remove(gate) }
        findViewById<View>(R.id.license_container).visibility = if (valid) View.GONE else View.VISIBLE
    }

    private fun wireControls() {
        onClick(R.id.btnSync) { SyncDialogFragment().show(supportFragmentManager, "sync") }
        onClick(R.id.btnLogs) { startActivity(Intent(this, LogsActivity::class.java)) }
        onClick(R.id.btnSettings) { startActivity(Intent(this, SettingsActivity::class.java)) }
        onClick(R.id.btnWifi) { WifiHelper.connectOnce(this) }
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

    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    private fun onCustomMapChanged(intent: Intent) {
        val id = intent.getStringExtra(EXTRA_CUSTOM_MAP_ID) ?: return
        if (!::basemapManager.isInitialized) return // shown from the store once the style is ready
        val maps = CustomMapsStore.load(this)
        if (intent.action == ACTION_CUSTOM_MAP_TOGGLED) {
            val m = maps.firstOrNull(MainActivityCustomMapToggledReceiverOnReceiveClosure1x1(id)) ?: return
            if (m.enabled) basemapManager.addOrUpdate(m) else basemapManager.forceHide(id)
        } else {
            val m = maps.firstOrNull(MainActivityCustomMapToggledReceiverOnReceiveClosure1x2(id)) ?: return
            if (!m.enabled) return
            basemapManager.addOrUpdate(m)
            basemapManager.setOpacity(id, intent.getFloatExtra(EXTRA_CUSTOM_MAP_OPACITY, 1f))
        }
    }

    private fun onCustomMapRemoved(intent: Intent) {
        val id = intent.getStringExtra(EXTRA_CUSTOM_MAP_ID) ?: return
        if (::basemapManager.isInitialized) basemapManager.remove(id)
        // Gone from the store: its tiles are no longer served
        if (CustomMapsStore.load(this).none(MainActivityCustomMapRemovedReceiverOnReceiveClosure1x1(id))) CustomTileRegistry.remove(id)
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
        migrateBasemapPrefIfNeeded()
        if (::basemapManager.isInitialized) basemapManager.setBase(resolveInitialBaseFromPrefs())
    }

    internal fun resolveInitialBaseFromPrefs(): MapBasemapManager.Base =
        baseFor(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_BASEMAP_MODE, "osm"))

    private fun baseFor(mode: String?) = when (mode) {
        "satellite" -> MapBasemapManager.Base.SATELLITE
        "offline" -> MapBasemapManager.Base.OFFLINE
        else -> MapBasemapManager.Base.OSM
    }

    /** Older versions kept pref_base_map (OSM/SATELLITE/NONE): write the mode under the new key. */
    internal fun migrateBasemapPrefIfNeeded() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.getString(PREF_BASEMAP_MODE, null) in listOf("osm", "satellite", "offline")) return
        val mode = when (prefs.getString("pref_base_map", null)) {
            "SATELLITE" -> "satellite"
            "OSM", "NONE" -> "osm"
            else -> if (prefs.getBoolean("pref_map_satellite_default", false)) "satellite" else "osm"
        }
        prefs.edit().putString(PREF_BASEMAP_MODE, mode).remove("pref_base_map").apply()
    }

    internal fun hideFallback(style: Style) {
        for (id in listOf(Layers.OFFLINE_BG_LYR, Layers.OFFLINE_COAST_LYR, Layers.OFFLINE_ADMIN_LYR)) {
            style.getLayer(id)?.setProperties(visibility(Property.NONE))
        }
    }

    internal fun dumpBasemapState(style: Style, tag: String) {
        if (!DEBUG_LAYERS) return
        style.layers.forEachIndexed { i, l ->
            val opacity = (l as? RasterLayer)?.rasterOpacity?.value?.let { " opacity=$it" } ?: ""
            Log.d(tag, "%03d %s vis=%s%s".format(i, l.id, l.visibility.value, opacity))
        }
    }

    /** The style is ready: enabled custom maps come back, the stack is ordered, a preview is re-applied. */
    internal fun onStyleReady(style: Style) {
        CustomMapsStore.load(this).filter { it.enabled }.forEach { basemapManager.addOrUpdate(it) }
        controller?.normalizeMapStack(style)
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
        if (!hasFineLocationPermission()) return null
        val lm = getSystemService(LocationManager::class.java)
        return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    internal fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    internal fun startLocationUpdates() {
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
        lm.getProviders(true).forEach { lm.requestLocationUpdates(it, 2000L, 1f, listener, Looper.getMainLooper()) }
        locationListener = listener
    }

    internal fun hideMapSplash() {
        findViewById<View>(R.id.mapSplash).visibility = View.GONE
    }

    private fun receiver(vararg actions: String, onReceive: (Intent) -> Unit) = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let(onReceive)
        }
    } to IntentFilter().apply { actions.forEach { addAction(it) } }
}
