/*
 * Holds a recording session's identity, display name and start/end times.
 */
package com.example.uwisviewer.track

data class SessionMeta(
    val id: SessionId,
    var name: String,
    var startedAt: Long,
    var endedAt: Long? = null
)
