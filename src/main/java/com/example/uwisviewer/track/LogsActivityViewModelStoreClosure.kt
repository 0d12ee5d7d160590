/*
 * Yields the activity's ViewModelStore on every call, so the ViewModels are scoped to that
 * activity.
 */
package com.example.uwisviewer.track

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class LogsActivityViewModelStoreClosure(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
