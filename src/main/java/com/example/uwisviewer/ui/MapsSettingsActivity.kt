package com.example.uwisviewer.ui

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import com.example.uwisviewer.ACTION_PREVIEW_BASEMAP
import com.example.uwisviewer.CustomMapIdMatcher
import com.example.uwisviewer.EXTRA_BASEMAP_MODE
import com.example.uwisviewer.PREF_BASEMAP_MODE
import com.example.uwisviewer.R
import com.example.uwisviewer.databinding.ActivityMapsSettingsBinding
import com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_OPACITY_CHANGED
import com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_REMOVED
import com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_TOGGLED
import com.example.uwisviewer.maps.CustomMap
import com.example.uwisviewer.maps.CustomMapsStore
import com.example.uwisviewer.maps.EXTRA_CUSTOM_MAP_ID
import com.example.uwisviewer.maps.EXTRA_CUSTOM_MAP_OPACITY
import java.io.File

/** Base map choice (previewed on the open map) and the custom MBTiles / XYZ maps with their switches. */
class MapsSettingsActivity : AppCompatActivity() {

    private lateinit var b: ActivityMapsSettingsBinding

    /**
     * Any MIME type is accepted. A file that is not an MBTiles database fails during import and
     * shows import_err.
     */
    private val pickMbtiles = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { add { addMbtiles(it) } }
    }
    private val pickXyz = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { add { addXyz(it) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMapsSettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Preselect what the main screen shows, then follow the user's choice
        when (intent.getStringExtra(EXTRA_BASEMAP_MODE)) {
            "satellite" -> b.rbSat.isChecked = true
            "osm" -> b.rbOsm.isChecked = true
        }
        // Each change is saved, then broadcast within this package, so the open map previews it at
        // once.
        b.groupBase.setOnCheckedChangeListener { _, checkedId ->
            val mode = if (checkedId == R.id.rbSat) "satellite" else "osm"
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_BASEMAP_MODE, mode).apply()
            sendBroadcast(Intent(ACTION_PREVIEW_BASEMAP).setPackage(packageName).putExtra(EXTRA_BASEMAP_MODE, mode))
        }

        b.btnAddMbtiles.setOnClickListener { pickMbtiles.launch(arrayOf("*/*")) }
        b.btnAddXyz.setOnClickListener { pickXyz.launch(null) }
        CustomMapsStore.load(this).forEach(::addRow)
    }

    /** Stores and lists a picked map (added switched off); the copy and the queries run off the UI thread. */
    private fun add(read: () -> CustomMap) = Thread {
        // Any exception from the copy, the queries or the folder listing becomes a failure.
        val result = runCatching(read)
        runOnUiThread {
            // On failure nothing is stored and no row is added.
            val m = result.getOrElse {
                Toast.makeText(this, R.string.import_err, Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            // The store is reloaded before appending, so maps saved by earlier imports are kept.
            CustomMapsStore.save(this, CustomMapsStore.load(this) + m)
            addRow(m)
        }
    }.start()

    /** Copies the file into the app's files; name, zooms and scheme from its metadata. */
    private fun addMbtiles(uri: Uri): CustomMap {
        // The blank's id names the copied file. copy() keeps that id, so the stored map and its
        // file stay paired.
        val blank = CustomMap(type = CustomMap.Type.MBTILES, name = "", uri = uri, minZoom = 0, maxZoom = 22)
        val file = File(filesDir, "maps/${blank.id}.mbtiles").apply { parentFile!!.mkdirs() }
        // The whole file is copied first because SQLiteDatabase opens a file path, not a content
        // Uri.
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val meta = mutableMapOf<String, String>()
            db.rawQuery("SELECT name, value FROM metadata", null).use { c ->
                while (c.moveToNext()) meta[c.getString(0)] = c.getString(1)
            }
            // Zooms missing from the metadata: the tiles' own range
            val zooms = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) to c.getInt(1) else null
            }
            // The name falls back from metadata to the document's display name to the Uri's last
            // segment. The zooms fall back from metadata to the tiles' range to 0..22.
            return blank.copy(
                name = meta["name"] ?: DocumentFile.fromSingleUri(this, uri)?.name ?: uri.lastPathSegment.orEmpty(),
                minZoom = meta["minzoom"]?.toIntOrNull() ?: zooms?.first ?: 0,
                maxZoom = meta["maxzoom"]?.toIntOrNull() ?: zooms?.second ?: 22,
                schemeTms = meta["scheme"] != "xyz", // MBTiles rows are TMS by spec
                localPath = file.path
            )
        }
    }

    /** Keeps read access to the folder; its numeric subfolders are the zoom levels. */
    private fun addXyz(uri: Uri): CustomMap {
        // Persisted so the folder stays readable after the app restarts.
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val root = DocumentFile.fromTreeUri(this, uri)!!
        // Subfolders with non-numeric names are ignored. With no numeric subfolder the range is
        // 0..22.
        val zooms = root.listFiles().filter { it.isDirectory }.mapNotNull { it.name?.toIntOrNull() }
        return CustomMap(
            type = CustomMap.Type.XYZDIR, name = root.name ?: uri.lastPathSegment.orEmpty(), uri = uri,
            minZoom = zooms.minOrNull() ?: 0, maxZoom = zooms.maxOrNull() ?: 22
        )
    }

    private fun addRow(m: CustomMap) {
        val same = CustomMapIdMatcher(m.id)
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val top = LinearLayout(this)
        top.addView(TextView(this).apply { text = m.name }, LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(SwitchCompat(this).apply {
            isChecked = m.enabled
            setOnCheckedChangeListener { _, on ->
                CustomMapsStore.save(context, CustomMapsStore.load(context).map { if (same(it)) it.copy(enabled = on) else it })
                notifyMap(ACTION_CUSTOM_MAP_TOGGLED, m.id)
            }
        })
        top.addView(Button(this).apply {
            setText(R.string.delete)
            setOnClickListener {
                CustomMapsStore.save(context, CustomMapsStore.load(context).filterNot(same))
                // Only MBTiles imports have a local copy to delete; XYZ folders are left in place.
                m.localPath?.let { File(it).delete() }
                b.listContainer.removeView(row)
                notifyMap(ACTION_CUSTOM_MAP_REMOVED, m.id)
            }
        })
        row.addView(top)
        // Opacity 0..100 %; the layer shows fully when switched on
        row.addView(SeekBar(this).apply {
            max = 100
            progress = 100
            // Progress 0..100 is sent as 0.0..1.0, e.g. 40 → 0.4.
            setOnSeekBarChangeListener(SimpleSeekListener { p ->
                notifyMap(ACTION_CUSTOM_MAP_OPACITY_CHANGED, m.id) { putExtra(EXTRA_CUSTOM_MAP_OPACITY, p / 100f) }
            })
        })
        b.listContainer.addView(row)
    }

    /**
     * Every broadcast stays within this package and carries the map id.
     */
    private fun notifyMap(action: String, id: String, extras: Intent.() -> Unit = {}) =
        sendBroadcast(Intent(action).setPackage(packageName).putExtra(EXTRA_CUSTOM_MAP_ID, id).apply(extras))
}
