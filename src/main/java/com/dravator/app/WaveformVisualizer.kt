/*
 * Draws a list of amplitude values as an animated level display in one of five styles. The
 * composable springs each value toward its target and passes the animated list to the DrawScope
 * routine picked by the style. Each routine lays the values out within the canvas size. Values are
 * used as fractions, so amplitudes in 0..1 keep shapes between their minimum and maximum sizes.
 */
package com.dravator.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Each element gets its own animation state, matched by position in the list, so a value keeps
 * animating from where it was as long as the order stays the same.
 */
@Composable
fun WaveformVisualizer(
    amplitudes: List<Float>,
    style: WaveformStyle,
    modifier: Modifier = Modifier
) {
    // Animate each amplitude bar
    val animatedAmps = amplitudes.map { amp ->
        animateFloatAsState(
            targetValue = amp,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 300f),
            label = "amp"
        ).value
    }

    Canvas(modifier = modifier) {
        when (style) {
            WaveformStyle.BARS -> drawBars(animatedAmps)
            WaveformStyle.MIRRORED -> drawMirroredBars(animatedAmps)
            WaveformStyle.SMOOTH_WAVE -> drawSmoothWave(animatedAmps)
            WaveformStyle.DOTS -> drawDots(animatedAmps)
            WaveformStyle.PULSE_RING -> drawPulseRings(animatedAmps)
        }
    }
}

private fun DrawScope.drawBars(amps: List<Float>) {
    val w = size.width
    val h = size.height
    val barW = 3.dp.toPx()
    val gap = 2.dp.toPx()
    val maxH = h * 0.85f
    val minH = 4.dp.toPx()
    // With 10 values, 3dp bars and 2dp gaps, the row is 10*3+9*2 = 48dp wide, and x starts at (w -
    // 48dp)/2 so the row is centered; an empty list draws nothing.
    val totalW = amps.size * barW + (amps.size - 1) * gap
    var x = (w - totalW) / 2f

    amps.forEach { amp ->
        val barH = minH + (maxH - minH) * amp
        // Centers the bar vertically; with h = 100px, maxH = 85px and minH = 4px, amp 0.5 gives
        // barH = 44.5 and top = 27.75.
        val top = (h - barH) / 2f
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(x, top),
            size = Size(barW, barH),
            cornerRadius = CornerRadius(barW / 2f)
        )
        x += barW + gap
    }
}

private fun DrawScope.drawMirroredBars(amps: List<Float>) {
    val w = size.width
    val midY = size.height / 2f
    val barW = 3.dp.toPx()
    val gap = 2.dp.toPx()
    // Each half reaches at most 42% of the height, so the top bar ending at midY and its mirror
    // starting there span up to 84%.
    val maxH = size.height * 0.42f
    val minH = 2.dp.toPx()
    val totalW = amps.size * barW + (amps.size - 1) * gap
    var x = (w - totalW) / 2f

    amps.forEach { amp ->
        val barH = minH + (maxH - minH) * amp
        // Top half
        drawRoundRect(
            color = Color(0xFF7C3AED),
            topLeft = Offset(x, midY - barH),
            size = Size(barW, barH),
            cornerRadius = CornerRadius(barW / 2f)
        )
        // Bottom half (mirror)
        drawRoundRect(
            color = Color(0xFF6D28D9),
            topLeft = Offset(x, midY),
            size = Size(barW, barH),
            cornerRadius = CornerRadius(barW / 2f)
        )
        x += barW + gap
    }
}

private fun DrawScope.drawSmoothWave(amps: List<Float>) {
    if (amps.isEmpty()) return
    val w = size.width
    val h = size.height
    val midY = h / 2f
    val maxAmp = h * 0.4f
    val path = Path()
    // Puts the first point at x = 0 and the last at the full width; coerceAtLeast(1) keeps a
    // single value from dividing by zero, and then only the moveTo runs.
    val stepX = w / (amps.size - 1).coerceAtLeast(1)

    path.moveTo(0f, midY - amps[0] * maxAmp)
    for (i in 1 until amps.size) {
        val x = i * stepX
        val y = midY - amps[i] * maxAmp
        val prevX = (i - 1) * stepX
        val prevY = midY - amps[i - 1] * maxAmp
        // Both control points share the midpoint x, one at the previous height and one at the new
        // height, so each segment leaves and enters its points horizontally.
        val cpX = (prevX + x) / 2f
        path.cubicTo(cpX, prevY, cpX, y, x, y)
    }

    drawPath(
        path = path,
        color = Color(0xFF7C3AED),
        style = Stroke(width = 2.dp.toPx())
    )
}

private fun DrawScope.drawDots(amps: List<Float>) {
    val w = size.width
    val h = size.height
    val minR = 2.dp.toPx()
    val maxR = 6.dp.toPx()
    // Splits the width into size+1 equal spaces, so 3 dots in 100px sit at 25, 50 and 75.
    val spacing = w / (amps.size + 1)

    amps.forEachIndexed { i, amp ->
        val x = spacing * (i + 1)
        val y = h / 2f
        val r = minR + (maxR - minR) * amp
        drawCircle(
            color = Color(0xFF7C3AED),
            radius = r,
            center = Offset(x, y)
        )
    }
}

private fun DrawScope.drawPulseRings(amps: List<Float>) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    val maxR = size.height * 0.45f
    // Draw concentric rings based on recent amplitudes
    val rings = 4.coerceAtMost(amps.size)
    val recentAvg = if (amps.isEmpty()) 0f else amps.takeLast(rings).average().toFloat()

    repeat(rings) { i ->
        val fraction = (i + 1).toFloat() / rings
        // With 4 rings and recentAvg 0.5, radii run from 0.1875 to 0.75 of maxR, while alpha falls
        // from 0.45 on the inner ring to 0 on the outermost.
        val r = maxR * fraction * (0.5f + recentAvg * 0.5f)
        val alpha = (1f - fraction) * 0.6f
        drawCircle(
            color = Color(0xFF7C3AED).copy(alpha = alpha),
            radius = r,
            center = Offset(cx, cy),
            style = Stroke(width = 2.dp.toPx())
        )
    }
}

/**
 * The composable's when has a branch for every constant, so a new constant needs its own branch
 * there.
 */
enum class WaveformStyle { BARS, MIRRORED, SMOOTH_WAVE, DOTS, PULSE_RING }
