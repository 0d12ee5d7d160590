/*
 * Serves map tiles over plain HTTP on a loopback socket, reading them either from an MBTiles
 * SQLite file or from a document-tree directory that CustomTileRegistry resolves from the map id
 * in the URL. ensureStarted binds a free port once and starts a daemon thread that accepts
 * connections one at a time and hands each to handleClient. handleClient parses the request line,
 * skips the headers, checks the path, fetches the tile bytes and writes exactly one response
 * before closing. Callers read port after ensureStarted to build tile URLs, and any failure while
 * looking up a tile becomes a 404.
 */
package com.example.uwisviewer.maps

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.documentfile.provider.DocumentFile
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Minimal HTTP server that serves:
 * GET /tile/{mapId}/{z}/{x}/{y}.png
 * by reading tiles (MBTiles or XYZ directory) registered in CustomTileRegistry.
 */
object LocalTileServer {
    /**
     * When false, the count queries in sanityCheck still run on every MBTiles request; only their
     * log output is suppressed.
     */
    private const val PROBE_LOG = false   // set true temporarily to log tile-row probe counts
    /**
     * Stays 0 until ensureStarted binds the socket; volatile so other threads see the bound port.
     */
    @Volatile var port: Int = 0
        private set
    @Volatile private var serverThread: Thread? = null

    fun ensureStarted(context: Context) {
        // Once a thread exists, later calls return at once and reuse the same socket and port.
        if (serverThread != null) return
        val serverSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        port = serverSocket.localPort

        serverThread = Thread {
            try {
                // Connections are handled one after another on this single thread, so one slow
                // client delays the rest until its read timeout expires.
                while (!Thread.currentThread().isInterrupted) {
                    val socket = serverSocket.accept()
                    // runCatching drops any per-connection failure so the accept loop keeps
                    // running.
                    runCatching { socket.use { handleClient(context, it) } }
                }
            } catch (_: Throwable) {
                // accept failed; stop serving
            }
        }.apply {
            // As a daemon, this thread does not keep the process alive on its own.
            isDaemon = true
            name = "UwisTileHttp"
            start()
        }
    }

    // --- handler ---

