package com.example.uwisviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_TOGGLED
import com.example.uwisviewer.maps.CustomMap
import com.example.uwisviewer.maps.CustomMapsStore
import com.example.uwisviewer.maps.EXTRA_CUSTOM_MAP_ID
import com.example.uwisviewer.maps.Layers
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.net.BuoyLinkRule
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.track.ImportDialogFragment
import com.example.uwisviewer.track.ImportedTracksStore
import com.example.uwisviewer.track.TrackLogger
import com.example.uwisviewer.ui.AlertTheme
import com.example.uwisviewer.ui.LicenseFragment
import com.example.uwisviewer.ui.ScaleBarView
import com.example.uwisviewer.ui.SendAlarmDialogFragment
import com.example.uwisviewer.wire.SetupStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // The buoy address on loopback, the service built (it logs the fixes), the buoy stand-in on demand
    @get:Rule val link = BuoyLinkRule()

    /**
     * Destroys every screen startMain built during the test and empties that list, so a screen
     * from one test does not stay alive into the next.
     */
    @After
    fun tearDown() = endMains()

    /**
     * Throws at once if the map or its style has not loaded, so a test fails early instead of
     * reading an empty style.
     */
    private fun style(a: MainActivity): Style = a.mapObj!!.style!!

    /**
     * Layer ids in the style's stacking order, bottom first; the layer-order checks index into
     * this list.
     */
    private fun ids(a: MainActivity) = style(a).layers.map { it.id }

    /**
     * What the controller last drew into the given source id; a source never drawn gives an empty
     * list, so counts of zero need no null check.
     */
    private fun features(a: MainActivity, src: String) = a.controller!!.drawn[src].orEmpty()

    /**
     * The mark editor is a DialogFragment tagged "userMark"; the cast fails if no such dialog is
     * showing.
     */
    private fun markDialog(a: MainActivity) =
        (a.supportFragmentManager.findFragmentByTag("userMark") as DialogFragment).dialog as AlertDialog

    @Test
    fun startsToReadyMapBehindLicenceGateAndZooms() {
        val a = startMain()
        // The licence fragment covers a map that has already finished loading: the splash is gone
        // and the status reads ready.
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.license_container) is LicenseFragment)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.license_container).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.mapSplash).visibility)
        assertEquals(a.getString(R.string.status_ready), a.findViewById<TextView>(R.id.status).text.toString())
        // The gate takes the touches: a long press on the screen reaches no map
        touchMap(a, a.mapObj!!.cameraPosition.target!!, 1000, on = a.window.decorView)
        assertNull(a.supportFragmentManager.findFragmentByTag("userMark"))

        // Fallback, basemaps under their anchor, custom anchor, then the overlays in Layers' order
        val ids = ids(a)
        // The first five layers are fixed: the offline fallback at the bottom, the online and
        // satellite tiles, then the basemaps anchor and the custom anchor as dividers.
        assertEquals(listOf(Layers.OFFLINE_BG_LYR, "online-xyz-lyr", "sat-xyz-lyr", Layers.BASEMAPS_ANCHOR_LYR, Layers.CUSTOM_ANCHOR_LYR),
            ids.take(5))
        // Everything above the fifth layer must be exactly Layers' bottom-to-top list, cut to the
        // ids present, so a stray or reordered layer fails here.
        assertEquals(Layers.UWIS_IDS_BOTTOM_TO_TOP.filter { it in ids }, ids.drop(5))

        // The scale bar: the largest round distance that fits, at the camera's zoom and latitude
        a.mapObj!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(60.0, 25.0), 11.0))
        val bar = a.findViewById<ScaleBarView>(R.id.scaleBar)
        // The bar is drawn into a throwaway bitmap before distanceMeters and barPx are read; the
        // test takes both values as set by that draw.
        bar.draw(Canvas(Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)))
        assertEquals(2000.0, bar.distanceMeters, 0.0)
        // Worked number: at latitude 60 the cosine is 0.5, so metres per pixel at zoom 11 with
        // 512-pixel tiles is 2π·6378137·0.5/(512·2^11) = π·6378137/1048576 ≈ 19.11, and 2000 m
        // spans about 104.7 px.
        assertEquals(2000 / (Math.PI * 6378137.0 / (512 * 2048)), bar.barPx.toDouble(), 0.01)

        // The zoom here is 11, from the camera move above: one step in gives 12, then two steps
        // out give 10.
        val zoom = a.mapObj!!.cameraPosition.zoom
        a.findViewById<View>(R.id.btnZoomIn).performClick()
        assertEquals(zoom + 1, a.mapObj!!.cameraPosition.zoom, 1e-9)
        a.findViewById<View>(R.id.btnZoomOut).performClick()
        a.findViewById<View>(R.id.btnZoomOut).performClick()
        assertEquals(zoom - 1, a.mapObj!!.cameraPosition.zoom, 1e-9)
    }

    @Test
    fun basemapsComeWithTheNetworkAndFollowTheSavedChoice() {
        val a = startMain()
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback hears onAvailable for the active network, as when the
        // device comes online; the basemap test depends on this.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idleMain()
        fun vis(id: String) = style(a).getLayer(id)!!.visibility.value
        // Once online, the offline fallback hides and the online tiles show, while satellite stays
        // hidden.
        assertEquals(listOf("none", "visible", "none"), listOf(vis(Layers.OFFLINE_BG_LYR), vis("online-xyz-lyr"), vis("sat-xyz-lyr")))

        // As the Maps settings screen does: the choice saved, then previewed
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pref_map_basemap_mode", "satellite").commit()
        // setPackage makes the broadcast explicit to the app's own package.
        a.sendBroadcast(Intent(ACTION_PREVIEW_BASEMAP).setPackage(a.packageName)
            .putExtra("com.example.uwisviewer.maps.EXTRA_BASEMAP_MODE", "satellite"))
        idleMain()
        // The satellite mode swaps which tile layer is visible.
        assertEquals(listOf("none", "visible"), listOf(vis("online-xyz-lyr"), vis("sat-xyz-lyr")))
        // A preview not saved shows too
        a.sendBroadcast(Intent(ACTION_PREVIEW_BASEMAP).setPackage(a.packageName)
            .putExtra("com.example.uwisviewer.maps.EXTRA_BASEMAP_MODE", "osm"))
        idleMain()
        // The stored choice is still "satellite", yet the "osm" preview switches back to the
        // online layer, so the broadcast's extra decides what shows.
        assertEquals(listOf("visible", "none"), listOf(vis("online-xyz-lyr"), vis("sat-xyz-lyr")))
    }

    @Test
    fun wifiButtonJoinsTheBuoyNetworkAndSyncsOnlyOnIt() {
        val a = startMain()
        val app = a.application
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // The active network is given a Wi-Fi transport, so only the reported SSID differs between
        // the two joins.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // Sets the reported SSID and presses the Wi-Fi button. Returns the first service start
        // that follows within one second of looper time, or null.
        fun join(ssid: String): Intent? {
            shadowOf(a.getSystemService(WifiManager::class.java))
                .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
            // Drains the service starts queued earlier, so only a start caused by this press is
            // returned.
            while (shadowOf(app).nextStartedService != null) Unit
            a.findViewById<View>(R.id.btnWifi).performClick()
            // For either SSID, the button opens the system Wi-Fi settings.
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).nextStartedActivity.action)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return shadowOf(app).nextStartedService
        }
        assertNull(join("Harbour"))
        // With "Harbour" no service starts; with "UWIS-system" the app asks the service for a
        // setup sync.
        assertEquals(UwisForegroundService.ACTION_REQUEST_SETUP, join("UWIS-system")!!.action)
    }

    @Test
    fun longPressAddsMarkTapEditsItAndBadCoordinatesAreRefused() {
        val a = startMain()
        val p = LatLng(60.2, 24.9)
        // A 1000 ms hold counts as a long press and opens the new-mark dialog at that point; the
        // positive button saves the mark.
        touchMap(a, p, 1000)
        val dlg = markDialog(a)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        val mark = UserMarksStore.all().single()
        // The 1e-5 tolerance allows for the point going to screen pixels and back.
        assertEquals(p.latitude, mark.lat, 1e-5)
        assertEquals(p.longitude, mark.lon, 1e-5)
        assertEquals(1, features(a, "uwis-user-marks-src").size)

        // A tap on the drawn mark opens it for editing; out-of-range coordinates are refused
        touchMap(a, LatLng(mark.lat, mark.lon), 50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val edit = markDialog(a)
        // Latitude 95 is outside −90..90.
        edit.findViewById<EditText>(R.id.edtLat)!!.setText("95")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Invalid coordinates", ShadowToast.getTextOfLatestToast())
        assertEquals(mark.lat, UserMarksStore.get(mark.id)!!.lat, 0.0)
        // The refused edit leaves the stored latitude unchanged and keeps the dialog open for a
        // correction.
        assertTrue(edit.isShowing)

        // The neutral button deletes the mark from the store and from the drawn source alike.
        edit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleMain()
        assertNull(UserMarksStore.get(mark.id))
        assertEquals(0, features(a, "uwis-user-marks-src").size)
    }

    @Test
    fun importedTrackBroadcastDrawsItsLayerInTheMiddleBand() {
        val a = startMain()
        val line = LineString.fromLngLats(listOf(Point.fromLngLat(24.9, 60.1), Point.fromLngLat(25.0, 60.2)))
        // The store is emptied first so that t1 is the only import.
        ImportedTracksStore.clear()
        ImportedTracksStore.upsert(ImportedTracksStore.Imported("t1", "t1", FeatureCollection.fromFeature(Feature.fromGeometry(line))))
        a.sendBroadcast(Intent(ImportDialogFragment.ACTION_IMPORTS_UPDATED).setPackage(a.packageName))
        idleMain()
        val ids = ids(a)
        val i = ids.indexOf("uwis-import-lyr-t1")
        // The import layer's id is "uwis-import-lyr-" plus the track id, and the layer must sit
        // above the basemaps anchor and below the custom anchor. The camera then centres on
        // latitude 60.15, the midpoint of the track's 60.1 and 60.2.
        assertTrue(i > ids.indexOf(Layers.BASEMAPS_ANCHOR_LYR) && i < ids.indexOf(Layers.CUSTOM_ANCHOR_LYR))
        // Fitted to the track once
        assertEquals(60.15, a.mapObj!!.cameraPosition.target!!.latitude, 1e-6)

        ImportedTracksStore.clear()
        a.sendBroadcast(Intent(ImportDialogFragment.ACTION_IMPORTS_UPDATED).setPackage(a.packageName))
        idleMain()
        // With the store cleared, the same broadcast removes every layer whose id starts with
        // "uwis-import-".
        assertTrue(ids(a).none { it.startsWith("uwis-import-") })
    }

    @Test
    fun customMapToggleShowsAndHidesItsLayer() {
        val a = startMain()
        // Saves a single custom map m1 with the given enabled flag and broadcasts the toggle for
        // its id. Returns the visibility of layer "custom-lyr-m1", whose id follows from the map
        // id.
        fun toggle(enabled: Boolean): String {
            CustomMapsStore.save(a, listOf(CustomMap("m1", CustomMap.Type.XYZDIR, "m1", Uri.parse("content://tiles/m1"), 0, 18, enabled = enabled)))
            a.sendBroadcast(Intent(ACTION_CUSTOM_MAP_TOGGLED).setPackage(a.packageName).putExtra(EXTRA_CUSTOM_MAP_ID, "m1"))
            idleMain()
            return style(a).getLayer("custom-lyr-m1")!!.visibility.value!!
        }
        assertEquals("visible", toggle(true))
        // Disabling keeps the layer in the style; only its visibility changes to "none".
        assertEquals("none", toggle(false))
    }

    // ---- live view, alarms, setup sync ----

    private fun logged(diverId: Int) = TrackLogger.snapshot().values.sumOf { (_, divers) -> divers.filterKeys { it.id == diverId }.values.sumOf { it.second.size } }

    /**
     * The coordinates of each drawn feature as lon-lat pairs; every feature in the source must
     * have a Point geometry, or the cast throws.
     */
    private fun lonLats(a: MainActivity, src: String) = features(a, src).map { (it.geometry() as Point).let { p -> p.longitude() to p.latitude() } }

    @Test
    fun fixesDrawDiversTracksBuoysAndMarksAndPauseKeepsTheMapStill() {
        val a = startMain()
        val far = CameraUpdateFactory.newLatLngZoom(LatLng(-33.9, 151.2), 14.0) // the fixes are outside this view
        a.mapObj!!.moveCamera(far)
        // Counts the track points already logged for diver 7, so the later check counts only this
        // test's fixes.
        val logged = logged(7)
        fix(7, 24.95, 60.17)
        // Each payload is one byte and then the lon-lat pair; type 0x11 ends up in the buoy source
        // and type 0x12 in the dyn source.
        route(0x11) { put(0).lonLat(24.96, 60.18) }
        route(0x12) { put(1).lonLat(24.94, 60.16) }
        idleMain()
        val diver = features(a, "uwis-divers-src").single()
        // The fix helper sends depth 1234, that is 12.34 m, and the label shows one decimal: "12.3
        // m".
        assertEquals(listOf("7", "12.3 m"), listOf(diver.getStringProperty("num"), diver.getStringProperty("label")))
        assertEquals(listOf(24.96 to 60.18), lonLats(a, "uwis-buoys-src"))
        assertEquals(listOf(24.94 to 60.16), lonLats(a, "uwis-dyn-src"))
        assertEquals(a.getString(R.string.status_buoy_connected), a.status.text.toString())
        // The first data fits the camera once (to the first fix: the later ones were drawn in the same frame)
        assertEquals(24.95, a.mapObj!!.cameraPosition.target!!.longitude, 1e-9)

        fix(7, 24.951, 60.171)
        idleMain()
        // The second fix extends diver 7's track to two points and moves the marker, while the
        // camera stays where the first fit put it.
        assertEquals(2, a.controller!!.diverTracks.getValue(7).size)
        assertEquals(listOf(24.951 to 60.171), lonLats(a, "uwis-divers-src"))
        assertEquals(24.95, a.mapObj!!.cameraPosition.target!!.longitude, 1e-9)

        // Paused: the map stays, the fixes are still logged; resumed: the map follows again
        a.findViewById<Button>(R.id.btnTogglePause).performClick()
        // While paused, the next fix is logged but not drawn.
        fix(7, 24.952, 60.172)
        idleMain()
        assertEquals(listOf(24.951 to 60.171), lonLats(a, "uwis-divers-src"))
        assertEquals(2, a.controller!!.diverTracks.getValue(7).size)
        // The logger holds three more points than at the start: the fixes at longitude 24.95,
        // 24.951 and 24.952, including the one that arrived during the pause.
        assertEquals(logged + 3, logged(7))
        a.findViewById<Button>(R.id.btnTogglePause).performClick()
        fix(7, 24.953, 60.173)
        idleMain()
        // After resuming, the marker jumps straight to the newest fix.
        assertEquals(listOf(24.953 to 60.173), lonLats(a, "uwis-divers-src"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Six seconds of looper time with no packet turn the status to no data.
        assertEquals(a.getString(R.string.status_no_data), a.status.text.toString())

        // Centre finds the data from anywhere
        a.mapObj!!.moveCamera(far)
        a.findViewById<View>(R.id.btnCenterToData).performClick()
        idleMain()
        // The centre button brings the camera back to longitude 24.95 from the far view.
        assertEquals(24.95, a.mapObj!!.cameraPosition.target!!.longitude, 1e-9)
    }

    @Test
    fun alarmsShowByPriorityEachForItsTimeAndRingTheSender() {
        val a = startMain()
        // Diver 3 has a fix, so its position can be marked when it raises an alarm.
        fix(3, 24.95, 60.17)
        for ((id, priority, alias) in listOf(Triple(1, 1, "SOS"), Triple(2, 5, "Return"))) {
            // Defines an alarm as an id, a priority, a zero byte, a 16-byte zero-padded alias and
            // 32 zero bytes. Alarm 1 is SOS at priority 1; alarm 2 is Return at priority 5.
            route(0x25) { put(id.toByte()).put(priority.toByte()).put(0).put(alias.toByteArray().copyOf(16)).put(ByteArray(32)) }
        }
        // The less urgent one comes first, the urgent one takes the banner
        route(0x41) { put(2).put(4).put(ByteArray(13)) }
        // Each 0x41 packet carries an alarm id and then the sender: alarm 2 from diver 4 arrives
        // first, and alarm 1 from diver 3 second.
        route(0x41) { put(1).put(3).put(ByteArray(13)) }
        idleMain()
        val banner = a.findViewById<TextView>(R.id.alarmBanner)
        // The banner shows alarm 1 even though it arrived last, so priority 1 ranks above priority
        // 5.
        assertTrue(banner.text.startsWith("Alarm #1 (SOS)\nSender: 3"))
        assertEquals(AlertTheme.colorForPriority(1), (banner.background as ColorDrawable).color)
        assertEquals(Color.WHITE, banner.currentTextColor)
        // Diver 3's fix is drawn in the alert source while its alarm is shown.
        assertEquals(listOf(24.95 to 60.17), lonLats(a, "uwis-divers-alert-src"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlertTheme.DURATION_MS))
        assertTrue(banner.text.startsWith("Alarm #2 (Return)"))
        // After one display time the banner moves on to alarm 2, and the alert source is empty
        // because diver 4 sent no fix.
        assertTrue(lonLats(a, "uwis-divers-alert-src").isEmpty()) // diver 4 has no fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlertTheme.DURATION_MS))
        // After a second display time no alarm is left, and the banner hides.
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun firstFixStartsOneSetupSync() {
        val a = startMain()
        val app = a.application
        while (shadowOf(app).nextStartedService != null) Unit // the service's start
        fix(5, 0.0, 0.0) // no fix yet
        idleMain()
        // A 0/0 position, which isReasonableFix rejects, starts no sync.
        assertNull(shadowOf(app).nextStartedService)

        fix(5, 24.95, 60.17)
        fix(5, 24.95, 60.17)
        // Two identical fixes and a buoy-visible broadcast give three chances to start a sync.
        a.sendBroadcast(Intent("UWIS_BUOY_VISIBLE").setPackage(a.packageName))
        idleMain()
        val request = shadowOf(app).nextStartedService!!
        assertEquals(UwisForegroundService.ACTION_REQUEST_SETUP, request.action)
        assertEquals("127.0.0.1", request.getStringExtra(UwisForegroundService.EXTRA_TARGET_IP))
        // Only one setup request results, aimed at the loopback address the rule stored as the
        // buoy address.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(ShadowLog.getLogsForTag("UWIS/MAIN").any { it.msg.startsWith("Buoy visible") })
    }

    @Test
    fun sendAlarmNeedsAuthenticationThenReachesTheBuoy() {
        link.startBuoy()
        val a = startMain()
        // The stand-in's stream: its first fix syncs the setups
        link.waitFor("setup sync") { link.pump(); SetupStore.loadAlarmPayloads(a).size == 2 }
        // Each round of waitFor pumps the app's started intents into the service; the earlier wait
        // ends once two alarm payloads are stored.
        link.waitFor("static marks drawn") { link.pump(); features(a, "uwis-static-src").isNotEmpty() }

        a.findViewById<View>(R.id.btnMessage).performClick()
        idleMain()
        val dialog = (a.supportFragmentManager.findFragmentByTag(SendAlarmDialogFragment.TAG) as DialogFragment).dialog as AlertDialog
        // SOS is the alarm preselected in the spinner.
        assertEquals("SOS — Diver needs help", dialog.findViewById<Spinner>(R.id.spnAlarm)!!.selectedItem.toString())
        assertEquals(listOf("Diver 1 (ANNA)", "Diver 2 (BEN)", "Diver 3 (CARL)"), a.activeDivers.map { it.name })
        dialog.findViewById<CompoundButton>(R.id.swAllDivers)!!.isChecked = true
        val send = dialog.findViewById<Button>(R.id.btnSend)!!
        send.performClick()
        // Without authentication the send is refused with a toast.
        assertEquals("Authentication required to send alarm", ShadowToast.getTextOfLatestToast())

        a.startService(Intent(a, UwisForegroundService::class.java).setAction("ACTION_DO_AUTH").putExtra("EXTRA_AUTH_PASSWORD", "secret"))
        // a.authenticated becomes true only once the reply has passed through the pumped service.
        link.waitFor("auth") { link.pump(); a.authenticated }
        send.performClick()
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast())
        val banner = a.findViewById<TextView>(R.id.alarmBanner)
        link.waitFor("alarm sent") { link.pump(); banner.visibility == View.VISIBLE }
        // The sent alarm appears in the banner as a received one does, with sender 0 and targets 1
        // to 4.
        assertTrue(banner.text.startsWith("Alarm #1 (SOS)\nDiver needs help\nSender: 0\nTargets: 1, 2, 3, 4"))
    }
}
