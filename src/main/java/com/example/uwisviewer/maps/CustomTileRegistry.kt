package com.example.uwisviewer.maps

import android.content.Context
import android.net.Uri
import android.util.Log
import org.maplibre.android.storage.FileSource

object CustomTileRegistry {

    sealed class Backend {
        data class Mbtiles(val path: String, val minZoom: Int, val maxZoom: Int, val tms: Boolean) : Backend()
        data class XyzDir(val treeUri: Uri, val minZoom: Int, val maxZoom: Int) : Backend()
    }

    /**
     * The map is not synchronized, and a later put with the same id replaces the earlier backend.
     */
    private val items = mutableMapOf<String, Backend>()

    /** Регистрирует кастомные URL в MapLibre FileSource */
    fun installCustomProtocol(context: Context) {
        LocalTileServer.ensureStarted(context)
        FileSource.getInstance(context).setResourceTransform { _, url ->
            if (!url.startsWith("uwis://tile/")) return@setResourceTransform url
            val mapped = url.replaceFirst("uwis://tile", "http://127.0.0.1:${LocalTileServer.port}/tile")
            Log.i("UWIS/RT", "REQ $url → $mapped")
            mapped
        }
    }

    /** Диагностика: что реально лежит в реестре */
    fun dumpRegisteredBackends() {
        Log.i("UWIS/REG", "Registered ids: [${if (items.isEmpty()) "" else items.keys.joinToString(",")}]")
        items.forEach { (id, backend) ->
            when (backend) {
                is Backend.Mbtiles -> Log.i("UWIS/REG", " - $id: MBTiles path=${backend.path} tms=${backend.tms} z=[${backend.minZoom}..${backend.maxZoom}]")
                is Backend.XyzDir -> Log.i("UWIS/REG", " - $id: XYZDIR uri=${backend.treeUri} z=[${backend.minZoom}..${backend.maxZoom}]")
            }
        }
    }

    fun put(id: String, b: Backend) { items[id] = b }
    fun get(id: String): Backend? = items[id]

    /** Пере-регистрируем из сохранённого списка, если нет в мапе */
    fun registerIfMissing(m: CustomMap) {
        // An existing entry is kept even when the stored settings differ from it.
        if (get(m.id) != null) return
        when (m.type) {
            // An MBTILES entry without localPath is skipped, so get still returns null for that
            // id.
            CustomMap.Type.MBTILES -> m.localPath?.let {
                put(m.id, Backend.Mbtiles(path = it, minZoom = m.minZoom, maxZoom = m.maxZoom, tms = m.schemeTms))
            }
            CustomMap.Type.XYZDIR   -> put(m.id, Backend.XyzDir(m.uri, m.minZoom, m.maxZoom))
        }
    }

    fun remove(id: String) { items.remove(id) }
}
