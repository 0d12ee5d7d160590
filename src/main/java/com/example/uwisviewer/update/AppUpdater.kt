/*
 * Checks a remote JSON manifest for a newer build, then downloads the APK through DownloadManager,
 * checks its SHA-256 and hands it to the system installer. checkAndUpdate runs fetchUpdateInfo on
 * a background thread and compares the manifest's version code with the installed one. A dialog
 * starts downloadAndInstall when notes exist and the context is an Activity; otherwise it starts
 * directly. downloadAndInstall enqueues the download and polls it on a second thread. Toasts,
 * installApk and the onDone callback are posted to the main looper.
 */
package com.example.uwisviewer.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.example.uwisviewer.BuildConfig
import com.example.uwisviewer.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Holds no mutable state; every call creates its own Handler and threads, so overlapping checks
 * run independently.
 */
object AppUpdater {

    /**
     * sha256 holds lowercase hex, and notes is null when the manifest's notes are blank.
     */
    data class UpdateInfo(val code: Int, val name: String, val url: String, val sha256: String, val notes: String? = null)

    // Public entry point
    fun checkAndUpdate(context: Context, onBusy: ((Boolean) -> Unit)? = null) {
        /**
         * The network request cannot run on the main thread, so the whole check runs here and
         * reaches the UI only through mainHandler.
         */
        Thread {
            try {
                val info = fetchUpdateInfo(context)
                val currentCode = versionCode(context)
                val currentName = versionName(context)

                // The Int from the manifest is compared with the installed Long code, so 42
                // against 41 starts an update, while 41 or lower shows the up-to-date toast.
                if (info.code > currentCode) {
                    // A dialog needs an Activity, so a plain Context skips the prompt even when
                    // notes exist.
                    val act = context as? Activity
                    if (!info.notes.isNullOrBlank() && act != null) {
                        mainHandler().post {
                            AlertDialog.Builder(act)
                                .setTitle("Update ${info.name} available")
                                .setMessage(info.notes)
                                .setPositiveButton("Download") { _, _ ->
                                    onBusy?.invoke(true)
                                    // This runs in the click handler on the main thread, so
                                    // onBusy(true) and the enqueue happen there.
                                    downloadAndInstall(context, info) {
                                        // called once the download finishes or fails so callers can clear busy
                                        onBusy?.invoke(false)
                                    }
                                }
                                .setNegativeButton("Cancel", null)
                                .show()
                        }
                    } else {
                        // no user prompt - directly download and install
                        onBusy?.invoke(true)
                        // Here onBusy(true) is invoked on the checking thread, while onBusy(false)
                        // later arrives on the main thread.
                        downloadAndInstall(context, info) {
                            onBusy?.invoke(false)
                        }
                    }
                } else {
                    mainHandler().post {
                        Toast.makeText(context, "Already up to date ($currentName)", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Failures from the fetch, JSON parsing, version lookup or enqueue on the direct
                // path all end up here as a toast.
                mainHandler().post {
                    Toast.makeText(context, "Update check failed: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // --- helpers ---

    private fun mainHandler() = Handler(Looper.getMainLooper())

    private fun versionName(context: Context): String {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName becomes "?" and is used only in the up-to-date toast.
        return pi.versionName ?: "?"
    }

    private fun versionCode(context: Context): Long {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // PackageInfoCompat returns the long version code on newer platforms and the int
        // versionCode on older ones.
        return PackageInfoCompat.getLongVersionCode(pi)
    }

    private fun updatesUrl(context: Context): String {
        return try {
            // If the resource lookup throws, the URL compiled into BuildConfig is used instead.
            context.getString(R.string.updates_url)
        } catch (e: Exception) {
            // hard fallback so a missing resource never crashes
            BuildConfig.UPDATES_URL
        }
    }

   private fun downloadAndInstall(context: Context, info: UpdateInfo, onDone: (() -> Unit)? = null) {
    mainHandler().post { Toast.makeText(context, "Downloading ${info.name}\u2026", Toast.LENGTH_LONG).show() }

    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val uri = Uri.parse(info.url)

    // cleanup old apks (best-effort)
    runCatching {
        // Removes earlier update APKs so they don't accumulate; runCatching keeps a failed listing
        // or delete from stopping the update.
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.listFiles { f -> f.name.startsWith("UWISViewer_") && f.name.endsWith(".apk") }
            ?.forEach { it.delete() }
    }

    // A version name of 1.4.2 gives UWISViewer_1.4.2.apk, which the cleanup filter above matches
    // on the next run.
    val fileName = "UWISViewer_${info.name}.apk"
    val req = DownloadManager.Request(uri)
        .setTitle("UWISViewer ${info.name}")
        .setDescription("Downloading update")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)

    // The returned id is the only link between this request and the polling loop below.
    val downloadId = dm.enqueue(req)

    Thread {
        var done = false
        val main = mainHandler()
        while (!done) {
            // Polls every 500 ms; the loop ends only on a missing row, success or failure, and
            // pending, running or paused states fall through to the else branch.
            Thread.sleep(500)
            val c = dm.query(DownloadManager.Query().setFilterById(downloadId))
            // An empty cursor means the download row no longer exists, so the loop stops and still
            // reports done.
            if (!c.moveToFirst()) {
                // No row: the download was cancelled or removed (e.g. from the notification)
                c.close()
                main.post {
                    Toast.makeText(context, "Download cancelled", Toast.LENGTH_LONG).show()
                    onDone?.invoke()
                }
                done = true
                continue
            }
            val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // The local URI column is read before the cursor is closed.
                    val localUriStr = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                    c.close()
                    // Get a file path to verify (works for file:// and content://)
                    val local = dm.getUriForDownloadedFile(downloadId) ?: Uri.parse(localUriStr)
                    // A file URI is used in place; any other scheme is copied into the cache so
                    // that hashing and installApk both get a File.
                    val apkFile: File = if (local.scheme == "file") {
                        File(local.path!!)
                    } else {
                        val tmp = File(context.cacheDir, "uwis_update_tmp.apk")
                        // If no stream can be opened, nothing is copied and the hash check
                        // decides.
                        context.contentResolver.openInputStream(local)?.use { input ->
                            FileOutputStream(tmp).use { input.copyTo(it) }
                        }
                        tmp
                    }
                    // The hash is computed on this polling thread, and installation is posted only
                    // after a match.
                    val ok = verifySha256(apkFile, info.sha256)
                    if (ok) {
                        main.post {
                            Toast.makeText(context, "Update verified. Installing ${info.name}\u2026", Toast.LENGTH_LONG).show()
                            installApk(context, apkFile)
                            onDone?.invoke()   // signal done after install initiated
                        }
                    } else {
                        // A file that fails the check is deleted so it is never installed later.
                        runCatching { apkFile.delete() }
                        main.post {
                            Toast.makeText(context, "Update verification failed (SHA-256 mismatch).", Toast.LENGTH_LONG).show()
                            onDone?.invoke()   // signal done even on failure
                        }
                    }
                    done = true
                }
                DownloadManager.STATUS_FAILED -> {
                    c.close()
                    main.post {
                        Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show()
                        onDone?.invoke()       // signal done on failure
                    }
                    done = true
                }
                else -> { c.close() }
            }
        }
    }.start()
}
    /**
     * Streams the file through SHA-256 in 8 KiB chunks instead of loading it whole.
     */
    private fun verifySha256(file: File, expectedHex: String): Boolean {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(8 * 1024)
            var r: Int
            // read returns -1 at end of stream, which ends the loop.
            while (ins.read(buf).also { r = it } > 0) md.update(buf, 0, r)
        }
        // Each byte becomes two lowercase hex digits, so 0x0A gives "0a" and -1 gives "ff", which
        // matches the lowercased manifest value.
        val digestHex = md.digest().joinToString("") { "%02x".format(it) }
        return digestHex == expectedHex
    }

    // --- network + install helpers ---

    private fun fetchUpdateInfo(context: Context): UpdateInfo {
        val url = updatesUrl(context)

        var current = URL(url) // e.g. .../releases/latest/download/latest.json
        // HttpURLConnection does not follow redirects that switch protocol, such as http to https,
        // so the loop below follows them by hand with the same settings.
        var conn = (current.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "UWISViewer-Updater/1.0")
        }

        // Reading responseCode performs the request.
        var code = conn.responseCode
        var redirects = 0
        while (code in 300..399) {
            val loc = conn.getHeaderField("Location") ?: throw IllegalStateException("Redirect without Location")
            conn.disconnect()
            current = URL(loc)
            conn = (current.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "UWISViewer-Updater/1.0")
            }
            // The counter rises before the next request, so at most five redirected requests are
            // made; a sixth Location throws.
            if (++redirects > 5) throw IllegalStateException("Too many redirects")
            code = conn.responseCode
        }

        if (code !in 200..299) {
            val body = conn.errorStream?.bufferedReader()?.use { it.readText() }
            // The error body, if any, is appended, and checkAndUpdate shows it in its failure
            // toast.
            throw IllegalStateException("HTTP $code from $url${if (!body.isNullOrBlank()) ": $body" else ""}")
        }

        val json = conn.inputStream.bufferedReader().use { it.readText() }
        val o = JSONObject(json)
        // A missing or blank notes value becomes null, so checkAndUpdate skips the dialog.
        val notes = o.optString("notes", "").ifBlank { null } // optional
        // getInt and getString throw JSONException when a key is missing, which checkAndUpdate
        // reports.
        return UpdateInfo(
            code   = o.getInt("latestVersionCode"),
            name   = o.getString("latestVersionName"),
            url    = o.getString("apkUrl"),
            sha256 = o.getString("apkSha256").lowercase(Locale.ROOT),
            notes  = notes
        )
    }

    private fun installApk(context: Context, file: File) {
        val authority = "${context.packageName}.fileprovider"
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file.
        val uri = FileProvider.getUriForFile(context, authority, file)

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer reads the APK through this content URI, so it needs the read grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The context may not be an Activity, so the intent needs its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // If the install intent cannot start, the unknown-app-sources settings screen for this
            // package is opened; runCatching ignores a failure there too.
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", context.packageName, null)
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            runCatching { context.startActivity(settings) }
        }
    }
}
