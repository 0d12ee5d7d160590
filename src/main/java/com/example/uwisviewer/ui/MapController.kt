package com.example.uwisviewer.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.wire.MarkDirectory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/** Draws the app's data on the map's style. */
class MapController {

    fun init(style: Style, map: MapLibreMap, status: TextView, context: Context) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun setSuppressInitialWorldView(suppress: Boolean) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun attachPulseView(view: View) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun setUserMarkUi(activity: FragmentActivity, onSave: (UserMark) -> Unit, onDelete: (Int) -> Unit) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun updateUserMarkOnMap(mark: UserMark) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun removeUserMarkFromMap(id: Int) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun allowOneTimeAutoFit() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun markInitialViewSet() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun setAutoFitEnabled(enabled: Boolean) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun normalizeMapStack(style: Style) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun renderImportedTracks() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun updateUserLocation(lon: Double, lat: Double) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun setUserLocationVisible(visible: Boolean) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    fun setStaticMarks(marks: List<MarkDirectory.StaticMark>) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }
}
