package com.example.uwisviewer.wire

/**
 * Ein kompaktes UI-Event.
 */
data class AlarmEvent(
    val title: String,
    val body: String,
    val alarmId: Int,
    val senderDiverId: Int,
    val priority: Int = 0,
    val requiresAck: Boolean = false
)
