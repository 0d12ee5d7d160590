package com.talririo.shared.qr

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.journeyapps.barcodescanner.ScanOptions

/** QR scanning through zxing-android-embedded. */
object QrScanHelper {
    fun register(fragment: Fragment, onText: (String) -> Unit): ActivityResultLauncher<ScanOptions> {
        TODO("Licence screen, settings and update check")
    }

    fun launch(launcher: ActivityResultLauncher<ScanOptions>) {
        TODO("Licence screen, settings and update check")
    }
}
