/*
 * Holds user marks in a process-wide map keyed by id and hands out new ids from a counter. load
 * and importCsv each replace the whole map and set the counter to one past the highest id they
 * read. save writes the current map to a JSON file in filesDir, and exportCsv renders it as
 * semicolon-separated text, both in map order. Changes made through upsert or delete live only in
 * memory until save is called.
 */
package com.example.uwisviewer.marks

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger

/** In-memory registry of user markers (JSON + CSV export). */
object UserMarksStore {

    /**
     * Insertion order is kept, so all(), the JSON file and the CSV list marks in the order they
     * were first added; upserting an existing id keeps its position.
     */
    private val marks = LinkedHashMap<Int, UserMark>()
    private val nextId = AtomicInteger(1)

    /**
     * Returns a new list, so later map changes don't alter it, but the UserMark objects in it are
     * the same instances.
     */
    fun all(): List<UserMark> = marks.values.toList()

    fun get(id: Int): UserMark? = marks[id]

    fun upsert(m: UserMark) {
        marks[m.id] = m
    }

    fun delete(id: Int) {
        marks.remove(id)
    }

    fun newId(): Int = nextId.getAndIncrement()

    fun load(context: Context) {
        // The map is cleared before the file check, so a missing file leaves the store empty and
        // the counter unchanged.
        marks.clear()
        val f = File(context.filesDir, FILE_JSON)
        if (!f.exists()) return
        // Only an unreadable or malformed file is ignored
        val arr = runCatching { JSONArray(f.readText()) }.getOrNull() ?: return
        // The counter moves past the highest id found: ids 3 and 7 give nextId 8, and an empty
        // array gives 1.
        var maxId = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing or empty alias or desc becomes null; depth is null only when the key is
            // absent.
            val m = UserMark(
                id = o.getInt("id"),
                lon = o.getDouble("lon"),
                lat = o.getDouble("lat"),
                alias = o.optString("alias", "").ifBlank { null },
                description = o.optString("desc", "").ifBlank { null },
                depthM = if (o.has("depth")) o.optDouble("depth") else null
            )
            marks[m.id] = m
            if (m.id > maxId) maxId = m.id
        }
        nextId.set(maxId + 1)
    }

    fun save(context: Context) {
        val arr = JSONArray()
        for (m in marks.values) {
            val o = JSONObject()
            o.put("id", m.id)
            o.put("lon", m.lon)
            o.put("lat", m.lat)
            // Null fields are left out rather than written as JSON null, and load reads a missing
            // key back as null.
            m.alias?.let { o.put("alias", it) }
            m.description?.let { o.put("desc", it) }
            m.depthM?.let { o.put("depth", it) }
            arr.put(o)
        }
        // Rewrites the whole file with the current map.
        File(context.filesDir, FILE_JSON).writeText(arr.toString())
    }

    /** CSV: id;lon;lat;alias;depth;description */
    fun exportCsv(): String {
        val sb = StringBuilder()
        // importCsv discards this first line with drop(1), whatever it contains.
        sb.append("id;lon;lat;alias;depth;description\n")
        for (m in marks.values) {
            sb.append(m.id).append(';')
                .append(m.lon).append(';')
                .append(m.lat).append(';')
                .append((m.alias ?: "").replace(';', '_')).append(';')
                .append(m.depthM?.toString() ?: "").append(';')
                .append((m.description ?: "").replace('\n', ' ').replace(';', '_')).append('\n')
        }
        return sb.toString()
    }

    fun importCsv(csv: String) {
        marks.clear()
        var maxId = 0
        // Rows with fewer than six fields or an unparsable id, lon or lat are skipped, while a bad
        // depth just becomes null.
        csv.lineSequence().drop(1).forEach { line ->
            if (line.isBlank()) return@forEach
            val p = line.split(';')
            if (p.size < 6) return@forEach
            val id = p[0].toIntOrNull() ?: return@forEach
            val lon = p[1].toDoubleOrNull() ?: return@forEach
            val lat = p[2].toDoubleOrNull() ?: return@forEach
            val alias = p[3].ifBlank { null }
            val depth = p[4].ifBlank { null }?.toDoubleOrNull()
            // Fields from the sixth on are rejoined, so a description "a;b" splits into two parts
            // and comes back as "a;b".
            val desc = p.subList(5, p.size).joinToString(";").ifBlank { null }
            val m = UserMark(id, lon, lat, alias, desc, depth)
            // A repeated id overwrites the earlier row but keeps that row's position.
            marks[m.id] = m
            if (m.id > maxId) maxId = m.id
        }
        nextId.set(maxId + 1)
    }

    private const val FILE_JSON = "user_marks.json"
}
