/*
 * Shows preferences loaded from an XML resource and opens LicenseActivity when the license entry
 * is tapped. The fragment inflates its views through a theme overlay and paints its background
 * with a surface color.
 */
package com.example.uwisviewer.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.example.uwisviewer.R
import com.example.uwisviewer.ui.LicenseActivity

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Cloning the inflater into a ContextThemeWrapper keeps the base inflater's setup and adds the
     * overlay style for every inflated view.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val base = super.onGetLayoutInflater(savedInstanceState)
        val ctx = ContextThemeWrapper(
            requireContext(),
            R.style.ThemeOverlay_UWIS_Preference
        )
        return base.cloneInContext(ctx)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_settings, rootKey)

        // 라이선스 항목 클릭 시 새 화면 열기
        findPreference<Preference>("pref_license")?.setOnPreferenceClickListener {
            startActivity(Intent(requireContext(), LicenseActivity::class.java))
            // Returning true marks the click as handled.
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 전체 배경 색 지정
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.uwis_surface))

        // If listView is null, this returns early. Otherwise overscroll effects appear only when
        // the content is long enough to scroll.
        listView?.run { overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS } ?: return
    }
}
