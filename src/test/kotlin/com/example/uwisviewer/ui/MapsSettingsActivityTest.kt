/*
 * Robolectric tests for the maps settings screen, opened the way the main map's layers button
 * opens it. The tests check that choices made there reach shared preferences, the main map's style
 * layers and the local tile server. The MBTiles test builds a one-tile SQLite database and serves
 * it through the content resolver in answer to the document picker. It then waits for the file to
 * be copied and follows the map through the list row, the layer's visibility and opacity, tile
 * serving and removal. Both tests start with open(), and endMains runs after each one.
 */
package com.example.uwisviewer.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.endMains
import com.example.uwisviewer.maps.CustomMapsStore
import com.example.uwisviewer.maps.LocalTileServer
import com.example.uwisviewer.startMain
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.layers.RasterLayer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapsSettingsActivityTest {

    /**
     * Runs the main-looper tasks that fall due within the next 500 ms of Robolectric's clock, so
     * work posted with a short delay runs too, not only work that is due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @After
    fun tearDown() = endMains()

    /** The main map, and the maps settings opened with the intent its layers button sends. */
    private fun open(): Pair<MainActivity, MapsSettingsActivity> {
        val main = startMain()
        main.findViewById<View>(R.id.btnLayers).performClick()
        // The layers button only starts an activity. Robolectric records that intent, and building
        // the settings activity from it gives the activity the same extras the app would pass.
        val settings = Robolectric.buildActivity(MapsSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return main to settings
    }

    /**
     * Throws when the map or its style is not loaded yet, so callers idle the looper first. A
     * layer that is not in the style comes back as null, which the removal check expects.
     */
    private fun layer(main: MainActivity, id: String) = main.mapObj!!.style!!.getLayer(id)

    private fun get(path: String): Pair<Int, ByteArray?> {
        // Sends a GET to LocalTileServer on the loopback address at its current port.
        val c = URL("http://127.0.0.1:${LocalTileServer.port}$path").openConnection() as HttpURLConnection
        // The body is read only for status 200, because HttpURLConnection.getInputStream throws
        // for error statuses such as 404.
        return c.responseCode to (if (c.responseCode == 200) c.inputStream.readBytes() else null)
    }

    @Test
    fun baseMapChoiceIsPreselectedSavedAndShownOnTheMap() {
        val (main, settings) = open()
        val b = settings.findViewById<RadioGroup>(R.id.groupBase)
        // With no saved choice, the OSM option is preselected.
        assertEquals(R.id.rbOsm, b.checkedRadioButtonId)

        settings.findViewById<View>(R.id.rbSat).performClick()
        idle()
        assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_map_basemap_mode", null))
        // Choosing satellite stores "satellite" under pref_map_basemap_mode, hides the online XYZ
        // layer and shows the satellite one.
        assertEquals(listOf("none", "visible"), listOf("online-xyz-lyr", "sat-xyz-lyr").map { layer(main, it)!!.visibility.value })
    }

    @Test
    fun mbtilesFileIsListedShownFadedServedAndRemoved() {
        val (main, settings) = open()
        // One PNG tile at z3 x2, TMS row 1 (XYZ row 6); the metadata gives a name but no zooms
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2)
        // Only the unique temp name is kept: the empty file is deleted, and the database is then
        // created at that path.
        val src = File.createTempFile("harbour", ".mbtiles").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(src, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            db.execSQL("INSERT INTO metadata VALUES ('name', 'Harbour')")
            db.insert("tiles", null, ContentValues().apply {
                put("zoom_level", 3); put("tile_column", 2); put("tile_row", 1); put("tile_data", png)
            })
        }

        settings.findViewById<View>(R.id.btnAddMbtiles).performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult
        // Robolectric records the picker request for a result instead of showing a picker, so the
        // test answers it itself below.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The picked document is copied off the UI thread
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/harbour.mbtiles")
        var readOn: Thread? = null
        // The resolver serves the temp database for this URI, and the supplier records which
        // thread opened the stream.
        shadowOf(settings.contentResolver).registerInputStreamSupplier(doc) { readOn = Thread.currentThread(); src.inputStream() }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        val list = settings.findViewById<ViewGroup>(R.id.listContainer)
        // Polls up to 200 times, idling the main looper and sleeping 20 ms each time, so the copy
        // has roughly 4 s of real time to finish and post its row.
        for (i in 0 until 200) { idle(); if (list.childCount > 0) break; Thread.sleep(20) }
        assertNotSame(Looper.getMainLooper().thread, readOn)

        val m = CustomMapsStore.load(main).single()
        // With no zooms in the metadata, the minimum and maximum zoom both come out as 3, the only
        // zoom in the tiles table, and the map is marked as TMS.
        assertEquals(listOf(3, 3, 1), listOf(m.minZoom, m.maxZoom, if (m.schemeTms) 1 else 0))
        assertTrue(File(m.localPath!!).isFile)
        // Each row holds a top line with the name, the switch and the remove button, and the
        // opacity slider below it; the child indexes here follow that layout.
        val row = list.getChildAt(0) as ViewGroup
        val top = row.getChildAt(0) as ViewGroup
        assertEquals("Harbour", (top.getChildAt(0) as TextView).text.toString())

        // Switched on: the main map shows it, the slider fades it
        top.getChildAt(1).performClick()
        idle()
        assertTrue((top.getChildAt(1) as SwitchCompat).isChecked)
        assertEquals("visible", layer(main, "custom-lyr-${m.id}")!!.visibility.value)
        (row.getChildAt(1) as SeekBar).progress = 40
        idle()
        // Slider progress 40 becomes opacity 0.4, so the slider is read as a percentage.
        assertEquals(0.4f, (layer(main, "custom-lyr-${m.id}") as RasterLayer).rasterOpacity.value)

        // The tile server answers the map's tile with the PNG, rows flipped from TMS; others are 404
        val tile = get("/tile/${m.id}/3/2/6.png")
        // At zoom 3 there are 8 rows, so the stored TMS row 1 is served as XYZ row 8 − 1 − 1 = 6.
        // Asking for XYZ row 1 means TMS row 6, where nothing is stored, hence the 404.
        assertEquals(200, tile.first)
        assertArrayEquals(png, tile.second)
        assertEquals(404, get("/tile/${m.id}/3/2/1.png").first)

        // Remove: gone from the list, the store, the files, the map and the server
        top.getChildAt(2).performClick()
        idle()
        assertEquals(0, list.childCount)
        assertTrue(CustomMapsStore.load(main).isEmpty())
        assertFalse(File(m.localPath!!).exists())
        assertNull(layer(main, "custom-lyr-${m.id}"))
        assertEquals(404, get("/tile/${m.id}/3/2/6.png").first)
    }
}
