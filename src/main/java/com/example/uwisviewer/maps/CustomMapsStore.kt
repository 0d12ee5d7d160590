/*
 * Stores the whole overlay list as one JSON array string in private SharedPreferences and rebuilds
 * CustomMap objects from it. Each save call replaces the entire stored array. load returns an
 * empty list when nothing has been saved yet.
 */
package com.example.uwisviewer.maps

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object CustomMapsStore {
    private const val PREF = "custom_maps_store"
    private const val KEY = "items"

    fun load(ctx: Context): List<CustomMap> {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The "[]" default makes a first run parse to an empty array.
        val json = sp.getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(json)
        val out = mutableListOf<CustomMap>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing id, type or uri, or an unknown type name, throws and aborts the whole
            // load. Other fields fall back to defaults: zooms 0..22, name equal to id, both flags
            // false.
            out += CustomMap(
                id = o.getString("id"),
                type = CustomMap.Type.valueOf(o.getString("type")),
                name = o.optString("name", o.getString("id")),
                uri = Uri.parse(o.getString("uri")),
                minZoom = o.optInt("minZoom", 0),
                maxZoom = o.optInt("maxZoom", 22),
                schemeTms = o.optBoolean("schemeTms", false),
                enabled = o.optBoolean("enabled", false),
                localPath = o.optString("localPath", "").takeIf { it.isNotBlank() }
            )
        }
        return out
    }

    fun save(ctx: Context, list: List<CustomMap>) {
        val arr = JSONArray()
        for (m in list) {
            val o = JSONObject()
            o.put("id", m.id)
            o.put("type", m.type.name)
            o.put("name", m.name)
            o.put("uri", m.uri.toString())
            o.put("minZoom", m.minZoom)
            o.put("maxZoom", m.maxZoom)
            o.put("schemeTms", m.schemeTms)
            o.put("enabled", m.enabled)
            // A null localPath is left out, and load turns an absent or blank value back into
            // null.
            if (m.localPath != null) o.put("localPath", m.localPath)
            arr.put(o)
        }
        // apply writes asynchronously, so the data may not be on disk yet when save returns.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, arr.toString())
            .apply()
    }
}
