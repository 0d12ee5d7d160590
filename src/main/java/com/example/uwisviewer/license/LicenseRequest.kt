package com.example.uwisviewer.license

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

/** The licence request a user sends to the vendor. */
object LicenseRequest {
    fun build(context: Context, email: String, order: String?, preferredPlan: String, format: List<String>): String {
        TODO("Licence screen, settings and update check")
    }

    fun toQrBitmap(payload: String): Bitmap {
        TODO("Licence screen, settings and update check")
    }

    fun emailIntent(context: Context, to: String, payload: String): Intent {
        TODO("Licence screen, settings and update check")
    }
}
