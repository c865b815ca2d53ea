/*
 * Runs a foreground service that keeps a draggable Compose bubble over other apps and drives
 * speech dictation from it. A tap on the idle bubble starts the recognizer (RECORDING). Confirm
 * stops listening (PROCESSING), and cancel, a result or an error returns to IDLE. While recording,
 * the recognizer's level callbacks feed the bars. A non-empty result goes to the clipboard and to
 * PasteAccessibilityService when it is connected. onBubbleTouch and the hold runnable share the
 * press fields on the main looper, and a still press held for the long-press timeout toggles a
 * lock that stops dragging.
 */
package com.dravator.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import kotlin.math.hypot

/**
 * The service is its own RecognitionListener, so recognizer callbacks land here; only
 * onRmsChanged, onResults and onError change anything.
 */
class FloatingBubbleService : Service(), RecognitionListener {
    /**
     * Only IDLE handles the bubble's tap, drag and hold; the other two states let touches reach
     * the pill's buttons.
     */
    enum class BubbleState { IDLE, RECORDING, PROCESSING }

    companion object {
        // True from onCreate until onDestroy; MainActivity's launch button reads it.
        var isRunning = false
            private set
        private const val CHANNEL_ID = "bubble"

        // The waveform slot is 144 dp wide, and each bar takes 3 dp with a 2 dp gap.
        private const val MAX_LEVELS = (144 + 2) / (3 + 2)
    }

    /**
     * These are Compose state, so each write recomposes BubbleOverlay, which reads them in
     * onCreate's content lambda.
     */
    private var state by mutableStateOf(BubbleState.IDLE)
    private var amplitudes by mutableStateOf(emptyList<Float>())
    /**
     * Runs from 0 to 1 while a press is held, and rests at 1 when locked and 0 when unlocked.
     */
    private var lockProgress by mutableFloatStateOf(0f)

    private lateinit var windowManager: WindowManager
    private lateinit var recognizer: SpeechRecognizer
    private lateinit var overlay: ComposeView
    /**
     * With TOP or START gravity, x and y are offsets from the top-left corner, which the drag code
     * sets directly. FLAG_NOT_FOCUSABLE keeps the window from taking input focus from the app
     * beneath.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    // Touch on the idle bubble: where the finger went down, whether it moved or held, and the lock.
    private val handler = Handler(Looper.getMainLooper())
    private var downX = 0f
    private var downY = 0f
    private var downAt = 0L
    /**
     * The drag sets the position from this start plus the total finger displacement, so each MOVE
     * is independent of earlier ones.
     */
    private var startX = 0
    private var startY = 0
    /**
     * Once either flag is set, the rest of the gesture neither starts dictation nor, in the case
     * of held, begins a drag.
     */
    private var moved = false
    private var held = false
    private var locked = false

    // A finger held still fills lockProgress over the long-press timeout (empties it when locked),
    // then toggles the lock.
    private val hold = object : Runnable {
        override fun run() {
            // The fraction of the long-press timeout elapsed since the press, capped at 1. For
            // example, with a 400 ms timeout, 200 ms in gives t = 0.5, and lockProgress is 0.5
            // whether locked or not.
            val t = ((SystemClock.uptimeMillis() - downAt).toFloat() / ViewConfiguration.getLongPressTimeout()).coerceAtMost(1f)
            lockProgress = if (locked) 1f - t else t
            if (t < 1f) {
                // Re-posts about every 16 ms until the timeout is reached.
                handler.postDelayed(this, 16)
            } else {
                // Setting held makes ACTION_UP skip dictation and ACTION_MOVE skip dragging for
                // this press.
                locked = !locked
                held = true
            }
        }
    }

