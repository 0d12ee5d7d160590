package com.example.uwisviewer.track

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.uwisviewer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {

    @Test
    fun opensWithEmptySessionMessageAndFollowsDeviceLogStatus() {
        val activity = Robolectric.buildActivity(LogsActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txtEmpty).visibility)
        val status = activity.findViewById<TextView>(R.id.tvLogStatus)
        assertEquals(activity.getString(R.string.status_idle), status.text.toString())

        activity.sendBroadcast(Intent("UWIS_DIVELOG_STATUS").setPackage(activity.packageName)
            .putExtra("EXTRA_DIVELOG_STATE", "RequestSent"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.status_requesting), status.text.toString())
    }
}
