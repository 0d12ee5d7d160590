package com.example.uwisviewer

import com.example.uwisviewer.net.UwisForegroundService

internal class MainActivityStartSetupSyncFlowStartedClosure(
    private val serviceWillSend020: Boolean,
    private val activity: MainActivity,
    private val targetIp: String
) : () -> Unit {
    override fun invoke() {
        if (!serviceWillSend020) UwisForegroundService.requestSetup(activity, targetIp)
    }
}
