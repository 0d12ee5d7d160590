package com.example.uwisviewer.track

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * In-memory logger for accepted diver positions.
 * - Multiple sessions with names
 * - Auto-new-session after idle gap
 */
object TrackLogger {

    private val tracks = LinkedHashMap<SessionId, MutableMap<DiverKey, MutableList<TrackPoint>>>()
    private val colors = LinkedHashMap<SessionId, MutableMap<DiverKey, Int?>>()

    private val sessions = mutableListOf<SessionMeta>()
    private var current: SessionId? = null
    private var lastPointAtMs: Long = 0L
    var autoNewSessionIfIdleMs: Long = 15 * 60 * 1000L

    /** Initializes storage. If autosave is enabled, loads existing sessions
     * from disk and continues appending to the most recent open session. */
    @Synchronized
    fun init(context: Context, autosaveEnabled: Boolean = true) {
        TrackAutosave.init(context, autosaveEnabled)
        // Reset in-memory structures
        try { tracks.clear() } catch (_: Throwable) {}
        try { colors.clear() } catch (_: Throwable) {}
        try { sessions.clear() } catch (_: Throwable) {}
        if (TrackAutosave.isEnabled()) {
            for ((sid, pair) in TrackAutosave.loadAll()) {
                val meta = pair.first
                sessions += meta
                val perSession = tracks.getOrPut(sid) { LinkedHashMap() }
                pair.second.forEach { (dk, pts) ->
                    perSession[dk] = pts.toMutableList()
                }
            }
            // Resume the most recent open session if any, else latest
            current = sessions.filter { it.endedAt == null }
                .maxByOrNull { it.startedAt }?.id
                ?: sessions.maxByOrNull { it.startedAt }?.id
        } else {
            // With autosave off, nothing is loaded, so the first logged fix opens a new session.
            current = null
        }
    }

    /** Starts a new session; if a session is open, it will be ended first. */
    @Synchronized
    fun startSession(name: String? = null): SessionId {
        // The open session gets its endedAt before the new one is added, so at most one session is
        // open after this call.
        endSession()
        val now = System.currentTimeMillis()
        val sid = SessionId(now)
        val meta = SessionMeta(
            id = sid,
            name = name ?: defaultSessionName(now),
            startedAt = now
        )
        sessions += meta
        current = sid
        TrackAutosave.onSessionStarted(meta)
        return sid
    }

    /** Ends the current session (if any). */
    @Synchronized
    fun endSession() {
        val sid = current ?: return
        sessions.firstOrNull { it.id == sid }?.let {
            // endedAt is stamped only once, so autosave hears of each ending at most once.
            if (it.endedAt == null) {
                it.endedAt = System.currentTimeMillis()
                TrackAutosave.onSessionEnded(it)
            }
        }
        current = null
    }

    /** Returns current session metadata if any. */
    @Synchronized
    fun activeSession(): SessionMeta? =
        current?.let { sid -> sessions.firstOrNull { it.id == sid } }

    /** Lists all sessions. */
    @Synchronized
    fun listSessions(): List<SessionMeta> = sessions.toList()

    /** Ensures there is an active session, creating one if needed or if idle too long. */
    private fun ensureActiveSession(now: Long) {
        // The 0 check keeps the very first fix from counting as idle. With the default 900000 ms
        // (15 min), a fix at t + 900000 after one at t opens a new session. The gap is measured in
        // fix times, not wall-clock time.
        val needNew = current == null ||
                (lastPointAtMs != 0L && now - lastPointAtMs >= autoNewSessionIfIdleMs)
        if (needNew) startSession()
    }

    private fun defaultSessionName(ts: Long): String {
        val fmt = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
        // Uses the device's time zone, so the default name depends on where the clock is set.
        val zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneId.systemDefault())
        return "Dive ${fmt.format(zdt)}"
    }

    /**
     * Logs an accepted fix. If no session is open or the previous point is too old,
     * a new session is started automatically.
     */
    @Synchronized
    fun logAcceptedFix(diverId: Int, alias: String, lat: Double, lon: Double, depthM: Double?, tMillis: Long) {
        ensureActiveSession(tMillis)
        // Never null here, because ensureActiveSession starts a session whenever none is open.
        val sid = current!!
        // The same diverId with a different alias is a separate key, so it gets its own track and
        // color.
        val key = DiverKey(diverId, alias)
        val pt = TrackPoint(tMillis, lat, lon, depthM)

        val sessionMap = tracks.getOrPut(sid) { LinkedHashMap() }
        val list = sessionMap.getOrPut(key) { mutableListOf() }
        list += pt

        lastPointAtMs = tMillis
        TrackAutosave.appendPoint(sid, key, pt)
    }

    /** Sets a custom color (ARGB) for this diver key in the current session. */
    @Synchronized
    fun setColor(diverId: Int, alias: String, argb: Int) {
        // A color is ignored without an active session, and it is kept per session, so it does not
        // carry over to the next one.
        val sid = current ?: return
        colors.getOrPut(sid) { LinkedHashMap() }[DiverKey(diverId, alias)] = argb
    }

    /**
     * Returns a snapshot "session -> (meta, diver -> (color, points))".
     * Maps and point lists are copies.
     */
    @Synchronized
    fun snapshot(): Map<SessionId, Pair<SessionMeta, Map<DiverKey, Pair<Int?, List<TrackPoint>>>>> {
        val out = LinkedHashMap<SessionId, Pair<SessionMeta, Map<DiverKey, Pair<Int?, List<TrackPoint>>>>>()
        for (meta in sessions) {
            val sid = meta.id
            val perDiver = tracks[sid] ?: emptyMap<DiverKey, List<TrackPoint>>()
            val perColor = colors[sid] ?: emptyMap<DiverKey, Int?>()
            val copy = LinkedHashMap<DiverKey, Pair<Int?, List<TrackPoint>>>()
            for ((k, v) in perDiver) {
                // The color is null when none was set. Sessions without points map to an empty
                // map.
                copy[k] = perColor[k] to v.toList()
            }
            out[sid] = meta to copy
        }
        return out
    }

    @Synchronized
    fun clearSession(id: SessionId) {
        tracks.remove(id)
        colors.remove(id)
        sessions.removeAll { it.id == id }
        // Dropping current makes the next logged fix start a fresh session.
        if (current == id) current = null
        TrackAutosave.deleteSession(id)
    }
}
