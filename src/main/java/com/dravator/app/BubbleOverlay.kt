/*
 * Draws the floating bubble entirely from its parameters, switching its look on the BubbleState it
 * is given. Any state other than recording or processing shows a 56 dp round button, and a width
 * spring widens it into a 260 dp pill for the other two. The pill places a cancel button and a
 * confirm button around a middle slot. That slot shows the amplitudes through WaveformVisualizer
 * while recording and a static "..." while processing. lockProgress only changes the idle look,
 * and onCancel and onConfirm fire from the pill's two buttons.
 */
package com.dravator.app

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Floating bubble: a compact button when idle, expanding into a
 * cancel / waveform / confirm pill while recording or processing.
 */
@Composable
fun BubbleOverlay(
    state: FloatingBubbleService.BubbleState,
    amplitudes: List<Float>,
    lockProgress: Float, // 0 to 1
    onTap: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // Every state except RECORDING and PROCESSING falls into the idle branch, so any other
    // BubbleState value is drawn as the small button.
    val isRecordingOrProcessing = state == FloatingBubbleService.BubbleState.RECORDING || 
                                  state == FloatingBubbleService.BubbleState.PROCESSING
    
    // Medium-bouncy damping is underdamped, so the width can briefly overshoot past 260 dp, or
    // below 56 dp, before settling. The height stays fixed at 56 dp.
    val bubbleWidth by animateDpAsState(
        targetValue = if (isRecordingOrProcessing) 260.dp else 56.dp,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "width"
    )

    // A 28 dp corner radius on a 56 dp high box clips the idle 56 dp width to a full circle and
    // the wide width to a stadium-shaped pill.
    Box(
        modifier = Modifier
            .width(bubbleWidth)
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp)) // Full rounding
            .background(Color(0xFF1A1A2E).copy(alpha = 0.95f))
            .animateContentSize(),
        contentAlignment = Alignment.Center
    ) {
        // The branch switches as soon as the state changes, while the width is still springing up
        // from 56 dp. At that moment the row has 56 − 12 = 44 dp inside its padding, less than its
        // two 40 dp buttons need.
        if (!isRecordingOrProcessing) {
            // Idle State or Locked Hint
            if (lockProgress > 0.5f) {
                // The lock only appears above 0.5, and lockProgress doubles as its opacity. For
                // example, 0.7 draws the lock at 70% alpha, and 0.5 or below shows the badge
                // instead.
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = "Locked",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White.copy(alpha = lockProgress)
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF7C3AED)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("a", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // Recording or Processing State
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Cancel (X)
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF3A3A4E))
                        .clickable { onCancel() },
                    contentAlignment = Alignment.Center
                ) {
                    // The clickable covers the whole 40 dp circle and stays active in PROCESSING
                    // as well as RECORDING, so cancelling is possible while processing.
                    Icon(Icons.Rounded.Close, "Cancel", tint = Color(0xFFFF6B6B), modifier = Modifier.size(20.dp))
                }

                // Waveform (mirrored)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .padding(horizontal = 8.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xFF12121F))
                ) {
                    // The middle slot takes the leftover width. At the full 260 dp that is 260 −
                    // 12 padding − 80 for the buttons = 168 dp, minus 16 dp of its own padding,
                    // leaving 152 dp.
                    if (state == FloatingBubbleService.BubbleState.PROCESSING) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("...", color = Color(0xFF9CA3AF), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // The amplitudes are passed through unchanged. The 4 dp inset leaves the
                        // visualizer a 32 dp high area inside the 40 dp slot.
                        WaveformVisualizer(
                            amplitudes = amplitudes,
                            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp, vertical = 4.dp),
                            style = WaveformStyle.MIRRORED
                        )
                    }
                }

                // Confirm (Check)
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF2A4A3E))
                        .clickable { onConfirm() },
                    contentAlignment = Alignment.Center
                ) {
                    // Confirm works like cancel: its whole circle is tappable in both recording
                    // and processing.
                    Icon(Icons.Rounded.Check, "Confirm", tint = Color(0xFF6BCB77), modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}
