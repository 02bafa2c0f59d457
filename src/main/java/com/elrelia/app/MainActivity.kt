package com.elrelia.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val goal = EditText(this)
        val report = TextView(this)
        val button = Button(this).apply { text = "Выполнить" }
        button.setOnClickListener {
            val service = AgentAccessibilityService.instance
            if (service == null) {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } else {
                val text = goal.text.toString()
                Thread { service.run(text).let { runOnUiThread { report.text = it.joinToString("\n") } } }.start()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(goal)
            addView(button)
            addView(report)
        })
    }
}
