/*
 * Saves dive-session tracks in app-private storage, one "s_<id>" directory per session holding
 * meta.json and an append-only points.ndjson, and rebuilds them on load. init must run first;
 * otherwise dirFor, loadAll and deleteAll throw IllegalStateException. The enabled flag gates only
 * the session and point writes, not loading or deletion. writeMeta and appendPoint synchronize on
 * this object, so meta writes and point appends never interleave.
 */
package com.example.uwisviewer.track

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlin.text.Charsets
import org.json.JSONObject

object TrackAutosave {
    @Volatile private var enabled: Boolean = true

    private lateinit var rootDir: File
    /**
     * Set last in init, so once checkInit passes, rootDir is already assigned.
     */
    @Volatile private var initialized = false

    /**
     * Calling again replaces rootDir and resets enabled to defaultEnabled, overriding any earlier
     * setEnabled.
     */
    @Synchronized fun init(context: Context, defaultEnabled: Boolean = true) {
        rootDir = File(context.applicationContext.filesDir, "tracks")
        if (!rootDir.exists()) rootDir.mkdirs()
        enabled = defaultEnabled
        initialized = true
    }

    fun setEnabled(on: Boolean) {
        enabled = on
    }

    fun isEnabled(): Boolean = enabled

    private fun checkInit() {
        check(initialized) { "TrackAutosave.init(context) must be called before use." }
    }

    private fun dirFor(sessionId: SessionId): File {
        checkInit()
        return File(rootDir, "s_${sessionId.id}")
    }

    fun onSessionStarted(meta: SessionMeta) {
        if (!enabled) return
        val d = dirFor(meta.id); if (!d.exists()) d.mkdirs()
        writeMeta(meta)
    }

    /**
     * Rewrites meta.json in full, so an endedAt set on meta is saved here.
     */
    fun onSessionEnded(meta: SessionMeta) {
        if (!enabled) return
        writeMeta(meta)
    }

    @Synchronized
    private fun writeMeta(meta: SessionMeta) {
        val d = dirFor(meta.id); if (!d.exists()) d.mkdirs()
        val f = File(d, "meta.json")
        val o = JSONObject().apply {
            put("id", meta.id.id)
            put("name", meta.name)
            put("startedAt", meta.startedAt)
            // A null endedAt is left out, and loadAll reads it back as null through
            // has("endedAt").
            meta.endedAt?.let { put("endedAt", it) }
        }
        // write atomically: temp -> rename
        val tmp = File(d, "meta.json.tmp")
        tmp.writeText(o.toString(), Charsets.UTF_8)
        // If the first rename fails, the old meta.json is deleted and the rename is tried once
        // more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    @Synchronized
    fun appendPoint(sessionId: SessionId, key: DiverKey, p: TrackPoint) {
        if (!enabled) return
        val d = dirFor(sessionId); if (!d.exists()) d.mkdirs()
        val f = File(d, "points.ndjson") // one file; we include key per line
        FileOutputStream(f, /*append*/true).use { fo ->
            OutputStreamWriter(fo, Charsets.UTF_8).use { w ->
                val o = JSONObject().apply {
                    put("t", p.tMillis)
                    put("id", key.id)
                    put("alias", key.alias)
                    put("lat", p.lat)
                    put("lon", p.lon)
                    // Depth key "d" is written only when the depth is known.
                    p.depthM?.let { put("d", it) }
                }
                w.appendLine(o.toString())
                w.flush()
                // fsync pushes the appended line to storage; any failure is ignored, so the line
                // is only flushed to the OS.
                try { fo.fd.sync() } catch (_: Throwable) {}
            }
        }
    }

    fun loadAll(): Map<SessionId, Pair<SessionMeta, Map<DiverKey, List<TrackPoint>>>> {
        checkInit()
        if (!rootDir.exists()) return emptyMap()
        val out = linkedMapOf<SessionId, Pair<SessionMeta, Map<DiverKey, List<TrackPoint>>>>()
        rootDir.listFiles()?.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            val metaF = File(dir, "meta.json")
            // Missing or unparsable meta gives null instead of aborting the whole load.
            val meta = if (metaF.exists()) {
                runCatching {
                    val o = JSONObject(metaF.readText(Charsets.UTF_8))
                    SessionMeta(
                        id = SessionId(o.getLong("id")),
                        name = o.optString("name", "Recovered ${o.optLong("id")}"),
                        startedAt = o.optLong("startedAt"),
                        endedAt = if (o.has("endedAt")) o.getLong("endedAt") else null
                    )
                }.getOrNull()
            } else null

            // Takes the id from meta, else from the directory name; a directory like "s_abc" with
            // no readable meta is skipped.
            val sid = meta?.id ?: dir.name.removePrefix("s_").toLongOrNull()?.let { SessionId(it) } ?: return@forEach
            val keyed = linkedMapOf<DiverKey, MutableList<TrackPoint>>()
            val ndjson = File(dir, "points.ndjson")
            if (ndjson.exists()) {
                ndjson.forEachLine { line ->
                    if (line.isBlank()) return@forEachLine
                    // Bad lines are skipped one by one, so a truncated last line does not lose
                    // earlier points.
                    val o = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                    // Points are grouped by id and alias; missing fields default to 0 and "".
                    val key = DiverKey(id = o.optInt("id"), alias = o.optString("alias", ""))
                    val p = TrackPoint(
                        tMillis = o.optLong("t"),
                        lat = o.optDouble("lat"),
                        lon = o.optDouble("lon"),
                        depthM = if (o.has("d")) o.optDouble("d") else null
                    )
                    keyed.getOrPut(key) { mutableListOf() }.add(p)
                }
            }
            // A session without meta gets the load time as its startedAt.
            out[sid] = (meta ?: SessionMeta(sid, "Recovered $sid", System.currentTimeMillis())) to keyed
        }
        return out.mapValues { it.value.first to it.value.second }
    }

    fun deleteSession(id: SessionId) {
        // Not gated by enabled.
        dirFor(id).deleteRecursively()
    }

    fun deleteAll() {
        checkInit()
        rootDir.deleteRecursively()
        // Recreates the empty root so later writes work without calling init again.
        rootDir.mkdirs()
    }
}
