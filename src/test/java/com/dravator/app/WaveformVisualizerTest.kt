/*
 * Renders WaveformVisualizer for every WaveformStyle into a 200×60 ImageComposeScene and compares
 * raw pixel buffers. Each style must paint something at full amplitude, and quieter levels must
 * give a different image.
 */
package com.dravator.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WaveformVisualizerTest {
    private fun draw(style: WaveformStyle, amplitudes: List<Float>): List<Int> {
        val scene = ImageComposeScene(200, 60) { WaveformVisualizer(amplitudes, style, Modifier.fillMaxSize()) }
        return scene.render().toComposeImageBitmap().toPixelMap().buffer.toList().also { scene.close() }
    }

    @Test
    fun eachStyleDrawsTheAmplitudesItIsGiven() {
        for (style in WaveformStyle.entries) {
            val loud = draw(style, List(8) { 1f })
            assertTrue(style.name, loud.any { it != 0 })
            // Compares whole buffers, so any visible change between 0.1 and 1 passes.
            assertFalse(style.name, draw(style, List(8) { 0.1f }) == loud)
        }
    }
}
