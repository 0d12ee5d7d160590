/*
 * Accepts a map entry only when its key starts with "dynamic_mark_"; the value is ignored.
 */
package com.example.uwisviewer.wire

internal object SetupStoreDynamicMarkKeyFilter : (Map.Entry<String, *>) -> Boolean {
    override fun invoke(it: Map.Entry<String, *>): Boolean = it.key.startsWith("dynamic_mark_")
}
