/*
 * Holds one user-added tile overlay: its source URI, zoom range, TMS row flag, enabled state and
 * optional local file path.
 */
package com.example.uwisviewer.maps

import android.net.Uri
import java.util.UUID

/** Описание кастомной подложки */
data class CustomMap(
    val id: String = UUID.randomUUID().toString().take(8),
    val type: Type,                 // XYZDIR | MBTILES
    val name: String,               // для UI
    val uri: Uri,                   // путь/URI источника
    val minZoom: Int,
    val maxZoom: Int,
    val schemeTms: Boolean = false,
    val enabled: Boolean = false,
    val localPath: String? = null,
) {
    /**
     * Saved by name and parsed back with valueOf, so renaming a constant breaks loading of stored
     * lists.
     */
    enum class Type { MBTILES, XYZDIR }
}
