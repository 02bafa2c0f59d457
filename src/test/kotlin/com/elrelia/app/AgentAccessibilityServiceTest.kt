package com.elrelia.app

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentAccessibilityServiceTest {
    private val controller = Robolectric.buildService(AgentAccessibilityService::class.java).create()
    private val service = controller.get().apply { onServiceConnected() }

    @After
    fun destroy() {
        controller.destroy()
    }

    private fun node(setUp: AccessibilityNodeInfo.() -> Unit = {}) = AccessibilityNodeInfo.obtain().apply(setUp)

    private fun screen(root: AccessibilityNodeInfo, vararg children: AccessibilityNodeInfo) {
        children.forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
    }

    private fun performed(node: AccessibilityNodeInfo) = shadowOf(node).performedActions

    @Test
    fun opensAnAppBySynonym() {
        val telegram = ResolveInfo().apply {
            nonLocalizedLabel = "Telegram"
            activityInfo = ActivityInfo().apply { packageName = "org.telegram"; name = "org.telegram.Main" }
        }
        shadowOf(service.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), telegram)
        assertEquals(listOf("open телегу: done"), service.run("открой телегу"))
        assertEquals("org.telegram.Main", shadowOf(service).nextStartedActivity.component!!.className)
    }

    @Test
    fun tapsTheClickableAncestorOfAControlKnownByItsId() {
        val row = node { isClickable = true }
        screen(node(), row)
        shadowOf(row).addChild(node { viewIdResourceName = "org.app:id/btn_next" })
        assertEquals(listOf("tap далее: done"), service.run("нажми далее"))
        assertEquals(listOf(ACTION_CLICK), performed(row))
    }

    @Test
    fun findsBySearchingAndTyping() {
        val search = node { viewIdResourceName = "org.app:id/search_button"; isClickable = true }
        val field = node { isEditable = true }
        screen(node(), search, field)
        assertEquals(listOf("find Ивана: done"), service.run("найди Ивана"))
        assertEquals(listOf(ACTION_CLICK), performed(search))
        assertEquals("Ивана", shadowOf(field).performedActionsWithArgs.single().second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
    }

    @Test
    fun typesIntoTheFocusedField() {
        val other = node { isEditable = true }
        val focused = node { isEditable = true; isFocused = true }
        screen(node(), other, focused)
        assertEquals(listOf("type привет мир: done"), service.run("введи привет мир"))
        assertEquals(0, performed(other).size)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SET_TEXT), performed(focused))
    }

    @Test
    fun scrollsTheLargestScrollableNode() {
        val small = node { isScrollable = true; setBoundsInScreen(Rect(0, 0, 100, 100)) }
        val large = node { isScrollable = true; setBoundsInScreen(Rect(0, 0, 500, 800)) }
        screen(node(), small, large)
        assertEquals(listOf("scroll_down: done"), service.run("пролистай вниз"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), performed(large))
        assertEquals(0, performed(small).size)
    }

    @Test
    fun goesBackAndHome() {
        assertEquals(listOf("back: done", "home: done"), service.run("назад, домой"))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun readsAnIconByItsDescription() {
        screen(node { text = "Чаты" }, node { text = ""; contentDescription = "Поиск" })
        assertEquals(listOf("read: Чаты | Поиск"), service.run("прочитай экран"))
    }

    @Test
    fun refusesAndStopsAtTheFirstFailure() {
        assertEquals(listOf("refused"), service.run("оплати покупку"))
        assertEquals(listOf("not understood"), service.run("как дела"))
        assertEquals(listOf("tap далее: failed"), service.run("нажми далее, назад"))
        assertEquals(0, shadowOf(service).globalActionsPerformed.size)
    }
}
