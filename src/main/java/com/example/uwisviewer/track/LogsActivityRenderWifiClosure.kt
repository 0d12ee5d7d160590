/*
 * Renders the current Wi-Fi state into LogsActivity. A missing or unknown SSID falls back to the
 * stale-or-unknown display. A valid reading cancels any pending disconnect debounce, saves itself
 * as the last good values on the activity and the ViewModel, and fills the SSID and signal text.
 */
package com.example.uwisviewer.track

import android.net.wifi.WifiInfo
import android.os.SystemClock
import com.example.uwisviewer.R

internal class LogsActivityRenderWifiClosure(
    private val info: WifiInfo?,
    private val activity: LogsActivity
) : () -> Unit {
    override fun invoke() {
        if (info == null || activity.isUnknownSsid(info.ssid)) {
            activity.showStaleOrUnknown()
            return
        }
        // 切断デバウンスを解除
        activity.mainHandler.removeCallbacks(activity.disconnectDebounce)
        // Cleared together with the removal so a later disconnect can post the debounce again.
        activity.disconnectDebouncePosted = false

        // WifiInfo reports UTF-8 SSIDs in double quotes, so "\"Lab\"" becomes Lab.
        val ssidTrim = info.ssid?.trim('"') ?: "—"
        val rssi = info.rssi
        val lvl = activity.rssiToLevelCompat(rssi)
        // Monotonic clock, unaffected by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        activity.lastGoodSsid = ssidTrim
        activity.lastGoodRssi = rssi
        activity.lastGoodLevel = lvl
        activity.lastGoodAtElapsed = now
        // 直前の安定値を ViewModel に保持
        activity.vm.lastWifiUi = WifiUiSnapshot(ssidTrim, rssi, lvl, now)
        activity.txtWifiSsid.text = activity.getString(R.string.wifi_ssid_format, ssidTrim)
        activity.txtWifiSignal.text = activity.getString(R.string.wifi_signal_format, lvl, rssi)
    }
}
