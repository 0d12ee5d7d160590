/*
 * Draws the app's live and stored data on a MapLibre style. init must run first with a loaded
 * style: it creates one GeoJSON source per kind of data and the layers that read them. Each update
 * keeps the latest position per diver, buoy or mark in a map, rebuilds that source's whole feature
 * list and pushes it through setFeatures, which also records it in drawn. centerToData fits the
 * camera to drawn plus the imported tracks, and requestAutoFit queues such a fit on the main
 * thread while the auto-fit flags allow it.
 */
package com.example.uwisviewer.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.maps.Layers
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarkDialogFragment
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.track.ImportedTracksStore
import com.example.uwisviewer.util.ColorUtil
import com.example.uwisviewer.wire.MarkDirectory
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textField
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloWidth
import org.maplibre.android.style.layers.PropertyFactory.textOffset
import org.maplibre.android.style.layers.PropertyFactory.textSize
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.Point
import java.util.Locale
import kotlin.math.hypot

/** Draws the app's data on the map's style: each kind in its own GeoJSON source, layers in Layers' order. */
class MapController {

    /**
     * Both stay null until init. Until then the drawing calls do nothing, though positions still
     * collect in the maps below.
     */
    private var style: Style? = null
    private var map: MapLibreMap? = null
    /**
     * Pixels per dp, which turns TAP_RADIUS_DP and FIT_PADDING_DP into pixels; it stays 1 until
     * init reads the display metrics.
     */
    private var density = 1f
    /**
     * Main-thread handler; requestAutoFit posts its camera fit here.
     */
    private val ui = Handler(Looper.getMainLooper())
    internal var pulseView: View? = null

    // Auto-fit: a fit allowed once, or fits until the first view is set while enabled
    private var suppressInitialWorldView = false
    private var autoFitEnabled = true
    private var oneTimeFit = false
    private var initialViewSet = false
    /**
     * True while a fit is queued on ui, so a burst of updates queues a single fit.
     */
    private var fitPosted = false

    private var userLocation: Point? = null
    private var userLocationVisible = true

    /** Diver id → its track as drawn (the logged sessions keep their own points). */
    internal val diverTracks = LinkedHashMap<Int, MutableList<Point>>()

    // Live positions as drawn: diver id → (position, depth), buoy index and dynamic mark id → position
    private val divers = LinkedHashMap<Int, Pair<Point, Double?>>()
    /**
     * Sorted by key, so buoys and dynamic marks go into their sources in index order.
     */
    private val buoys = sortedMapOf<Int, Point>()
    private val dynMarks = sortedMapOf<Int, Point>()
    /**
     * The diver ringed by the alert layer; null means no ring.
     */
    private var alertDiverId: Int? = null

    /** Source id → the features last set on it. */
    internal val drawn = HashMap<String, List<Feature>>()

    private var markActivity: FragmentActivity? = null
    /**
     * Readable from outside but set only through setUserMarkUi, like onUserMarkDelete.
     */
    var onUserMarkSave: ((UserMark) -> Unit)? = null
        private set
    var onUserMarkDelete: ((Int) -> Unit)? = null
        private set

