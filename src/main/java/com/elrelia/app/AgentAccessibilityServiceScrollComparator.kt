/*
 * Orders accessibility nodes by the area of their on-screen bounds, largest first, for picking
 * scroll targets.
 */
package com.elrelia.app

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

import kotlin.comparisons.compareValues

/**
 * Сортировка для действий `scroll`: ноды упорядочиваются по убыванию
 * площади на экране, первыми идут самые большие.
 */
internal object AgentAccessibilityServiceScrollComparator : Comparator<AccessibilityNodeInfo> {
    override fun compare(a: AccessibilityNodeInfo, b: AccessibilityNodeInfo): Int {
        val ra = Rect(); a.getBoundsInScreen(ra)
        val areaA = ra.width() * ra.height()
        val rb = Rect(); b.getBoundsInScreen(rb)
        val areaB = rb.width() * rb.height()
        // The arguments are swapped to sort in descending order. For example, areas 100×50=5000
        // for a and 200×10=2000 for b give a negative result, so a comes first. Equal areas return
        // 0.
        return compareValues(areaB, areaA)  // desc: большая площадь первой
    }
}
