/*
 * Helpers give the Robolectric device an ANDROID_ID and build a licence bound to its fingerprint
 * but signed with a freshly made key. The test checks that install refuses that licence, truncated
 * JSON and blank text, that isValid stays false and that no encrypted licence file is written.
 */
package com.example.uwisviewer.license

import android.content.Context
import android.provider.Settings
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Gives the device an ANDROID_ID (Robolectric has none), so the fingerprint needs no keystore. */
internal fun deviceWithAndroidId(): Context {
    val ctx = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "5eed0123abcd4567")
    return ctx
}

/** A licence for this device, signed by a key pair made here and thrown away (not the vendor's). */
internal fun forgedLicence(ctx: Context): String {
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    // Expiry a year ahead, so only the signature can fail.
    val exp = System.currentTimeMillis() / 1000 + 86400 * 365
    val canonical = "{\"id\":\"L1\",\"p\":\"UWISViewer\",\"iat\":1,\"exp\":$exp,\"u\":\"a@b.example\"," +
        "\"d\":[\"${LicenseManager.deviceFingerprint(ctx)}\"],\"f\":[\"base\"]}"
    val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(canonical.toByteArray()) }.sign()
    // The signature covers the text without its sig field; the closing brace is dropped and sig is
    // appended.
    return canonical.dropLast(1) + ",\"sig\":\"${Base64.getUrlEncoder().encodeToString(sig)}\"}"
}

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {

    @Test
    fun forgedOrMalformedLicenceIsRefusedAndNothingStored() {
        val ctx = deviceWithAndroidId()
        // Each licence text doubles as the assertion message.
        for (t in listOf(forgedLicence(ctx), "{\"id\":\"L1\"", "   ")) assertFalse(t, LicenseManager.install(ctx, t))
        assertFalse(LicenseManager.isValid(ctx))
        assertFalse(File(ctx.filesDir, "license.json.enc").exists())
    }
}
