package com.example.uwisviewer.util

import android.graphics.Color
import kotlin.math.abs

object ColorUtil {

    /** "#RRGGBB" → Int, bei leerer oder ungültiger Eingabe null. */
    fun parseColorOrNull(hex: String?): Int? = try {
        // Any parse failure returns null instead of throwing.
        if (hex.isNullOrBlank()) null else Color.parseColor(hex.trim())
    } catch (_: Throwable) { null }

    /** Stabile Farbe aus diverId. */
    fun colorForDiverId(diverId: Int): Int {
        // Hue in 57°-Schritten über den Farbkreis verteilen
        val h = (abs(diverId * 57) % 360).toFloat()
        // Hue steps 57° per id: id 3 gives 171°. Ids 120 apart share a colour.
        val hsv = floatArrayOf(h, 0.70f, 0.95f)
        return Color.HSVToColor(hsv)
    }

    /** Hex-Helper: Int → "#RRGGBB". */
    fun toHex(color: Int): String = String.format("#%06X", 0xFFFFFF and color)
}
