/*
 * Returns the activity's default ViewModelProvider.Factory on every call, for places that expect a
 * factory-producing lambda.
 */
package com.example.uwisviewer.track

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** LogsActivity の ViewModel 初期化アダプタ */
class LogsActivityViewModelFactoryClosure(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
