package com.dravator.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

// What a person sees and touches: the view drawn as the screen shows it, the words on it, and taps.

fun View.frame(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

private fun SemanticsNode.words() =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

private fun ComposeView.nodes(): List<SemanticsNode> {
    frame()
    return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
}

fun ComposeView.words(): List<String> = nodes().flatMap { it.words() }

fun View.touch(action: Int, x: Float, y: Float) {
    dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
}

fun ComposeView.tap(word: String) {
    val at = nodes().first { word in it.words() }.boundsInRoot.center
    touch(MotionEvent.ACTION_DOWN, at.x, at.y)
    touch(MotionEvent.ACTION_UP, at.x, at.y)
}

// The system connects the accessibility service once the user turns it on in settings.
fun connectPasteService(): ServiceController<PasteAccessibilityService> =
    Robolectric.buildService(PasteAccessibilityService::class.java).create().also {
        PasteAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
    }
