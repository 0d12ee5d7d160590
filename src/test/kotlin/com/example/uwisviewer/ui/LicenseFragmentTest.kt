/*
 * Drives LicenseActivity under Robolectric: the device fingerprint and days left, refusal of
 * pasted and scanned licences, the request QR code and email, and the update check. The update
 * test runs its own HTTP server on loopback and installs a process-wide URL handler that routes
 * every https URL there, so it can set what latest.json returns at each step. Downloads go through
 * the shadow DownloadManager: the test writes the file the request names, registers its content
 * URI and marks the request successful, then reads the updater's verdict from the next toast.
 */
package com.example.uwisviewer.ui

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.example.uwisviewer.R
import com.example.uwisviewer.license.LicenseManager
import com.example.uwisviewer.license.deviceWithAndroidId
import com.example.uwisviewer.license.forgedLicence
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.CaptureActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseFragmentTest {

    /**
     * The context whose fingerprint the screen should show and for which forgedLicence builds its
     * text.
     */
    private val ctx = deviceWithAndroidId()
    /**
     * The activity is built when the test instance is constructed, so every test starts with a
     * fresh screen.
     */
    private val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) { activity.findViewById<TextView>(id).performClick(); idle() }

    @Test
    fun showsFingerprintAndRefusesPastedOrScannedLicences() {
        // The screen shows this device's fingerprint, and with no valid licence the days-left line
        // is formatted with 0.
        assertEquals(LicenseManager.deviceFingerprint(ctx), activity.findViewById<TextView>(R.id.tvDeviceFp).text.toString())
        assertEquals(activity.getString(R.string.license_valid_for, 0), activity.findViewById<TextView>(R.id.tvDaysLeft).text.toString())

        // Truncated JSON and a forged licence must both produce the invalid toast; resetting the
        // toasts first means each pass reads its own.
        for (text in listOf("{\"id\":", forgedLicence(ctx))) {
            ShadowToast.reset()
            click(R.id.btnPasteLicense)
            val dlg = ShadowDialog.getLatestDialog() as AlertDialog
            ((dlg.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(0) as EditText).setText(text)
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(activity.getString(R.string.license_invalid), ShadowToast.getTextOfLatestToast())
        }

        // scan: cancelled gives nothing, a scanned forged text is refused the same way
        ShadowToast.reset()
        click(R.id.btnScanQr)
        // The scan starts CaptureActivity for result; a cancelled result must leave no toast.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        click(R.id.btnScanQr)
        // A successful scan that returns the forged text is refused like a pasted one, and the
        // licence stays invalid.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, forgedLicence(ctx)))
        idle()
        assertEquals(activity.getString(R.string.license_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(!LicenseManager.isValid(ctx))
    }

    @Test
    fun requestQrAndEmailCarryThePayload() {
        val email = activity.findViewById<EditText>(R.id.etEmail)
        click(R.id.btnShowRequestQr)
        click(R.id.btnSendEmail)
        // With no email entered, showing the QR and sending mark the field with an error and start
        // nothing.
        assertNotNull(email.error)
        assertNull(shadowOf(activity).nextStartedActivity)

        email.setText("diver@club.example")
        click(R.id.btnShowRequestQr)
        val bmp = (activity.findViewById<ImageView>(R.id.ivRequestQr).drawable as BitmapDrawable).bitmap
        // The pixels are read back from the displayed bitmap and decoded with ZXing, so the check
        // covers the image actually shown.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val payload = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        // The payload must hold both the fingerprint and the entered email.
        assertTrue(payload, payload.contains(LicenseManager.deviceFingerprint(ctx)) && payload.contains("diver@club.example"))

        click(R.id.btnSendEmail)
        val chooser = shadowOf(activity).nextStartedActivity
        // Sending wraps an ACTION_SENDTO in a chooser, and its text is exactly the payload the QR
        // encodes.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(payload, mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun updateCheckFindsDownloadsVerifiesAndInstallsOrSaysWhyNot() {
        // The update server, made here: latest.json (404 while none) on loopback, where the updater's https requests go
        var latest: String? = null
        // Port 0 lets the system pick a free port; each request is answered with latest, or with
        // 404 and no body while latest is null.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val body = latest?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        // The stream handler factory can be set only once per JVM; it maps only https to the
        // loopback server on the same path, and returning null leaves other protocols to their
        // default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
            }
        }
        val apk = "not really an apk".toByteArray()
        // Hex SHA-256 of the bytes served as the APK; the update JSON carries it, or a different
        // value, as apkSha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // Only the version code varies: 106 is reported as up to date (the installed 1.0.6), while
        // 107 counts as newer.
        fun json(code: Int, sha256: String) = """{"latestVersionCode":$code,"latestVersionName":"1.0.7",""" +
            """"apkUrl":"https://downloads.example/UWISViewer.apk","apkSha256":"$sha256","notes":"Faster sync"}"""
        // Polls the condition, idling the main looper between tries, and fails once 10 s have
        // passed.
        fun waitFor(what: String, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!cond()) { assertTrue(what, System.currentTimeMillis() < end); Thread.sleep(20); idle() }
        }
        // Sets the server's answer, clicks Check and returns the first toast; the toasts are reset
        // beforehand so an older one cannot end the wait.
        fun check(json: String?): String {
            latest = json
            ShadowToast.reset()
            click(R.id.btnCheckUpdates)
            waitFor("update check") { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        /** Newer with notes: the dialog, Download, the download completes (or is removed); the toast that follows. */
        fun download(sha256: String, removed: Boolean = false): String {
            // A new dialog is detected by the count of shown dialogs growing.
            val dialogs = ShadowDialog.getShownDialogs().size
            latest = json(107, sha256)
            click(R.id.btnCheckUpdates)
            waitFor("update dialog") { ShadowDialog.getShownDialogs().size > dialogs }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Update 1.0.7 available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
            // Takes the id of the most recent request as requestCount - 1.
            val id = dm.requestCount - 1L
            // Removing the download takes the cancel path; otherwise the APK bytes are written to
            // the requested destination, its content download URI is made readable, and the
            // request is marked successful.
            if (removed) activity.getSystemService(DownloadManager::class.java).remove(id) else {
                val request = shadowOf(dm.getRequest(id))
                val file = File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(apk) }
                shadowOf(activity.contentResolver).registerInputStreamSupplier(Uri.parse("content://downloads/all_downloads/$id")) { file.inputStream() }
                request.status = DownloadManager.STATUS_SUCCESSFUL
            }
            // Waits past the "Downloading" toast for the final verdict.
            waitFor("download") { ShadowToast.getTextOfLatestToast()?.startsWith("Downloading") == false }
            return ShadowToast.getTextOfLatestToast()
        }
        // FileProvider keeps the roots it first read for the JVM's life, each test has its own data folder
        val fileProviderRoots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        fileProviderRoots.clear()
        try {
            assertEquals("Already up to date (1.0.6)", check(json(106, sha)))

            // With a matching hash, the verified toast is followed by an install view intent that
            // points at the APK through the app's FileProvider with the package-archive MIME type.
            assertEquals("Update verified. Installing 1.0.7\u2026", download(sha))
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("com.example.uwisviewer.fileprovider", install.data!!.authority)
            assertEquals("application/vnd.android.package-archive", install.type)

            ShadowToast.reset()
            // A hash that differs from the file's fails verification, and no install is started.
            assertEquals("Update verification failed (SHA-256 mismatch).", download("0".repeat(64)))
            assertNull(shadowOf(activity).nextStartedActivity)

            // With latest null the server answers 404, and the message names the configured
            // updates URL.
            assertEquals("Update check failed: HTTP 404 from " + activity.getString(R.string.updates_url), check(null))

            // Removed from the notification: the updater stops waiting and says so
            assertEquals("Download cancelled", download(sha, removed = true))
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it bound.
            server.stop(0)
            fileProviderRoots.clear()
        }
    }
}
