/*
 * Keeps per-diver alias and unit serial strings in concurrent maps and builds a display name from
 * them. The setters trim and truncate input and ignore null or empty results, so they never erase
 * a stored value; only clear removes entries.
 */
package com.example.uwisviewer.wire

import java.util.concurrent.ConcurrentHashMap

/**
 * Speichert Kopf-Daten (Alias/Serial) pro diverId.
 * Thread-safe, leichtgewichtig.
 */
object DiverDirectory {

    private val aliasById = ConcurrentHashMap<Int, String>()
    private val serialById = ConcurrentHashMap<Int, String>()

    fun setAlias(diverId: Int, alias: String?) {
        // The alias is capped at 6 characters, so "  ABCDEFGH " stores "ABCDEF".
        val trimmed = alias?.trim()?.take(6)
        if (!trimmed.isNullOrEmpty()) aliasById[diverId] = trimmed
    }

    fun setUnitSerial(diverId: Int, unitSerial: String?) {
        // The serial is capped at 16 characters.
        val trimmed = unitSerial?.trim()?.take(16)
        if (!trimmed.isNullOrEmpty()) serialById[diverId] = trimmed
    }

    fun getAlias(diverId: Int): String? = aliasById[diverId]
    fun getUnitSerial(diverId: Int): String? = serialById[diverId]

    /** UI-fertiger Name (Alias und Serial, sonst eines davon, sonst fallback). */
    fun displayName(diverId: Int): String {
        val a = getAlias(diverId)
        val s = getUnitSerial(diverId)
        return when {
            !a.isNullOrBlank() && !s.isNullOrBlank() -> "$a ($s)"
            !a.isNullOrBlank() -> a
            !s.isNullOrBlank() -> s
            else -> "Diver #$diverId"
        }
    }

    fun clear() {
        aliasById.clear()
        serialById.clear()
    }
}
