/*
 * Robolectric tests of MainActivity's permission cards and launch button, read through the words
 * on its Compose content view. Grants are made through the shadow application and ShadowSettings.
 * Because the screen rereads them on a one-second tick, the tests sleep 1.1 s before asserting.
 */
package com.dravator.app

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen = shadowOf(activity).contentView as ComposeView

    /**
     * One "grant" per card not yet granted; all three show at start.
     */
    private fun grants() = screen.words().count { it == "grant" }

    // MainScreen reads the grants again on its one-second tick.
    private fun tick() = Thread.sleep(1100)

    @Test
    fun cardsShowTheirGrantsWithinASecond() {
        assertEquals(3, grants())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        tick()
        // Only the accessibility card still asks.
        assertEquals(1, grants())
    }

    @Test
    fun accessibilityCardShowsGrantedOnceTheServiceIsConnected() {
        val paste = connectPasteService()
        tick()
        // Only microphone and overlay still ask.
        assertEquals(2, grants())
        paste.destroy()
    }

    @Test
    fun microphoneCardAsksForRecordAudioOnlyWhileNotGranted() {
        screen.tap("Microphone")
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A new activity created after the grant, whose Microphone tap must request nothing.
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (shadowOf(granted).contentView as ComposeView).tap("Microphone")
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun overlayAndAccessibilityCardsOpenTheirSettings() {
        screen.tap("Display Over Apps")
        val overlay = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:com.dravator.app", overlay.dataString)
        screen.tap("Accessibility")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun launchStartsTheBubbleOnceMicrophoneAndOverlayAreGranted() {
        screen.tap("launch bubble")
        // Without both grants, the launch button starts nothing.
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        tick()
        screen.tap("launch bubble")
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingBubbleService::class.java.name, started.component!!.className)
        // Creating the service from the started intent sets isRunning, which the next tick shows
        // as "bubble is active".
        val service = Robolectric.buildService(FloatingBubbleService::class.java, started).create()
        tick()
        assertTrue("bubble is active" in screen.words())
        service.destroy()
    }
}
