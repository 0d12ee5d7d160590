package com.example.uwisviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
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
import com.example.uwisviewer.track.ImportDialogFragment
import com.example.uwisviewer.track.ImportedTracksStore
import com.example.uwisviewer.ui.LicenseFragment
import com.example.uwisviewer.ui.ScaleBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun style(a: MainActivity): Style = a.mapObj!!.style!!

    private fun ids(a: MainActivity) = style(a).layers.map { it.id }

    private fun features(a: MainActivity, src: String) = (style(a).getSource(src) as GeoJsonSource).querySourceFeatures(null)

    private fun markDialog(a: MainActivity) =
        (a.supportFragmentManager.findFragmentByTag("userMark") as DialogFragment).dialog as AlertDialog

    @Test
    fun startsToReadyMapBehindLicenceGateAndZooms() {
        val a = startMain()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.license_container) is LicenseFragment)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.license_container).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.mapSplash).visibility)
        assertEquals(a.getString(R.string.status_ready), a.findViewById<TextView>(R.id.status).text.toString())
        // The gate takes the touches: a long press on the screen reaches no map
        touchMap(a, a.mapObj!!.cameraPosition.target!!, 1000, on = a.window.decorView)
        assertNull(a.supportFragmentManager.findFragmentByTag("userMark"))

        // Fallback, basemaps under their anchor, custom anchor, then the overlays in Layers' order
        val ids = ids(a)
        assertEquals(listOf(Layers.OFFLINE_BG_LYR, "online-xyz-lyr", "sat-xyz-lyr", Layers.BASEMAPS_ANCHOR_LYR, Layers.CUSTOM_ANCHOR_LYR),
            ids.take(5))
        assertEquals(Layers.UWIS_IDS_BOTTOM_TO_TOP.filter { it in ids }, ids.drop(5))

        // The scale bar: the largest round distance that fits, at the camera's zoom and latitude
        a.mapObj!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(60.0, 25.0), 11.0))
        val bar = a.findViewById<ScaleBarView>(R.id.scaleBar)
        bar.draw(Canvas(Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)))
        assertEquals(2000.0, bar.distanceMeters, 0.0)
        assertEquals(2000 / (Math.PI * 6378137.0 / (512 * 2048)), bar.barPx.toDouble(), 0.01)

        val zoom = a.mapObj!!.cameraPosition.zoom
        a.findViewById<View>(R.id.btnZoomIn).performClick()
        assertEquals(zoom + 1, a.mapObj!!.cameraPosition.zoom, 1e-9)
        a.findViewById<View>(R.id.btnZoomOut).performClick()
        a.findViewById<View>(R.id.btnZoomOut).performClick()
        assertEquals(zoom - 1, a.mapObj!!.cameraPosition.zoom, 1e-9)
    }

    @Test
    fun basemapsComeWithTheNetworkAndPreviewsAreNotSaved() {
        val a = startMain()
        val cm = a.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idleMain()
        fun vis(id: String) = style(a).getLayer(id)!!.visibility.value
        assertEquals(listOf("none", "visible", "none"), listOf(vis(Layers.OFFLINE_BG_LYR), vis("online-xyz-lyr"), vis("sat-xyz-lyr")))

        a.sendBroadcast(Intent(ACTION_PREVIEW_BASEMAP).setPackage(a.packageName)
            .putExtra("com.example.uwisviewer.maps.EXTRA_BASEMAP_MODE", "satellite"))
        idleMain()
        assertEquals(listOf("none", "visible"), listOf(vis("online-xyz-lyr"), vis("sat-xyz-lyr")))
        assertEquals("osm", PreferenceManager.getDefaultSharedPreferences(a).getString("pref_map_basemap_mode", null))
    }

    @Test
    fun longPressAddsMarkTapEditsItAndBadCoordinatesAreRefused() {
        val a = startMain()
        val p = LatLng(60.2, 24.9)
        touchMap(a, p, 1000)
        val dlg = markDialog(a)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        val mark = UserMarksStore.all().single()
        assertEquals(p.latitude, mark.lat, 1e-5)
        assertEquals(p.longitude, mark.lon, 1e-5)
        assertEquals(1, features(a, "uwis-user-marks-src").size)

        // A tap on the drawn mark opens it for editing; out-of-range coordinates are refused
        touchMap(a, LatLng(mark.lat, mark.lon), 50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val edit = markDialog(a)
        edit.findViewById<EditText>(R.id.edtLat)!!.setText("95")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Invalid coordinates", ShadowToast.getTextOfLatestToast())
        assertEquals(mark.lat, UserMarksStore.get(mark.id)!!.lat, 0.0)
        assertTrue(edit.isShowing)

        edit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleMain()
        assertNull(UserMarksStore.get(mark.id))
        assertEquals(0, features(a, "uwis-user-marks-src").size)
    }

    @Test
    fun importedTrackBroadcastDrawsItsLayerInTheMiddleBand() {
        val a = startMain()
        val line = LineString.fromLngLats(listOf(Point.fromLngLat(24.9, 60.1), Point.fromLngLat(25.0, 60.2)))
        ImportedTracksStore.clear()
        ImportedTracksStore.upsert(ImportedTracksStore.Imported("t1", "t1", FeatureCollection.fromFeature(Feature.fromGeometry(line))))
        a.sendBroadcast(Intent(ImportDialogFragment.ACTION_IMPORTS_UPDATED).setPackage(a.packageName))
        idleMain()
        val ids = ids(a)
        val i = ids.indexOf("uwis-import-lyr-t1")
        assertTrue(i > ids.indexOf(Layers.BASEMAPS_ANCHOR_LYR) && i < ids.indexOf(Layers.CUSTOM_ANCHOR_LYR))
        // Fitted to the track once
        assertEquals(60.15, a.mapObj!!.cameraPosition.target!!.latitude, 1e-6)

        ImportedTracksStore.clear()
        a.sendBroadcast(Intent(ImportDialogFragment.ACTION_IMPORTS_UPDATED).setPackage(a.packageName))
        idleMain()
        assertTrue(ids(a).none { it.startsWith("uwis-import-") })
    }

    @Test
    fun customMapToggleShowsAndHidesItsLayer() {
        val a = startMain()
        fun toggle(enabled: Boolean): String {
            CustomMapsStore.save(a, listOf(CustomMap("m1", CustomMap.Type.XYZDIR, "m1", Uri.parse("content://tiles/m1"), 0, 18, enabled = enabled)))
            a.sendBroadcast(Intent(ACTION_CUSTOM_MAP_TOGGLED).setPackage(a.packageName).putExtra(EXTRA_CUSTOM_MAP_ID, "m1"))
            idleMain()
            return style(a).getLayer("custom-lyr-m1")!!.visibility.value!!
        }
        assertEquals("visible", toggle(true))
        assertEquals("none", toggle(false))
    }
}
