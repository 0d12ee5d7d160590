/*
 * Defines intent action names for overlay opacity, toggle and removal events, plus extra keys that
 * carry the overlay id and opacity.
 */
package com.example.uwisviewer.maps

/**
 * Действия и extra для событий кастомных подложек.
 */

const val ACTION_CUSTOM_MAP_OPACITY_CHANGED = "com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_OPACITY_CHANGED"
const val ACTION_CUSTOM_MAP_TOGGLED = "com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_TOGGLED"
const val ACTION_CUSTOM_MAP_REMOVED = "com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_REMOVED"
const val EXTRA_CUSTOM_MAP_ID = "extra_custom_map_id"
// Float 0..1 with ACTION_CUSTOM_MAP_OPACITY_CHANGED
const val EXTRA_CUSTOM_MAP_OPACITY = "extra_custom_map_opacity"
