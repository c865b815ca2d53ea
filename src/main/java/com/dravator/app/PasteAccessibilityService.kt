package com.dravator.app

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class PasteAccessibilityService : AccessibilityService() {
    companion object {
        // Set while the system has this service connected; MainActivity's card and
        // FloatingBubbleService's paste read it.
        var instance: PasteAccessibilityService? = null
            private set
    }

    override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** Pastes [text], already on the clipboard, into the focused editable field of the window in front. */
    fun paste(text: String): Boolean {
        val field = rootInActiveWindow?.let(::findFocusedEditable) ?: return false
        return field.performAction(AccessibilityNodeInfo.ACTION_PASTE)
    }

    // Walks the children, since Robolectric serves no findFocus.
    private fun findFocusedEditable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        if (node.isFocused && node.isEditable) return node
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let(::findFocusedEditable)?.let { return it }
        }
        return null
    }
}
