package com.example.uwisviewer.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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

    private val ctx = deviceWithAndroidId()
    private val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) { activity.findViewById<TextView>(id).performClick(); idle() }

    @Test
    fun showsFingerprintAndRefusesPastedOrScannedLicences() {
        assertEquals(LicenseManager.deviceFingerprint(ctx), activity.findViewById<TextView>(R.id.tvDeviceFp).text.toString())
        assertEquals(activity.getString(R.string.license_valid_for, 0), activity.findViewById<TextView>(R.id.tvDaysLeft).text.toString())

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
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        click(R.id.btnScanQr)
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
        assertNotNull(email.error)
        assertNull(shadowOf(activity).nextStartedActivity)

        email.setText("diver@club.example")
        click(R.id.btnShowRequestQr)
        val bmp = (activity.findViewById<ImageView>(R.id.ivRequestQr).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val payload = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertTrue(payload, payload.contains(LicenseManager.deviceFingerprint(ctx)) && payload.contains("diver@club.example"))

        click(R.id.btnSendEmail)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(payload, mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun updateCheckReportsItsFailure() {
        click(R.id.btnCheckUpdates)
        val end = System.currentTimeMillis() + 20_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Update check failed: "))
    }
}
