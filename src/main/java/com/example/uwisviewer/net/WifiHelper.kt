/*
 * Helps an activity join one fixed Wi-Fi network. It first obtains the permission needed to read
 * the SSID, then registers a network suggestion built from the constants below. Next it sends the
 * user to the system Wi-Fi list and checks once whether the device landed on that network. The
 * permission step belongs first, since without it the SSID read in connectOnce can come back
 * redacted and the check reports failure. lastSuggestion is the only mutable state: connectOnce
 * sets it and disconnect clears it, so disconnect only withdraws a suggestion made earlier in the
 * same process.
 */
package com.example.uwisviewer.net

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object WifiHelper {
    // ====== คอนฟิกส์ Wi-Fi เป้าหมาย ======
    private const val TARGET_SSID = "UWIS-system"
    private const val TARGET_BSSID = ""              // ปล่อยว่างได้
    private const val TARGET_PASS  = "CHANGE_ME_PASSPHRASE"
    /**
     * Only the three listed values select a branch in connectOnce; any other string adds no
     * passphrase, the same as "OPEN".
     */
    private const val TARGET_SECURITY = "WPA2"       // "OPEN" | "WPA2" | "WPA3"
    private const val TARGET_IS_HIDDEN = false

    /**
     * Holds the suggestion from the latest connectOnce so disconnect can withdraw it; living in
     * the singleton, it outlasts the activity but not the process.
     */
    private var lastSuggestion: WifiNetworkSuggestion? = null

    // ===== ขอสิทธิ์ (อ่าน SSID ได้ใน API ใหม่) + เปิด Location =====
    fun ensureRuntimePermissions(caller: ComponentActivity, onGranted: () -> Unit) {
        ensureRuntimePermissionsImpl(caller, caller, onGranted)
    }

    private fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Any exception from the location service counts as location being off, which only leads
        // to an extra toast.
        return try { lm.isLocationEnabled } catch (_: Throwable) { false }
    }

    // แสดง Toast บน main thread
    private fun postToast(context: Context, msg: String, long: Boolean = false) {
        // Posting to the main looper lets this run safely from a permission callback or any other
        // thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }

    private fun ensureRuntimePermissionsImpl(
        ctx: Context,
        caller: ActivityResultCaller,
        onGranted: () -> Unit
    ) {
        // From API 33 reading the SSID is gated by NEARBY_WIFI_DEVICES, while earlier versions
        // need fine location instead. Each branch checks and requests its own permission but
        // otherwise follows the same steps.
        if (Build.VERSION.SDK_INT >= 33) { // Android 13+
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.NEARBY_WIFI_DEVICES) ==
                    PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // A new launcher is registered on each call and launched at once. onGranted then
                // runs only from its callback after the user grants, and the early return keeps it
                // from also running now.
                val l = caller.registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
                    if (ok) {
                        // After a fresh grant, location being off also opens the location settings
                        // page, whereas the already-granted path below only shows a toast. In both
                        // cases onGranted runs without waiting for location to be turned on.
                        if (!isLocationEnabled(ctx)) {
                            postToast(ctx, "Turn on Location to show SSID", true)
                            ctx.startActivity(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        onGranted()
                    } else {
                        // On denial onGranted is never called, so the caller's flow stops here.
                        postToast(ctx, "Wi-Fi permission required to connect", true)
                    }
                }
                l.launch(Manifest.permission.NEARBY_WIFI_DEVICES)
                return
            }
            if (!isLocationEnabled(ctx)) {
                postToast(ctx, "Turn on Location to show SSID", true)
            }
            onGranted()
        } else {
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            if (!granted) {
                val l = caller.registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
                    if (ok) {
                        if (!isLocationEnabled(ctx)) {
                            postToast(ctx, "Turn on Location to show SSID", true)
                            ctx.startActivity(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        onGranted()
                    } else {
                        postToast(ctx, "Location permission required to read SSID", true)
                    }
                }
                l.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                return
            }
            if (!isLocationEnabled(ctx)) {
                postToast(ctx, "Turn on Location to show SSID", true)
            }
            onGranted()
        }
    }

    // ===== เปิดหน้า Wi-Fi Settings =====
    fun openWifiSettingsPage(context: Context) {
        try {
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) { /* ignore */ }
    }

    /**
     * Tries the Wi-Fi panel first and falls back to the full settings page if that throws; a
     * failure of both is ignored silently.
     */
    fun openWifiSettings(context: Context) {
        try {
            context.startActivity(Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
            try { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (_: Throwable) { }
        }
    }

    // ===== ยื่น suggestion อัตโนมัติ แล้วเปิด Wi-Fi list =====
    fun connectOnce(
        activity: ComponentActivity,
        onConnected: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        val builder = WifiNetworkSuggestion.Builder()
            .setSsid(TARGET_SSID)
            .setIsAppInteractionRequired(true)

        when (TARGET_SECURITY) {
            "OPEN" -> { /* no passphrase */ }
            "WPA2" -> builder.setWpa2Passphrase(TARGET_PASS)
            "WPA3" -> runCatching { builder.setWpa3Passphrase(TARGET_PASS) }
        }

        // A blank or unparsable BSSID leaves the suggestion matching by SSID alone; a malformed
        // address is swallowed rather than thrown.
        if (TARGET_BSSID.isNotBlank()) {
            runCatching { MacAddress.fromString(TARGET_BSSID) }
                .onSuccess { builder.setBssid(it) }
        }

        val suggestion = builder.build()
        lastSuggestion = suggestion

        val wm = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Removing an equal suggestion first replaces one left by an earlier call; any exception
        // here is ignored.
        runCatching { wm.removeNetworkSuggestions(listOf(suggestion)) } // ล้างของเดิม ถ้ามี

        // Any status other than success shows the numeric code and calls onFailed. Neither the
        // settings page nor the delayed check then happens.
        val status = wm.addNetworkSuggestions(listOf(suggestion))
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            Toast.makeText(activity, "Adding Wi-Fi suggestion failed ($status)", Toast.LENGTH_LONG).show()
            onFailed?.invoke(); return
        }

        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        Toast.makeText(activity, "Select \"${TARGET_SSID}\" from Wi-Fi list", Toast.LENGTH_LONG).show()

        // ตรวจสถานะ Wi-Fi ครั้งเดียวหลัง 800ms แล้ว callback
        activity.window?.decorView?.postDelayed({
            // Runs once, 800 ms after the settings page opens. If the user has not picked the
            // network by then, onFailed fires and nothing checks again. If the activity has no
            // window, neither callback runs.
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Connected only on the target network, else failed; the capabilities' SSID may be redacted, the Wi-Fi manager's tells it too
            val ssids = listOfNotNull((caps?.transportInfo as? WifiInfo)?.ssid, wm.connectionInfo?.ssid).map { it.trim('"') }
            // For example, if the capabilities report "<unknown ssid>" but the Wi-Fi manager
            // reports the target name in quotes, trimming the quotes puts the target in the list
            // and onConnected runs. On mobile data hasTransport is false, so onFailed runs.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true && TARGET_SSID in ssids) {
                onConnected?.invoke()
            } else {
                onFailed?.invoke()
            }
        }, 800)
    }

    // ===== ยกเลิกการผูก =====
    fun disconnect(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This only undoes a process network binding and does not drop the Wi-Fi link, which is
        // why the toast says the device may stay connected.
        runCatching { cm.bindProcessToNetwork(null) }
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        lastSuggestion?.let { sugg ->
            runCatching { wm.removeNetworkSuggestions(listOf(sugg)) }
        }
        // Cleared even if removal failed, so a second disconnect leaves the suggestion list
        // untouched.
        lastSuggestion = null
        Toast.makeText(context, "Unbound (device may still stay connected)", Toast.LENGTH_SHORT).show()
    }
}
