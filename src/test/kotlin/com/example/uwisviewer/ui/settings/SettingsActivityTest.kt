/*
 * Robolectric test of the settings screen. It types the buoy address into the preference's
 * EditText dialog and reads it back through UwisForegroundService.buoyAddress, then checks that
 * the licence entry starts LicenseActivity.
 */
package com.example.uwisviewer.ui.settings

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.ui.LicenseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun buoyAddressIsTypedInItsDialogAndLicenceEntryOpensLicenceScreen() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
        fragment.findPreference<Preference>("pref_buoy_ip")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // androidx.preference shows preference dialogs as a DialogFragment under this fixed tag,
        // which is how the test finds the dialog.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")
            as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("127.0.0.1")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button stores the typed text; idling lets the dialog close before
        // buoyAddress reads the value.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("127.0.0.1", UwisForegroundService.buoyAddress(activity))

        fragment.findPreference<Preference>("pref_license")!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, started.component!!.className)
    }
}
