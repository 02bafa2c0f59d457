package com.elrelia.app

import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    @Test
    fun opensAccessibilitySettingsWithoutTheService() {
        layout.getChildAt(1).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun showsTheReportOfTheGoal() {
        val service = Robolectric.buildService(AgentAccessibilityService::class.java).create()
        service.get().onServiceConnected()
        val report = layout.getChildAt(2) as TextView
        (layout.getChildAt(0) as EditText).setText("назад")
        layout.getChildAt(1).performClick()
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (report.text.isNotEmpty()) break
            Thread.sleep(10)
        }
        service.destroy()
        assertEquals("back: done", report.text.toString())
    }
}
