/*
 * Starts the activity's setup sync when a UWIS_BUOY_VISIBLE broadcast arrives; other or null
 * intents are ignored, and startSetupSyncFlow itself lets only one sync run.
 */
package com.example.uwisviewer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MainActivityBuoyVisibleReceiver internal constructor(private val activity: MainActivity) : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    if (intent?.action != "UWIS_BUOY_VISIBLE") return
    Log.i("UWIS/MAIN", "Buoy visible → startSetupSyncFlow()")
    activity.startSetupSyncFlow()
  }
}
