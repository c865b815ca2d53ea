// Stand-in for Jetpack Compose's Android ComposeView, whose Android glue no registry here serves:
// an android.view.View that runs its content in Compose Multiplatform's ImageComposeScene, draws
// each rendered frame on its canvas and forwards its touches to the scene as pointer events.
package androidx.compose.ui.platform

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

class ComposeView(context: Context) : View(context) {
    val scene = resources.displayMetrics.let {
        ImageComposeScene(it.widthPixels, it.heightPixels, Density(it.density, resources.configuration.fontScale))
    }
    private var contentSize = IntSize.Zero

    fun setContent(content: @Composable () -> Unit) = scene.setContent(content)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        fun max(spec: Int) =
            if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) Constraints.Infinity else MeasureSpec.getSize(spec)
        fun min(spec: Int) = if (MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(spec) else 0
        scene.constraints = Constraints(min(widthMeasureSpec), max(widthMeasureSpec), min(heightMeasureSpec), max(heightMeasureSpec))
        // calculateContentSize measures without bounds, so a view of fixed size doesn't ask it.
        val fixed = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        if (!fixed) contentSize = scene.calculateContentSize()
        setMeasuredDimension(resolveSize(contentSize.width, widthMeasureSpec), resolveSize(contentSize.height, heightMeasureSpec))
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        val image = scene.render(SystemClock.uptimeMillis() * 1_000_000)
        if (width > 0 && height > 0) {
            val pixels = Bitmap()
            pixels.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
            image.readPixels(pixels)
            val argb = IntArray(width * height)
            ByteBuffer.wrap(pixels.readPixels()!!).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(argb)
            canvas.drawBitmap(android.graphics.Bitmap.createBitmap(argb, width, height, android.graphics.Bitmap.Config.ARGB_8888), 0f, 0f, null)
        }
        if (contentSize != IntSize.Zero && scene.calculateContentSize() != contentSize) requestLayout()
        postInvalidateOnAnimation()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the first pointer is forwarded, and ACTION_POINTER_DOWN and similar actions are
        // refused here, unlike the real ComposeView, which handles multi-touch.
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            // ACTION_CANCEL is sent as a Release here, whereas the real ComposeView cancels the
            // pointer input.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            else -> return false
        }
        scene.sendPointerEvent(type, Offset(event.x, event.y), timeMillis = event.eventTime, type = PointerType.Touch)
        invalidate()
        return true
    }
}
