/*
 * Does nothing when invoked; startSetupNow calls it after sending the request.
 */
package com.example.uwisviewer

internal object MainActivityStartSetupNowStartedClosure : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
