/*
 * Callback for AlarmEvents, which AlarmCenter posts to the main thread.
 */
package com.example.uwisviewer.wire

interface AlarmListener {
    fun onAlarm(event: AlarmEvent)
}
