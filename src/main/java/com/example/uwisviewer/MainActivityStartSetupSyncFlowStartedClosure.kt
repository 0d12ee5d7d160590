/*
 * Sends the setup request to targetIp through UwisForegroundService unless
 * serviceSendsSetupRequest is true; startSetupSyncFlow passes false, so it always sends.
 */
package com.example.uwisviewer

import com.example.uwisviewer.net.UwisForegroundService

internal class MainActivityStartSetupSyncFlowStartedClosure(
    private val serviceSendsSetupRequest: Boolean,
    private val activity: MainActivity,
    private val targetIp: String
) : () -> Unit {
    override fun invoke() {
        if (!serviceSendsSetupRequest) UwisForegroundService.requestSetup(activity, targetIp)
    }
}
