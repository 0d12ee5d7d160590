/*
 * Wraps a numeric session id; toString prints only the number, for example 42.
 */
package com.example.uwisviewer.track

data class SessionId(val id: Long) {
    override fun toString(): String = id.toString()
}
