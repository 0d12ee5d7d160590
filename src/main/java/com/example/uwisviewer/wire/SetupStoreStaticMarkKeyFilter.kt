/*
 * Accepts a map entry only when its key starts with "static_mark_"; the value is ignored.
 */
package com.example.uwisviewer.wire

internal object SetupStoreStaticMarkKeyFilter : (Map.Entry<String, *>) -> Boolean {
    override fun invoke(it: Map.Entry<String, *>): Boolean = it.key.startsWith("static_mark_")
}
