/*
 * Supplies the views of an image-marking screen. BlurImageView shows the image and records dragged
 * rectangles that it draws pixelated. InkView records finger strokes weighted by pressure, and
 * PaletteView offers the colours. Both marking views keep their marks in public lists in view
 * coordinates, so a caller can read them back or restore them through setDrawings and setImage.
 * BlurBoundsCalculator maps the drawn image's rectangle into a container's coordinates.
 */
package com.syvinor.shake.internal.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Blur
import com.syvinor.shake.internal.domain.models.Drawing
import kotlin.math.max
import kotlin.math.min

/**
 * Finger strokes in [color], in view coordinates. Stroke widths are in dp, from min to max by the
 * touch pressure.
 */
internal class InkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Only read when a stroke starts, so a change applies to the next stroke and not to the
     * current one.
     */
    var color: Int = Color.RED
    val drawings = ArrayList<Drawing>()
    private var minStrokeWidth = 1.5f
    private var maxStrokeWidth = 6f
    private var drawingEnabled = true
    /**
     * The point list of the stroke in progress, as x, y pairs; it is null between strokes, so
     * moves after an up are ignored.
     */
    private var stroke: ArrayList<Float>? = null
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun setMinStrokeWidth(width: Float) { minStrokeWidth = width }

    fun setMaxStrokeWidth(width: Float) { maxStrokeWidth = width }

    /** When disabled, touches are left unconsumed, so they reach the BlurImageView below. */
    fun setDrawingEnabled(enabled: Boolean) { drawingEnabled = enabled }

    fun clear() = setDrawings(null)

    fun setDrawings(drawings: List<Drawing>?) {
        this.drawings.clear()
        drawings?.let(this.drawings::addAll)
        // Dropping the live stroke keeps later moves from adding points to a drawing that is no
        // longer in the list.
        stroke = null
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!drawingEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Example: with the default 1.5 and 6 dp and a pressure of 0.5, the width is 1.5 +
                // 4.5 × 0.5 = 3.75 dp; clamping the pressure keeps the width within the range.
                val width = minStrokeWidth + (maxStrokeWidth - minStrokeWidth) * event.pressure.coerceIn(0f, 1f)
                // The drawing holds the growing point list, so the stroke shows while it is drawn.
                stroke = arrayListOf(event.x, event.y).also { drawings.add(Drawing(it, color, width)) }
            }
            MotionEvent.ACTION_MOVE -> stroke?.run {
                // Batched historical samples are added first, in order, so fast moves keep their
                // intermediate points.
                for (i in 0 until event.historySize) {
                    add(event.getHistoricalX(i))
                    add(event.getHistoricalY(i))
                }
                add(event.x)
                add(event.y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stroke = null
        }
        invalidate()
        // Consuming every event while enabled keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        for (drawing in drawings) {
            val p = drawing.points
            // Points are x, y pairs: fewer than two values draw nothing, and a single pair, as a
            // tap leaves, is drawn as a dot.
            if (p.size < 2) continue
            paint.color = drawing.color
            // Widths are stored in dp and converted to pixels only here.
            paint.strokeWidth = drawing.strokeWidth * density
            if (p.size < 4) {
                canvas.drawPoint(p[0], p[1], paint)
                continue
            }
            path.rewind()
            path.moveTo(p[0], p[1])
            // Joins each later pair in order; the bound p.size - 1 keeps a trailing unpaired value
            // from being read.
            for (i in 2 until p.size - 1 step 2) path.lineTo(p[i], p[i + 1])
            canvas.drawPath(path, paint)
        }
    }
}

/** The image to mark; a drag adds a [Blur] (view coordinates) whose area shows the image pixelated. */
internal class BlurImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    val blurs = ArrayList<Blur>()
    private var pixelated: Bitmap? = null
    private var startX = 0f
    private var startY = 0f
    /**
     * Index in blurs of the rectangle being dragged, or -1 when no drag is in progress.
     */
    private var current = -1
    private val paint = Paint().apply { isFilterBitmap = false }

    fun clear() {
        blurs.clear()
        invalidate()
    }

    fun setImage(bitmap: Bitmap?, blurs: List<Blur>?) {
        // About 48 blocks along the longer side; drawn back at full size unfiltered, they show as blocks.
        pixelated = bitmap?.let {
            // Example: a 1080 × 2400 bitmap gives block 50 and a 21 × 48 copy; the max(1, …)
            // guards keep the block and both sides at least one pixel for small images.
            val block = max(1, max(it.width, it.height) / 48)
            Bitmap.createScaledBitmap(it, max(1, it.width / block), max(1, it.height / block), true)
        }
        this.blurs.clear()
        blurs?.let(this.blurs::addAll)
        setImageBitmap(bitmap)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.coerceIn(0f, width.toFloat())
        val y = event.y.coerceIn(0f, height.toFloat())
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            startX = x
            startY = y
            // A down always starts a new rectangle at the end of the list; events after an up or
            // cancel are ignored until the next down, because current is then -1.
            current = blurs.size
            blurs.add(Blur(x, y, x, y))
        } else if (current in blurs.indices) {
            // Min and max normalise the rectangle, so a drag up or to the left still gives left ≤
            // right and top ≤ bottom.
            val blur = Blur(min(startX, x), min(startY, y), max(startX, x), max(startY, y))
            blurs[current] = blur
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                // A tap without a drag leaves no blur.
                if (blur.right - blur.left < 1f || blur.bottom - blur.top < 1f) blurs.removeAt(current)
                current = -1
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pixels = pixelated ?: return
        val image = drawable ?: return
        // The pixelated copy is stretched to the drawable's intrinsic size, so the image matrix
        // places it exactly over the image.
        val bounds = Rect(0, 0, image.intrinsicWidth, image.intrinsicHeight)
        for (blur in blurs) {
            canvas.save()
            // The clip is set before the transform, so the blur rectangles stay in view
            // coordinates while the bitmap is drawn in image coordinates.
            canvas.clipRect(blur.left, blur.top, blur.right, blur.bottom)
            // The same transform ImageView draws the image with.
            canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
            canvas.concat(imageMatrix)
            canvas.drawBitmap(pixels, null, bounds, paint)
            canvas.restore()
        }
    }
}

