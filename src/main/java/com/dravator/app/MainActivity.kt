/*
 * Hosts the app's single setup screen in Jetpack Compose. MainActivity hands MainScreen the
 * platform permission checks, the permission launchers and the service start as lambdas, so the
 * composables never call Android APIs themselves. MainScreen re-reads those checks once a second
 * through a ticking state, shows a PermissionCard for each permission, and enables the launch
 * button once microphone and overlay access are granted. Accessibility is shown but not needed to
 * launch. PermissionCard animates its colours when a grant changes and sends taps back to the
 * matching request lambda.
 */
package com.dravator.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Accessibility
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LowercaseTheme {
                // Each check is passed as a lambda rather than a value, so MainScreen reads live
                // state on every recomposition. Accessibility counts as granted only while
                // PasteAccessibilityService.instance is non-null, and the running state is read
                // from FloatingBubbleService.isRunning. Results of the mic request and of the
                // settings screens are not delivered through a callback here; the screen sees them
                // through its one-second polling.
                MainScreen(
                    hasMicPermission = {
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    },
                    hasOverlayPermission = { Settings.canDrawOverlays(this) },
                    hasAccessibilityPermission = { PasteAccessibilityService.instance != null },
                    onRequestMic = { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1) },
                    onRequestOverlay = {
                        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                    },
                    onRequestAccessibility = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    onStartService = { startForegroundService(Intent(this, FloatingBubbleService::class.java)) },
                    isServiceRunning = { FloatingBubbleService.isRunning },
                )
            }
        }
    }
}

// ─── Theme ───

@Composable
fun LowercaseTheme(content: @Composable () -> Unit) {
    // Only a dark scheme is built, so the app looks the same whatever the system theme. Background
    // and surface use the same colour that MainScreen also sets directly on its root Column.
    val darkColors = darkColorScheme(
        primary = Color(0xFF7C3AED),
        onPrimary = Color.White,
        background = Color(0xFF0A0A1A),
        onBackground = Color.White,
        surface = Color(0xFF0A0A1A),
        onSurface = Color.White,
        surfaceVariant = Color(0xFF1A1A2E),
        onSurfaceVariant = Color(0xFF9CA3AF),
    )

    // Most colours in the composables below are set directly, so this scheme mainly supplies
    // defaults for anything that doesn't set its own.
    MaterialTheme(
        colorScheme = darkColors,
        content = content,
    )
}

// ─── Main Screen ───

