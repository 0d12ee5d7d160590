/*
 * ViewModel that keeps the last stable Wi-Fi snapshot across configuration changes.
 */
package com.example.uwisviewer.track

import androidx.lifecycle.ViewModel

class LogsVm : ViewModel() {
    /** Wi-Fi 一時切断時に直前の安定値を保持して画面を維持する */
    @Volatile
    var lastWifiUi: WifiUiSnapshot? = null
}