    private fun handleClient(context: Context, socket: Socket) {
        // A blocking read that waits longer than 5000 ms throws, and the exception reaches the
        // runCatching in the accept loop, so that client gets no response.
        socket.soTimeout = 5000
        val inStream = socket.getInputStream().buffered()
        val outStream = socket.getOutputStream().buffered()

        // Reads one byte at a time, stops at LF or end of stream and drops CR, so "GET /a
        // HTTP/1.1\r\n" returns "GET /a HTTP/1.1"; each byte becomes a char directly, without
        // UTF-8 decoding.
        fun readLine(): String {
            val sb = StringBuilder()
            while (true) {
                val c = inStream.read()
                if (c == -1) break
                if (c == '\n'.code) break
                if (c != '\r'.code) sb.append(c.toChar())
            }
            return sb.toString()
        }

        // Writes the status line, each header and a blank line, all CRLF-terminated, then the
        // optional body, with a single flush at the end.
        fun writeResponse(status: String, headers: List<String>, body: ByteArray?) {
            outStream.write((status + "\r\n").toByteArray())
            headers.forEach { h -> outStream.write((h + "\r\n").toByteArray()) }
            outStream.write("\r\n".toByteArray())
            if (body != null) outStream.write(body)
            outStream.flush()
        }

        val reqLine = readLine()
        // For "GET /tile/abc/3/2/5.png HTTP/1.1" the second token is the path; the method itself
        // is never checked.
        val parts = reqLine.split(' ')
        // A request line with no second token falls back to "/", which then fails the path check
        // with 404.
        val path = parts.getOrNull(1) ?: "/"

        // skip headers
        while (readLine().isNotEmpty()) {
        }

        // Expected path: /tile/{mapId}/{z}/{x}/{y}.png
        val m = path.removePrefix("/").split('/')
        // "/tile/abc/3/2/5.png" splits into five segments, [tile, abc, 3, 2, 5.png]; any other
        // count or first segment gives 404.
        if (m.size != 5 || m[0] != "tile") {
            writeResponse("HTTP/1.1 404 Not Found", listOf("Connection: close"), null)
            socket.close()
            return
        }

        // validate ints
        val mapId = m[1]
        val z = m[2].toIntOrNull()
        val x = m[3].toIntOrNull()
        // Only ".png" is stripped, so "5.jpg" or "5.png?v=1" parses as null and gets 400.
        val y = m[4].removeSuffix(".png").toIntOrNull()
        if (z == null || x == null || y == null) {
            writeResponse("HTTP/1.1 400 Bad Request", listOf("Connection: close"), null)
            socket.close()
            return
        }

        // A map id the registry does not resolve to either backend type falls to the else branch
        // and produces 404.
        val backend = CustomTileRegistry.get(mapId)
        // Any exception while opening, querying or reading is turned into null, and so into 404.
        val tileBytes: ByteArray? = try {
            when (backend) {
                is CustomTileRegistry.Backend.Mbtiles -> {
                    // The database is opened read-only for each request and closed by use when the
                    // query finishes.
                    val db = SQLiteDatabase.openDatabase(
                        backend.path,
                        null,
                        SQLiteDatabase.OPEN_READONLY
                    )
                    db.use { db ->
                        val hasTiles = hasTable(db, "tiles")
                        // Two MBTiles layouts are supported: a flat tiles table, or map rows
                        // joined to images by tile_id; tiles wins when both exist.
                        val hasMap = hasTable(db, "map") && hasTable(db, "images")

                        fun sanityCheck(zoom: Int, col: Int, rowA: Int, rowB: Int) {
                            if (hasTiles) {
                                db.rawQuery(
                                    "SELECT COUNT(1) FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                    arrayOf(zoom.toString(), col.toString(), rowA.toString())
                                ).use { c ->
                                    if (c.moveToFirst()) {
                                        val cnt = c.getInt(0)
                                        if (PROBE_LOG) android.util.Log.d(
                                            "UWIS-Tiles",
                                            "probe tiles rowA=$rowA -> $cnt"
                                        )
                                    }
                                }
                                db.rawQuery(
                                    "SELECT COUNT(1) FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                    arrayOf(zoom.toString(), col.toString(), rowB.toString())
                                ).use { c ->
                                    if (c.moveToFirst()) {
                                        val cnt = c.getInt(0)
                                        if (PROBE_LOG) android.util.Log.d(
                                            "UWIS-Tiles",
                                            "probe tiles rowB=$rowB -> $cnt"
                                        )
                                    }
                                }
                            } else if (hasMap) {
                                db.rawQuery(
                                    "SELECT COUNT(1) FROM map WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                    arrayOf(zoom.toString(), col.toString(), rowA.toString())
                                ).use { c ->
                                    if (c.moveToFirst()) {
                                        val cnt = c.getInt(0)
                                        if (PROBE_LOG) android.util.Log.d(
                                            "UWIS-Tiles",
                                            "probe map rowA=$rowA -> $cnt"
                                        )
                                    }
                                }
                                db.rawQuery(
                                    "SELECT COUNT(1) FROM map WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                    arrayOf(zoom.toString(), col.toString(), rowB.toString())
                                ).use { c ->
                                    if (c.moveToFirst()) {
                                        val cnt = c.getInt(0)
                                        if (PROBE_LOG) android.util.Log.d(
                                            "UWIS-Tiles",
                                            "probe map rowB=$rowB -> $cnt"
                                        )
                                    }
                                }
                            }
                        }

                        val rowA = y
                        // TMS rows count from the bottom: at z=3 the top row is 2^3-1=7, so y=5
                        // becomes 7-5=2.
                        val rowB = ((1 shl z) - 1) - y
                        // The probe counts are only logged and never change which row is fetched.
                        sanityCheck(z, x, rowA, rowB)
                        // With backend.tms, a request for z=3, y=5 queries tile_row 2; otherwise
                        // it queries tile_row 5.
                        val row = if (backend.tms) ((1 shl z) - 1) - y else y

                        when {
                            hasTiles -> {
                                // When no row matches, the cursor is empty and the blob is null.
                                db.rawQuery(
                                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                                    arrayOf(z.toString(), x.toString(), row.toString())
                                ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
                            }

                            hasMap -> {
                                db.rawQuery(
                                    "SELECT images.tile_data FROM map " +
                                            "JOIN images ON map.tile_id = images.tile_id " +
                                            "WHERE map.zoom_level=? AND map.tile_column=? AND map.tile_row=? LIMIT 1",
                                    arrayOf(z.toString(), x.toString(), row.toString())
                                ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
                            }

                            else -> null
                        }
                    }
                }

                is CustomTileRegistry.Backend.XyzDir -> {
                    // Walks root/z/x and tries y.png, then y.jpg, then y.jpeg; a missing level at
                    // any step yields null.
                    val root = DocumentFile.fromTreeUri(context, backend.treeUri)
                    val zDir = root?.findFile(z.toString())
                    val xDir = zDir?.findFile(x.toString())
                    val file = xDir?.findFile("$y.png")
                        ?: xDir?.findFile("$y.jpg")
                        ?: xDir?.findFile("$y.jpeg")
                    file?.let { context.contentResolver.openInputStream(it.uri)?.use(InputStream::readBytes) }
                }

                else -> null
            }
        } catch (_: Throwable) {
            null
        }

        // Content-Length 0 with no-cache keeps the client from caching a missing tile.
        if (tileBytes == null) {
            writeResponse("HTTP/1.1 404 Not Found", listOf("Content-Length: 0", "Cache-Control: no-cache", "Connection: close"), null)
        } else {
            // Checks the minimum length of 8 and the first three PNG signature bytes; anything
            // else, whatever its format, is labelled image/jpeg.
            val isPng = tileBytes.size >= 8 &&
                    tileBytes[0] == 0x89.toByte() && tileBytes[1] == 'P'.code.toByte() && tileBytes[2] == 'N'.code.toByte()
            writeResponse(
                "HTTP/1.1 200 OK",
                listOf(
                    "Content-Type: ${if (isPng) "image/png" else "image/jpeg"}",
                    "Content-Length: ${tileBytes.size}",
                    "Cache-Control: public, max-age=3600",
                    "Connection: close"
                ),
                tileBytes
            )
        }

        // Each connection carries one response, matching the Connection: close header.
        socket.close()
    }

    /**
     * True when sqlite_master lists a table with exactly this name.
     */
    private fun hasTable(db: SQLiteDatabase, name: String): Boolean {
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
            arrayOf(name)
        ).use { c -> return c.moveToFirst() }
    }
}
