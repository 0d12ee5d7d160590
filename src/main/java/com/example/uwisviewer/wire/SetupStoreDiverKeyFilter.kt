/*
 * Accepts a map entry only when its key starts with "diver_"; the value is ignored.
 */
package com.example.uwisviewer.wire

internal object SetupStoreDiverKeyFilter : (Map.Entry<String, *>) -> Boolean {
    override fun invoke(it: Map.Entry<String, *>): Boolean = it.key.startsWith("diver_")
}