    fun init(style: Style, map: MapLibreMap, status: TextView, context: Context) {
        this.style = style
        this.map = map
        density = context.resources.displayMetrics.density
        status.setText(R.string.status_ready)
        // Latitude 0, longitude 0 at zoom 1 shows the whole world until data arrives.
        if (!suppressInitialWorldView) map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 1.0))

        // Every source exists before any layer that names it is added.
        for (src in listOf(SRC_STATIC, SRC_DYN, SRC_TRACKS, SRC_DIVERS, SRC_BUOYS, SRC_USER_LOC, SRC_USER_MARKS, SRC_ALERT)) {
            style.addSource(GeoJsonSource(src))
        }
        // Layers are added in list order, each on top of those before. So each mark circle sits
        // under its label, the black 5 px track halo under the 3 px coloured line, and the red
        // alert ring comes last.
        listOf(
            markCircle("uwis-static-icon", SRC_STATIC, Color.rgb(0x66, 0xBB, 0x6A)),
            markLabel("uwis-static-label", SRC_STATIC),
            markCircle("uwis-dyn-icon", SRC_DYN, Color.rgb(0xAB, 0x47, 0xBC)),
            markLabel("uwis-dyn-label", SRC_DYN),
            LineLayer("uwis-diver-tracks-halo", SRC_TRACKS).withProperties(lineColor(Color.BLACK), lineWidth(5f)),
            LineLayer("uwis-diver-tracks-lyr", SRC_TRACKS).withProperties(lineColor(Expression.get("stroke")), lineWidth(3f)),
            CircleLayer("uwis-divers-circles", SRC_DIVERS).withProperties(
                circleRadius(10f), circleColor(Expression.get("stroke")), circleStrokeColor(Color.BLACK), circleStrokeWidth(1.5f)),
            SymbolLayer("uwis-divers-num", SRC_DIVERS).withProperties(textField(Expression.get("num")), textSize(12f), textColor(Color.BLACK)),
            markLabel("uwis-divers-depth", SRC_DIVERS),
            markCircle("uwis-buoys-circles", SRC_BUOYS, Color.rgb(0xFF, 0xEB, 0x3B)),
            markLabel("uwis-buoys-labels", SRC_BUOYS),
            CircleLayer("uwis-user-loc-stroke", SRC_USER_LOC).withProperties(circleRadius(9f), circleColor(Color.WHITE)),
            CircleLayer("uwis-user-loc-fill", SRC_USER_LOC).withProperties(circleRadius(6f), circleColor(Color.rgb(0x1E, 0x88, 0xE5))),
            markCircle("uwis-user-icon", SRC_USER_MARKS, Color.rgb(0xFF, 0xA7, 0x26)),
            markLabel("uwis-user-label", SRC_USER_MARKS),
            CircleLayer("uwis-divers-alert", SRC_ALERT).withProperties(
                circleRadius(16f), circleColor(Color.TRANSPARENT), circleStrokeColor(Color.RED), circleStrokeWidth(3f))
        ).forEach { style.addLayer(it) }
        // Hands the overlays just added to LayerOrchestrator for ordering, then draws the stored
        // user marks into their new source.
        LayerOrchestrator.normalizeUwisOverlays(style)
        renderUserMarks()
    }

    fun setSuppressInitialWorldView(suppress: Boolean) {
        suppressInitialWorldView = suppress
    }

    fun attachPulseView(view: View) {
        pulseView = view
    }

    /** Long press adds a mark, a tap on a drawn mark edits it; the dialog's answers go to these handlers. */
    fun setUserMarkUi(activity: FragmentActivity, onSave: (UserMark) -> Unit, onDelete: (Int) -> Unit) {
        markActivity = activity
        onUserMarkSave = onSave
        onUserMarkDelete = onDelete
        // With map still null, before init, neither listener is added.
        map?.addOnMapLongClickListener { p -> showMarkDialog(UserMarkDialogFragment.newInstance(p.longitude, p.latitude)) }
        // Returning false when no mark is near lets the click pass on to other map listeners; a
        // hit opens the edit dialog and consumes the click.
        map?.addOnMapClickListener { p -> userMarkAt(p)?.let { showMarkDialog(UserMarkDialogFragment.newInstance(it)) } ?: false }
    }

    private fun showMarkDialog(dialog: DialogFragment): Boolean {
        val fm = markActivity?.supportFragmentManager ?: return false
        // Showing after the activity saved its state would throw, so the dialog is skipped, yet
        // the event still counts as handled.
        if (!fm.isStateSaved) dialog.show(fm, "userMark")
        return true
    }

    // The drawn user mark within a finger's reach of the tapped point
    private fun userMarkAt(p: LatLng): Int? {
        val proj = map?.projection ?: return null
        val tap = proj.toScreenLocation(p)
        return UserMarksStore.all().firstOrNull { m ->
            val s = proj.toScreenLocation(LatLng(m.lat, m.lon))
            hypot(s.x - tap.x, s.y - tap.y) <= TAP_RADIUS_DP * density
        }?.id
    }

    /** Draws the user marks as the store holds them. */
    fun renderUserMarks() {
        setFeatures(SRC_USER_MARKS, UserMarksStore.all().map { markFeature(it.id, it.lon, it.lat, it.alias) })
        // Each drawing call asks for a fit, and requestAutoFit decides whether one happens.
        requestAutoFit()
    }

    /**
     * Both helpers ignore their argument and redraw all marks from UserMarksStore, so the store
     * must already hold the change.
     */
    fun updateUserMarkOnMap(mark: UserMark) = renderUserMarks()

    fun removeUserMarkFromMap(id: Int) = renderUserMarks()

    fun setStaticMarks(marks: List<MarkDirectory.StaticMark>) {
        setFeatures(SRC_STATIC, marks.map { markFeature(it.id, it.lon, it.lat, it.alias) })
        requestAutoFit()
    }

    fun updateUserLocation(lon: Double, lat: Double) {
        userLocation = Point.fromLngLat(lon, lat)
        drawUserLocation()
    }

    fun setUserLocationVisible(visible: Boolean) {
        userLocationVisible = visible
        drawUserLocation()
    }

    private fun drawUserLocation() =
        setFeatures(SRC_USER_LOC, listOfNotNull(userLocation?.takeIf { userLocationVisible }?.let { Feature.fromGeometry(it) }))

    /** Draws the diver tracks, each in its diver's colour. */
    internal fun drawDiverTracks() = setFeatures(SRC_TRACKS, diverTracks.map { (id, pts) ->
        Feature.fromGeometry(LineString.fromLngLats(pts)).apply { addStringProperty("stroke", ColorUtil.toHex(ColorUtil.colorForDiverId(id))) }
    })

    /** A diver's fix: its position, number and depth, one more point on its track. */
    fun updateDiver(id: Int, lon: Double, lat: Double, depthMeters: Double?) {
        // The latest fix replaces the diver's previous one, but the track gains one point per
        // call, repeats included.
        val p = Point.fromLngLat(lon, lat)
        divers[id] = p to depthMeters
        diverTracks.getOrPut(id) { mutableListOf() }.add(p)
        drawDiverTracks()
        drawDivers()
        requestAutoFit()
    }

    fun updateBuoy(index: Int, lon: Double, lat: Double) {
        buoys[index] = Point.fromLngLat(lon, lat)
        // Index 0 is labelled "Buoy"; any other index i is labelled "Support i".
        setFeatures(SRC_BUOYS, buoys.map { (i, p) -> markFeature(i, p.longitude(), p.latitude(), if (i == 0) "Buoy" else "Support $i") })
        requestAutoFit()
    }

    fun updateDynamicMark(id: Int, lon: Double, lat: Double) {
        dynMarks[id] = Point.fromLngLat(lon, lat)
        // The alias comes from the dynamic mark's stored meta; without one, markFeature labels it
        // "#id".
        setFeatures(SRC_DYN, dynMarks.map { (i, p) -> markFeature(i, p.longitude(), p.latitude(), MarkDirectory.getDynamicMeta(i)?.alias) })
        requestAutoFit()
    }

    /** Rings the diver who sent the alarm shown (null: none). */
    fun setAlertDiver(id: Int?) {
        // The ring is redrawn together with all divers.
        alertDiverId = id
        drawDivers()
    }

    private fun drawDivers() {
        setFeatures(SRC_DIVERS, divers.map { (id, d) ->
            Feature.fromGeometry(d.first).apply {
                addStringProperty("stroke", ColorUtil.toHex(ColorUtil.colorForDiverId(id)))
                addStringProperty("num", id.toString())
                // One decimal with Locale.US keeps a dot separator: 12.34 shows as "12.3 m". A
                // diver with no depth gets an empty label.
                addStringProperty("label", d.second?.let { "%.1f m".format(Locale.US, it) } ?: "")
            }
        })
        // A null id, or a diver with no fix yet, finds nothing and leaves the alert source empty.
        setFeatures(SRC_ALERT, listOfNotNull(divers[alertDiverId]?.let { Feature.fromGeometry(it.first) }))
    }

    /** A short blink of the status dot: a packet came. */
    fun pulse() {
        // Each packet drops the dot to 20 % opacity, then fades it back to full over 300 ms.
        pulseView?.run { alpha = 0.2f; animate().alpha(1f).setDuration(300).start() }
    }

    /** Clears the diver tracks drawn on the map; the logged sessions stay. */
    fun clearTracks() {
        // Only the tracks go; the divers' latest positions stay drawn.
        diverTracks.clear()
        drawDiverTracks()
    }

    /** One line layer per imported track, in the middle band below the custom-maps anchor. */
    fun renderImportedTracks() {
        // Works from ImportedTracksStore. First it removes the layers and sources of tracks no
        // longer stored, matched by id prefix. Then for each stored track it reuses or creates the
        // source, sets its features again, and adds the layer only if it is missing.
        val st = style ?: return
        val items = ImportedTracksStore.all()
        val keep = items.map { IMPORT_LYR + it.id }.toSet()
        st.layers.map { it.id }.filter { it.startsWith(IMPORT_LYR) && it !in keep }.forEach { id ->
            st.removeLayer(id)
            // The source id follows from the layer id: "uwis-import-lyr-7" maps to
            // "uwis-import-src-7".
            st.removeSource(IMPORT_SRC + id.removePrefix(IMPORT_LYR))
        }
        for (item in items) {
            val src = IMPORT_SRC + item.id
            ((st.getSource(src) as? GeoJsonSource) ?: GeoJsonSource(src).also { st.addSource(it) }).setGeoJson(item.features)
            if (st.getLayer(IMPORT_LYR + item.id) == null) {
                val line = LineLayer(IMPORT_LYR + item.id, src).withProperties(lineColor(Expression.get("stroke")), lineWidth(3f))
                LayerOrchestrator.addOrPlaceBelow(st, line, Layers.CUSTOM_ANCHOR_LYR)
            }
        }
        requestAutoFit()
    }

    fun allowOneTimeAutoFit() {
        // oneTimeFit makes autoFitWanted true whatever the other flags say.
        oneTimeFit = true
        requestAutoFit()
    }

    fun markInitialViewSet() {
        // Once set, automatic fits stop until allowOneTimeAutoFit is called.
        initialViewSet = true
    }

    fun setAutoFitEnabled(enabled: Boolean) {
        autoFitEnabled = enabled
    }

    /**
     * Example: auto-fit on and no view set yet gives true. After the first successful fit,
     * initialViewSet is true, so the result is false unless a one-time fit was allowed.
     */
    private fun autoFitWanted() = oneTimeFit || (autoFitEnabled && !initialViewSet)

    // Fits on the next frame, once the current drawing is done
    private fun requestAutoFit() {
        if (fitPosted || !autoFitWanted()) return
        fitPosted = true
        ui.post {
            // The flags are checked again when the fit runs, since they may have changed after
            // posting.
            fitPosted = false
            // Only a fit that found data uses up the one-time fit and marks the view set. With
            // nothing drawn the flags stay as they were, and a later update tries again.
            if (autoFitWanted() && centerToData()) {
                oneTimeFit = false
                initialViewSet = true
            }
        }
    }

    /** Moves the camera to show everything drawn (the user's own location aside); false with nothing drawn. */
    fun centerToData(): Boolean {
        if (style == null) return false
        val m = map ?: return false
        // Gathers the points of every source recorded in drawn except the user's location, plus
        // all imported track features. distinct counts each coordinate once, such as an alert ring
        // on the same spot as its diver.
        val pts = (drawn.filterKeys { it != SRC_USER_LOC }.values.flatten() +
            ImportedTracksStore.all().flatMap { it.features.features().orEmpty() })
            .flatMap { pointsOf(it.geometry()) }
            .map { LatLng(it.latitude(), it.longitude()) }.distinct()
        // A single point has no extent to fit bounds to, so it gets zoom 15. Otherwise the bounds
        // get 48 dp of padding, which is 144 px at density 3.
        when {
            pts.isEmpty() -> return false
            pts.size == 1 -> m.animateCamera(CameraUpdateFactory.newLatLngZoom(pts[0], SINGLE_POINT_ZOOM))
            else -> m.animateCamera(CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().apply { pts.forEach { include(it) } }.build(), (FIT_PADDING_DP * density).toInt()))
        }
        return true
    }

    /**
     * Only points, lines and multi-lines yield coordinates; any other geometry adds nothing to the
     * fit.
     */
    private fun pointsOf(g: Geometry?): List<Point> = when (g) {
        is Point -> listOf(g)
        is LineString -> g.coordinates()
        is MultiLineString -> g.coordinates().flatten()
        else -> emptyList()
    }

    /** Keeps basemaps and the middle band under their anchors and the UWIS overlays in order above. */
    fun normalizeMapStack(style: Style) {
        // Runs the general normalize first, then places the UWIS overlays.
        LayerOrchestrator.normalize(style)
        LayerOrchestrator.normalizeUwisOverlays(style)
    }

    private fun setFeatures(srcId: String, features: List<Feature>) {
        // A missing style or source returns here, before drawn is touched, so drawn keeps its old
        // features.
        val src = style?.getSource(srcId) as? GeoJsonSource ?: return
        drawn[srcId] = features
        src.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    private fun markFeature(id: Int, lon: Double, lat: Double, alias: String?) =
        Feature.fromGeometry(Point.fromLngLat(lon, lat)).apply {
            addNumberProperty("id", id)
            // A mark with id 5 and no alias is labelled "#5".
            addStringProperty("label", alias ?: "#$id")
        }

    private fun markCircle(id: String, src: String, color: Int): Layer = CircleLayer(id, src).withProperties(
        circleRadius(7f), circleColor(color), circleStrokeColor(Color.WHITE), circleStrokeWidth(1.5f))

    /**
     * The label sits 1.3 ems below its point, white with a black halo.
     */
    private fun markLabel(id: String, src: String): Layer = SymbolLayer(id, src).withProperties(
        textField(Expression.get("label")), textSize(12f), textColor(Color.WHITE),
        textHaloColor(Color.BLACK), textHaloWidth(1.5f), textOffset(arrayOf(0f, 1.3f)))

    private companion object {
        const val SRC_STATIC = "uwis-static-src"
        const val SRC_TRACKS = "uwis-diver-tracks-src"
        const val SRC_DYN = "uwis-dyn-src"
        const val SRC_DIVERS = "uwis-divers-src"
        const val SRC_BUOYS = "uwis-buoys-src"
        const val SRC_ALERT = "uwis-divers-alert-src"
        const val SRC_USER_LOC = "uwis-user-loc-src"
        const val SRC_USER_MARKS = "uwis-user-marks-src"
        // The track id completes these two prefixes, linking each imported layer to its source.
        const val IMPORT_LYR = "uwis-import-lyr-"
        const val IMPORT_SRC = "uwis-import-src-"
        // Both sizes are in dp and are multiplied by density before use.
        const val TAP_RADIUS_DP = 24f
        const val FIT_PADDING_DP = 48f
        const val SINGLE_POINT_ZOOM = 15.0
    }
}
