/*
 * Robolectric tests drive FloatingBubbleService as a user would: they tap on-screen words, send
 * raw touches to the overlay, and fire recognizer callbacks through ShadowSpeechRecognizer. The
 * field initializers create a fresh service for each test, so its overlay is the one view held by
 * the shadow window manager, and @After destroys the service. Outcomes are read from the
 * clipboard, the words and pixels on the overlay, its layout params and the accessibility nodes'
 * performed actions.
 */
package com.dravator.app

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.platform.ComposeView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class FloatingBubbleServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(FloatingBubbleService::class.java).create()
    /**
     * single() fails unless onCreate added exactly one view.
     */
    private val bubble = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.single() as ComposeView
    /**
     * A getter, so it reads the latest recognizer each time it is used.
     */
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Null while nothing has been copied, which the cancel test relies on.
     */
    private val clip get() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text

    @After
    fun stop() {
        service.destroy()
    }

    // Frames for a second, as the screen would draw them while the pill springs open.
    private fun settle() = repeat(60) {
        bubble.frame()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    private fun results(text: String) = recognizer.triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) },
    )

    /**
     * Counts pixels of exactly this opaque colour; the first test expects none before any level
     * arrives and some after.
     */
    private fun purple() = bubble.frame().let { b ->
        IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.count { it == 0xFF7C3AED.toInt() }
    }

    @Test
    fun tapStartsRecordingAndTheLevelsShowInThePill() {
        // The tap goes through dispatchTouchEvent to onBubbleTouch's ACTION_UP path, which calls
        // startDictation.
        bubble.tap("a")
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)
        settle()
        assertEquals(520, bubble.width)
        assertEquals(0, purple())
        // 10 dB maps to a full-height level.
        repeat(5) { recognizer.triggerOnRmsChanged(10f) }
        assertTrue(purple() > 0)
    }

    @Test
    fun confirmPutsTheTextOnTheClipboardAndReturnsToIdle() {
        bubble.tap("a")
        // Confirm can be tapped because RECORDING lets touches pass to the pill.
        bubble.tap("Confirm")
        // This is what the overlay shows while PROCESSING.
        assertTrue("..." in bubble.words())
        results("hello world")
        assertEquals("hello world", clip.toString())
        assertTrue("a" in bubble.words())
    }

    /**
     * Covers three ways back to IDLE: cancel, an empty result and an error. The final assertNull
     * proves none of them wrote a clip.
     */
    @Test
    fun cancelEmptyResultsAndErrorsPasteNothingAndReturnToIdle() {
        bubble.tap("a")
        bubble.tap("Cancel")
        assertTrue("a" in bubble.words())
        bubble.tap("a")
        bubble.tap("Confirm")
        results("")
        assertTrue("a" in bubble.words())
        bubble.tap("a")
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertTrue("a" in bubble.words())
        assertNull(clip)
    }

    private fun node(focused: Boolean, editable: Boolean, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            isFocused = focused
            isEditable = editable
            children.forEach(shadowOf(this)::addChild)
        }

    private fun dictate(text: String) {
        bubble.tap("a")
        bubble.tap("Confirm")
        results(text)
    }

    @Test
    fun confirmedDictationPastesIntoTheFocusedEditableFieldOnly() {
        val field = node(true, true)
        val others = listOf(node(true, false), node(false, true))
        val paste = connectPasteService()
        // The field sits two levels deep, after a focused node that isn't editable and an editable
        // node that isn't focused, so the depth-first search must pass over both.
        shadowOf(paste.get()).setRootInActiveWindow(node(false, false, others[0], node(false, false, others[1], field)))
        dictate("hello")
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE), shadowOf(field).performedActions)
        // Without a matching field, paste returns false, but the clipboard still gets the new
        // text.
        shadowOf(paste.get()).setRootInActiveWindow(node(false, false, *others.toTypedArray()))
        dictate("again")
        assertEquals("again", clip.toString())
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE), shadowOf(field).performedActions)
        others.forEach { assertTrue(shadowOf(it).performedActions.isEmpty()) }
        // Destroying the service clears PasteAccessibilityService.instance.
        paste.destroy()
    }

    @Test
    fun dragMovesTheBubbleAndAHoldLocksAndUnlocksIt() {
        fun drag(): Pair<Int, Int> {
            bubble.touch(MotionEvent.ACTION_DOWN, 20f, 20f)
            bubble.touch(MotionEvent.ACTION_MOVE, 120f, 70f)
            bubble.touch(MotionEvent.ACTION_UP, 120f, 70f)
            return (bubble.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
        }
        fun hold() {
            bubble.touch(MotionEvent.ACTION_DOWN, 20f, 20f)
            // Idling past the timeout lets hold reach t = 1 and toggle the lock; the UP then does
            // nothing because held is set.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
            bubble.touch(MotionEvent.ACTION_UP, 20f, 20f)
        }
        // From (0, 0), the finger's (100, 50) moves the window to (100, 50).
        assertEquals(100 to 50, drag())
        hold()
        assertTrue("Locked" in bubble.words())
        // Locked, so the drag leaves the window where it was.
        assertEquals(100 to 50, drag())
        hold()
        assertFalse("Locked" in bubble.words())
        // Unlocked again, the same drag adds (100, 50) to (100, 50).
        assertEquals(200 to 100, drag())
    }
}
