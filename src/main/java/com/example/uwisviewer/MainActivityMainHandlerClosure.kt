/*
 * Supplies the activity's lazy mainHandler, a Handler bound to the main looper.
 */
package com.example.uwisviewer

import android.os.Handler
import android.os.Looper

internal object MainActivityMainHandlerClosure : () -> Handler {
    override fun invoke(): Handler =
        Handler(Looper.getMainLooper())
}