@Composable
fun MainScreen(
    hasMicPermission: () -> Boolean,
    hasOverlayPermission: () -> Boolean,
    hasAccessibilityPermission: () -> Boolean,
    onRequestMic: () -> Unit,
    onRequestOverlay: () -> Unit,
    onRequestAccessibility: () -> Unit,
    onStartService: () -> Unit,
    isServiceRunning: () -> Boolean,
) {
    // Refresh UI every second
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once when MainScreen enters composition and is cancelled
    // when it leaves. Without that cancellation the infinite loop would never end.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick++
        }
    }
    // Reading tick here subscribes this scope to the counter, so each increment re-runs the body
    // and calls the permission lambdas again. Without this read, a grant made in system settings
    // would not show until something else caused a recomposition.
    tick // force recompose
    val micGranted = hasMicPermission()
    val overlayGranted = hasOverlayPermission()
    val accessibilityGranted = hasAccessibilityPermission()
    // Accessibility is left out on purpose, which matches its "(optional)" subtitle: the bubble
    // can launch with only mic and overlay granted.
    val allGranted = micGranted && overlayGranted
    // Polled like the permissions, so the label and hint switch within about a second after the
    // service sets its flag.
    val running = isServiceRunning()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A1A))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header
        Spacer(modifier = Modifier.height(60.dp))

        // The negative letter spacing tightens the lowercase wordmark.
        Text(
            text = "lowercase",
            color = Color.White,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-1).sp,
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "speech to text, everywhere",
            color = Color(0xFF9CA3AF),
            fontSize = 16.sp,
            letterSpacing = 0.5.sp,
        )

        Spacer(modifier = Modifier.height(48.dp))

        // Permission cards
        PermissionCard(
            title = "Microphone",
            subtitle = "Record audio for transcription",
            icon = Icons.Rounded.Mic,
            granted = micGranted,
            onClick = {
                if (!micGranted) onRequestMic()
            },
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The guard uses the grant value captured in the latest recomposition. A card can stay
        // tappable for up to a second after access is granted, and a tap then just reopens the
        // request.
        PermissionCard(
            title = "Display Over Apps",
            subtitle = "Show floating bubble overlay",
            icon = Icons.Rounded.Layers,
            granted = overlayGranted,
            onClick = {
                if (!overlayGranted) onRequestOverlay()
            },
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Tapping opens the general accessibility settings list, not the page for this app's
        // service, so the user still has to find and enable the service there.
        PermissionCard(
            title = "Accessibility",
            subtitle = "Paste text into any app (optional)",
            icon = Icons.Rounded.Accessibility,
            granted = accessibilityGranted,
            onClick = {
                if (!accessibilityGranted) onRequestAccessibility()
            },
        )

        // The weighted spacer takes all leftover height in the full-size Column and pushes the
        // button and hint to the bottom. It works only because the Column fills the screen.
        Spacer(modifier = Modifier.weight(1f))

        // Start button
        val buttonAlpha by animateFloatAsState(
            targetValue = if (allGranted) 1f else 0.4f,
            animationSpec = tween(300),
            label = "alpha",
        )

        // Alpha comes before clip and background, so the whole button, gradient included, fades to
        // 0.4 while disabled. Clickable comes after clip, so the ripple stays inside the rounded
        // corners. While running, the button stays enabled but the click does nothing, which
        // avoids starting the service twice.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .alpha(buttonAlpha)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(Color(0xFF7C3AED), Color(0xFF6D28D9)),
                    ),
                )
                .clickable(
                    enabled = allGranted,
                    onClick = {
                        if (!running) onStartService()
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label depends only on the polled running flag, not on whether permissions are
            // granted.
            Text(
                text = if (running) "bubble is active" else "launch bubble",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // This hint appears only while the service reports that it is running, and the space it
        // needs is taken from the weighted spacer above.
        if (running) {
            Text(
                text = "the floating bubble is active.\nyou can minimize this app.",
                color = Color(0xFF6B7280),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
        }

        Spacer(modifier = Modifier.height(32.dp))
    }
}

// ─── Permission Card ───

@Composable
fun PermissionCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    granted: Boolean,
    onClick: () -> Unit,
) {
    // The border and background colours fade over 300 ms whenever granted flips. For example, a
    // new mic grant seen on the next tick turns the card from dark grey to a half-transparent
    // green border on a dark green fill.
    val borderColor by animateColorAsState(
        if (granted) Color(0xFF6BCB77).copy(alpha = 0.5f) else Color(0xFF2A2A3E),
        tween(300),
        label = "border",
    )
    val bgColor by animateColorAsState(
        if (granted) Color(0xFF1A2E1A) else Color(0xFF12121F),
        tween(300),
        label = "bg",
    )

    // Clip comes before background, so the fill follows the rounded corners. Border takes the same
    // shape, so the outline matches. Clickable comes before padding, so the whole card, padding
    // included, is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    if (granted) Color(0xFF2A4A3E) else Color(0xFF1A1A2E),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // When granted, the glyph changes to a check mark, but contentDescription stays the
            // card title, so screen readers read the same name in both states.
            Icon(
                imageVector = if (granted) Icons.Rounded.Check else icon,
                contentDescription = title,
                modifier = Modifier.size(22.dp),
                tint = if (granted) Color(0xFF6BCB77) else Color(0xFF7C3AED),
            )
        }

        Spacer(modifier = Modifier.width(14.dp))

        // Text
        Column(modifier = Modifier.weight(1f)) {
            // The title and subtitle share the weighted Column, so long subtitles wrap instead of
            // pushing the "grant" label off the card.
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = subtitle,
                color = Color(0xFF6B7280),
                fontSize = 13.sp,
            )
        }

        // The "grant" label shows only for ungranted cards. Once granted, it goes away and the
        // check icon and green colours mark the card instead.
        if (!granted) {
            Text(
                text = "grant",
                color = Color(0xFF7C3AED),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .scale(animateFloatAsState(1f, label = "scale").value),
            )
        }
    }
}
