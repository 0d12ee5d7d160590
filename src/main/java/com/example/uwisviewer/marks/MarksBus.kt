package com.example.uwisviewer.marks

/** Broadcast action names for user marker changes. */
object MarksBus {
    /**
     * Receivers must register for this exact string to be told about marker changes.
     */
    const val ACTION_USER_MARKS_CHANGED = "com.example.uwisviewer.ACTION_USER_MARKS_CHANGED"
}
