package com.example.uwisviewer.ui

import android.graphics.Color

object AlertTheme {
    /** 60 segundos */
    const val DURATION_MS: Long = 60_000L

    /** Paleta rojo→amarillo→verde por prioridad (0..9) */
    fun colorForPriority(p: Int?): Int {
        // Null becomes 5; e.g. 5 gives t≈0.556, so red 113, green 141.
        val pr = (p ?: 5).coerceIn(0, 9)
        val t = pr / 9f
        val r = (255 * (1f - t)).toInt()
        val g = (255 * t).toInt()
        val b = 0
        return Color.rgb(r, g, b)
    }

    /** Detección simple de brillo para decidir color de texto */
    fun isDark(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // Weighted sum of 0..255 channels; below 140 counts as dark.
        val lum = 0.299 * r + 0.587 * g + 0.114 * b
        return lum < 140.0
    }
}
