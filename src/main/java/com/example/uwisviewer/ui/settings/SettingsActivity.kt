/*
 * Hosts the settings screen: it wires a close button that finishes the activity, and on first
 * creation only it places a SettingsFragment into the container.
 */
package com.example.uwisviewer.ui.settings

import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.example.uwisviewer.R

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Disabling the button before finish() ignores repeat taps, and the 300 ms delayed post
        // re-enables it.
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { v ->
            v.isEnabled = false
            finish()
            v.postDelayed({ v.isEnabled = true }, 300L)
        }

        Log.i("UWIS/Settings", "savedInstanceState=$savedInstanceState")

        // On recreation this is skipped because the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.settings_container, SettingsFragment(), "settings")
                .commitNow()
        }
    }
}
