/*
 * Gives a short label for an accessibility node: its text, then its content description, then the
 * tail of its resource id, else an empty string.
 */
package com.elrelia.app

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Обрезается текст/contentDescription для компактности; для пустых нод
 * — альтернатива по resource-id с обрезкой по правому краю.
 */
internal object AgentAccessibilityServiceCurrentScreenFingerprint : (AccessibilityNodeInfo) -> CharSequence {
    /**
     * Empty text falls through like null, so a node with empty text is labelled by its content
     * description.
     */
    override fun invoke(n: AccessibilityNodeInfo): CharSequence =
        n.text?.toString()?.take(24)
            ?.ifEmpty { null }
            ?: n.contentDescription?.toString()?.take(24)
            ?.ifEmpty { null }
            ?: n.viewIdResourceName?.takeLast(25)
            ?: ""
}
