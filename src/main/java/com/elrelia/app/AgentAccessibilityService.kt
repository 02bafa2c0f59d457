package com.elrelia.app

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class AgentAccessibilityService : AccessibilityService() {
    companion object {
        @Volatile
        var instance: AgentAccessibilityService? = null
            private set
    }

    public override fun onServiceConnected() {
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /**
     * Plans the goal and carries out its actions in order, one report line each, up to the first failure.
     */
    fun run(goal: String): List<String> {
        val actions = AgentTaskPlanner.parse(goal)
        if (actions.isEmpty()) return listOf(if (AgentTaskPlanner.isSensitive(goal)) "refused" else "not understood")
        val report = mutableListOf<String>()
        for (action in actions) {
            if (action.type == "read") {
                report.add("read: ${currentScreenFingerprint()}")
                continue
            }
            val done = acting { perform(action) }
            report.add("${action.type} ${action.target}".trim() + if (done) ": done" else ": failed")
            if (!done) break
        }
        return report
    }

    fun currentScreenFingerprint(): String =
        nodes().joinToString(" | ", transform = AgentAccessibilityServiceCurrentScreenFingerprint)

    private fun nodes(node: AccessibilityNodeInfo? = rootInActiveWindow): List<AccessibilityNodeInfo> =
        if (node == null) emptyList() else listOf(node) + (0 until node.childCount).flatMap { nodes(node.getChild(it)) }

    // After an action that worked, waits up to 2 s for the screen to change.
    private fun acting(action: () -> Boolean): Boolean {
        val before = currentScreenFingerprint()
        if (!action()) return false
        val deadline = SystemClock.uptimeMillis() + 2000
        while (currentScreenFingerprint() == before && SystemClock.uptimeMillis() < deadline) SystemClock.sleep(100)
        return true
    }

    private fun perform(action: AgentTaskPlanner.Action): Boolean = when (action.type) {
        "open" -> open(action.target) || tap(action.target)
        "tap" -> tap(action.target)
        "find" -> acting { tap("поиск") } && type(action.target)
        "type" -> type(action.target)
        "scroll_down" -> scroll(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        "scroll_up" -> scroll(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
        "back" -> performGlobalAction(GLOBAL_ACTION_BACK)
        "home" -> performGlobalAction(GLOBAL_ACTION_HOME)
        else -> false
    }

    private fun open(name: String): Boolean {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
        val hit = AgentUiMatcher.rank(name, apps.map { AgentUiMatcher.Candidate(it.loadLabel(packageManager).toString()) }) ?: return false
        val app = apps[hit.index].activityInfo
        startActivity(launcher.setClassName(app.packageName, app.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    private fun tap(target: String): Boolean {
        val nodes = nodes()
        val candidates = nodes.map {
            AgentUiMatcher.Candidate(it.text?.toString().orEmpty(), it.contentDescription?.toString().orEmpty(), it.viewIdResourceName.orEmpty(), it.isClickable)
        }
        val hit = AgentUiMatcher.rank(target, candidates) ?: return false
        val clickable = generateSequence(nodes[hit.index]) { it.parent }.firstOrNull { it.isClickable } ?: return false
        return clickable.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    private fun type(text: String): Boolean {
        val fields = nodes().filter { it.isEditable }
        val field = fields.firstOrNull { it.isFocused } ?: fields.firstOrNull() ?: return false
        val arguments = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
    }

    private fun scroll(direction: Int): Boolean =
        nodes().filter { it.isScrollable }.sortedWith(AgentAccessibilityServiceScrollComparator).any { it.performAction(direction) }
}