    /**
     * The service is started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        // The channel is created first because the notification names it.
        startForeground(
            1,
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build(),
        )
        // One recognizer serves every dictation until onDestroy destroys it.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this)
        recognizer.setRecognitionListener(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        overlay = ComposeView(this)
        overlay.setContent {
            BubbleOverlay(state, amplitudes, lockProgress, ::startDictation, ::confirm, ::cancel)
        }
        // Returning true from the listener keeps the view's own onTouchEvent from running, so in
        // IDLE the bubble is handled only here.
        overlay.setOnTouchListener { _, event -> onBubbleTouch(event) }
        windowManager.addView(overlay, params)
    }

    override fun onDestroy() {
        // A pending hold would otherwise run after teardown.
        handler.removeCallbacks(hold)
        windowManager.removeView(overlay)
        recognizer.destroy()
        isRunning = false
        super.onDestroy()
    }

    // While recording or processing, touches go through to the pill's buttons.
    private fun onBubbleTouch(event: MotionEvent): Boolean {
        // Returning false passes the touch on to the Compose buttons.
        if (state != BubbleState.IDLE) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                downAt = SystemClock.uptimeMillis()
                startX = params.x
                startY = params.y
                moved = false
                held = false
                // The first run happens right away, with t near 0.
                handler.post(hold)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                // The test's drag from (20, 20) to (120, 70) gives hypot(100, 50) ≈ 112 px, above
                // the slop, so moved is set and the window goes to its start plus (100, 50).
                if (!moved && !held && hypot(dx, dy) > ViewConfiguration.get(this).scaledTouchSlop) {
                    moved = true
                    handler.removeCallbacks(hold)
                    // Returns the ring to its resting value for the current lock.
                    lockProgress = if (locked) 1f else 0f
                }
                // A locked bubble stays put, but moved still keeps the release from counting as a
                // tap.
                if (moved && !locked) {
                    params.x = startX + dx.toInt()
                    params.y = startY + dy.toInt()
                    windowManager.updateViewLayout(overlay, params)
                }
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(hold)
                // A release before the timeout that never passed the slop is a tap, even if the
                // ring had partly filled.
                if (!moved && !held) {
                    lockProgress = if (locked) 1f else 0f
                    startDictation()
                }
            }
        }
        return true
    }

    private fun startDictation() {
        // Clears the bars left from the previous dictation.
        amplitudes = emptyList()
        state = BubbleState.RECORDING
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
        )
    }

    private fun confirm() {
        // The recognizer is asked to finish and deliver results; PROCESSING lasts until onResults
        // or onError.
        recognizer.stopListening()
        state = BubbleState.PROCESSING
    }

    private fun cancel() {
        // Discards the session, so no result is expected.
        recognizer.cancel()
        state = BubbleState.IDLE
    }

    // The recognizer reports levels of about -2 to 10 dB.
    override fun onRmsChanged(rmsdB: Float) {
        // Maps -2…10 dB onto 0…1 and keeps the newest 29 ((144 + 2) / 5) levels. For example, 4 dB
        // gives 0.5, 10 dB gives 1, and -5 dB clamps to 0.
        amplitudes = (amplitudes + ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)).takeLast(MAX_LEVELS)
    }

    override fun onResults(results: Bundle?) {
        // Only the first hypothesis is used; a null bundle or list gives null.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
        // A null or empty result writes no clip and pastes nothing, but still returns to IDLE.
        if (!text.isNullOrEmpty()) {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
            // The clip is set first because ACTION_PASTE pastes from the clipboard. Without a
            // connected accessibility service, the text is only copied.
            PasteAccessibilityService.instance?.paste(text)
        }
        state = BubbleState.IDLE
    }

    override fun onError(error: Int) {
        // Any error code ends the session with nothing copied.
        state = BubbleState.IDLE
    }

    /**
     * The remaining callbacks are required by RecognitionListener and do nothing.
     */
    override fun onReadyForSpeech(params: Bundle?) {}

    override fun onBeginningOfSpeech() {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {}

    override fun onPartialResults(partialResults: Bundle?) {}

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
