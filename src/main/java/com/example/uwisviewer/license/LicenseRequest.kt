/*
 * Builds the licence request as a JSON string from the device fingerprints, the build constants
 * and what the user entered. That string then goes out either as a QR code bitmap or as the body
 * of an email intent. Both output helpers take the payload as build returned it.
 */
package com.example.uwisviewer.license

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.example.uwisviewer.BuildConfig
import com.example.uwisviewer.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The licence request a user sends to the vendor. */
object LicenseRequest {
    /** JSON payload: this device's fingerprints, app, version and what the user asks for. */
    fun build(context: Context, email: String, order: String?, preferredPlan: String, format: List<String>): String {
        val fp = LicenseManager.deviceFingerprint(context)
        // the second fingerprint needs the secure storage; without it only the first goes out
        val fpNoHw = runCatching { LicenseManager.deviceFingerprintNoHardwareId(context) }.getOrNull()
        return buildJsonObject {
            // listOfNotNull drops the second fingerprint when its lookup failed, and distinct
            // keeps one copy when both are equal, so the array holds one or two entries.
            putJsonArray("fingerprints") { listOfNotNull(fp, fpNoHw).distinct().forEach { add(JsonPrimitive(it)) } }
            put("appId", BuildConfig.APPLICATION_ID)
            put("version", BuildConfig.VERSION_NAME)
            put("versionCode", BuildConfig.VERSION_CODE)
            put("email", email)
            // A null order is written as JSON null, not left out.
            put("order", order)
            put("plan", preferredPlan)
            putJsonArray("features") { format.forEach { add(JsonPrimitive(it)) } }
        }.toString()
    }

    /**
     * Encodes the payload as a 768 by 768 pixel QR code, with the character set hint set to UTF-8
     * for any non-ASCII text.
     */
    fun toQrBitmap(payload: String): Bitmap =
        BarcodeEncoder().encodeBitmap(
            payload, BarcodeFormat.QR_CODE, 768, 768,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        )

    /**
     * ACTION_SENDTO with a bare mailto: URI offers only email apps; the recipient, subject and
     * payload body travel as extras.
     */
    fun emailIntent(context: Context, to: String, payload: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " license request")
            .putExtra(Intent.EXTRA_TEXT, payload)
}
