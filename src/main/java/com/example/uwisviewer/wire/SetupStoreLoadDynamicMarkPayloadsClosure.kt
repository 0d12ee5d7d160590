package com.example.uwisviewer.wire

internal object SetupStoreLoadDynamicMarkPayloadsClosure : (Map.Entry<String, *>) -> Boolean {
    override fun invoke(it: Map.Entry<String, *>): Boolean = it.key.startsWith("dynamic_mark_")
}
