package com.example.uwisviewer.maps

import android.util.Log
import org.maplibre.android.maps.Style

object DebugLayerHelper {

    /**
     * Диагностический дамп слоёв:
     * 1) печатает все style.layers в порядке списка,
     * 2) затем вызывает dumpForeignAboveCustom() и перечисляет слои-чужаков выше верхнего кастома.
     */
    fun dumpStyleLayers(style: Style, tag: String = "UWIS/DUMP") {
        // If reading the layers fails, an empty list is printed instead of throwing.
        val all = runCatching { style.layers.map { it.id } }.getOrDefault(emptyList())
        Log.d(tag, "===== LAYERS (${all.size}) =====")
        // The index is zero-padded to three digits, so 7 prints as 007.
        all.forEachIndexed { i, id -> Log.d(tag, "%03d  %s".format(i, id)) }
        Log.d(tag, "===============================")

        // Дополнительно: покажем «чужаков» над верхним кастомным слоем
        LayerOrchestrator.dumpForeignAboveCustom(style, "$tag/FOREIGN")
    }
}
