/*
 * Waits 25 s after a setup request starts. If no setup end has cleared the flag by then, it clears
 * the request state and reports a timeout, worded differently for a verification read-back.
 */
package com.example.uwisviewer.net

import kotlinx.coroutines.delay

internal suspend fun UwisForegroundService.awaitSetupRequestTimeout() {
    delay(25_000)
    if (requestSetupInProgress) {
        requestSetupInProgress = false
        requestSetupStartedAtMs = 0L
        if (verifyAfterSend) {
            verifyAfterSend = false
            verifyTargetIp = null
            sendStatus("SETUP_SEND_FAIL: verification request timeout")
        } else {
            sendStatus("SETUP_REQUEST_FAIL: timeout")
        }
    }
}
