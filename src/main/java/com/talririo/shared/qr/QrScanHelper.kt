package com.talririo.shared.qr

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** QR scanning through zxing-android-embedded. */
object QrScanHelper {
    /** Registers the scan; a scanned text goes to [onText], a cancelled scan to nobody. */
    fun register(fragment: Fragment, onText: (String) -> Unit): ActivityResultLauncher<ScanOptions> =
        fragment.registerForActivityResult(ScanContract()) { result -> result.contents?.let(onText) }

    fun launch(launcher: ActivityResultLauncher<ScanOptions>) {
        launcher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE))
    }
}
