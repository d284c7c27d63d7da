/*
 * Draws a fixed string as black, centered text inside a drawable. The text is laid out again each
 * time the bounds change: it wraps to the width less 20 pixels on each side and is cut to three
 * lines with an ellipsis. draw then centers that layout vertically. The typeface loads into a
 * companion field shared by all instances and falls back to the default bold face if loading
 * throws.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import com.norratec.xtreamtv.R

class TextPlaceholderDrawable(
    context: Context,
    private val text: String
) : Drawable() {

    private val textPaint: TextPaint
    /**
     * Stays null until the bounds have a positive width; until then draw paints nothing.
     */
    private var staticLayout: StaticLayout? = null
    
    companion object {
        private var cachedTypeface: Typeface? = null
    }

    init {
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 24f
            isAntiAlias = true
            
            // Load the typeface once and share it across instances
            if (cachedTypeface == null) {
                try {
                    cachedTypeface = ResourcesCompat.getFont(context, R.font.app_font_family)
                } catch (e: Exception) {
                    cachedTypeface = Typeface.DEFAULT_BOLD
                }
            }
            typeface = cachedTypeface ?: Typeface.DEFAULT_BOLD
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val width = bounds.width()
        if (width > 0) {
            val padding = 20 * 2 // 20px left + 20px right
            // Example: bounds 200 wide give a text width of 160; bounds under 40 wide give 0.
            val textWidth = (width - padding).coerceAtLeast(0)
            
            staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setMaxLines(3)
                .build()
        }
    }

    override fun draw(canvas: Canvas) {
        // The vertical offset is half the leftover height. Bounds 100 high with a 40-high layout
        // give 30, and a layout taller than the bounds gives a negative offset that spills over
        // top and bottom equally.
        val layout = staticLayout ?: return

        // Center vertically
        val yOffset = (bounds.height() - layout.height) / 2f
        
        // Draw text
        val saveCount = canvas.save()
        try {
            val x = 20f // left padding
            canvas.translate(x, yOffset)
            layout.draw(canvas)
        } finally {
            // Restoring to the saved count undoes the translate, so later drawing on the same
            // canvas is not shifted.
            canvas.restoreToCount(saveCount)
        }
    }

    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
