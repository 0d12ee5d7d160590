/*
 * Sets the license layout and places the license fragment into its container once.
 */
package com.example.uwisviewer.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commitNow
import com.example.uwisviewer.R

/**
 * Host für LicenseFragment.
 */
class LicenseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        // After recreation the fragment manager restores the existing fragment, so replacing here
        // would swap it for a fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.commitNow {
                replace(R.id.license_host, LicenseFragment(), "license")
            }
        }
    }
}