/** A row of colour swatches; the selected one has a thick ring. */
internal class PaletteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    interface PaletteListener {
        fun onColorPicked(index: Int, color: Int)
        fun onPaletteToggled(visible: Boolean)
    }

    private var listener: PaletteListener? = null
    private var colors = IntArray(0)
    private var selectedIndex = -1

    init {
        gravity = Gravity.CENTER
    }

    fun setPaletteListener(listener: PaletteListener?) { this.listener = listener }

    fun setPaletteColors(colors: IntArray?) {
        this.colors = colors ?: IntArray(0)
        removeAllViews()
        val size = dp(36)
        val margin = dp(6)
        for (index in this.colors.indices) {
            val params = LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) }
            addView(View(context).apply { setOnClickListener { pick(index, true) } }, params)
        }
        // The selected index is kept across a new colour set; if it is now out of range, no swatch
        // shows as selected.
        markSelected()
    }

    /** Selects the swatch and, when the selection changes, reports its colour as picked. */
    fun setSelectedIndex(index: Int) {
        // Passing the current index does nothing, so the listener is not told again.
        if (index != selectedIndex) pick(index, false)
    }

    fun show() = toggle(true)

    fun hide() = toggle(false)

    private fun pick(index: Int, byUser: Boolean) {
        // Out-of-range indices, -1 included, are ignored and leave the selection as it was.
        if (index !in colors.indices) return
        selectedIndex = index
        markSelected()
        listener?.onColorPicked(index, colors[index])
        // A tapped swatch also closes the palette.
        if (byUser) hide()
    }

    private fun toggle(visible: Boolean) {
        // The listener hears only of an actual change in visibility.
        if (isVisible == visible) return
        isVisible = visible
        listener?.onPaletteToggled(visible)
    }

    private fun markSelected() {
        for (i in 0 until childCount) {
            val selected = i == selectedIndex
            val ring = if (selected) R.color.shake_sdk_text_color else R.color.shake_sdk_divider_color
            val swatch = GradientDrawable()
            swatch.shape = GradientDrawable.OVAL
            swatch.setColor(colors[i])
            // Example: at density 2 the selected ring is 8 px wide and the others 2 px.
            swatch.setStroke(dp(if (selected) 4 else 1), ContextCompat.getColor(context, ring))
            getChildAt(i).isSelected = selected
            getChildAt(i).background = swatch
        }
    }

    /**
     * Truncates, so 36 dp at density 1.5 gives 54 px, while 1 dp at 0.75 gives 0.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

internal class LogoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    init {
        setImageResource(R.drawable.shake_sdk_ic_logo_small)
    }
}

internal object BlurBoundsCalculator {
    /**
     * The bounds of the image drawn in [view], in [container] coordinates and clamped to it; the
     * whole container when there is no image in it.
     */
    fun calculate(view: BlurImageView?, container: ViewGroup?): Rect {
        // The fallback and the clamp both use the container's own size from its top-left corner;
        // without a container that size is zero.
        val bounds = Rect(0, 0, container?.width ?: 0, container?.height ?: 0)
        val image = view?.drawable ?: return bounds
        val rect = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
        // Maps the drawable's intrinsic bounds through the image matrix to where ImageView draws
        // them inside its padding.
        view.imageMatrix.mapRect(rect)
        val viewAt = IntArray(2).also(view::getLocationInWindow)
        val containerAt = IntArray(2).also { container?.getLocationInWindow(it) }
        // Window positions turn the view's coordinates into the container's, and padding is added
        // because ImageView draws inside it.
        rect.offset(
            (viewAt[0] - containerAt[0] + view.paddingLeft).toFloat(),
            (viewAt[1] - containerAt[1] + view.paddingTop).toFloat(),
        )
        val result = Rect()
        rect.round(result)
        // When the image lies wholly outside the container, the whole container is returned.
        return if (result.intersect(bounds)) result else bounds
    }
}
