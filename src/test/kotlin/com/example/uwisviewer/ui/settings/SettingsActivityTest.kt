package com.example.uwisviewer.ui.settings

import androidx.preference.Preference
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
    fun licenceEntryOpensLicenceScreen() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
        fragment.findPreference<Preference>("pref_license")!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, started.component!!.className)
    }
}
