/*
 * Draws a 1px horizontal divider below each visible RecyclerView row. getItemOffsets reserves one
 * pixel under every item, and onDraw fills that strip between the parent's left and right padding.
 * Each line follows its child's translationY, so the dividers move with animated rows.
 */
package com.syvinor.shake.internal.helpers

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R

/** A 1px line under each row, in the text colour of view at low alpha, or shake_sdk_divider_color without a view. */
internal class DividerItemDecoration(view: TextView?) : RecyclerView.ItemDecoration() {
    /**
     * The colour is fixed at construction: the view's text colour with alpha 0x1F, which is 31 of
     * 255, about 12% opacity.
     */
    private val color: Int? = view?.let { ColorUtils.setAlphaComponent(it.currentTextColor, 0x1F) }
    private val paint = Paint()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Without a view, the resource colour is looked up on every draw through the parent's
        // context.
        paint.color = color ?: ContextCompat.getColor(parent.context, R.color.shake_sdk_divider_color)
        val right = (parent.width - parent.paddingRight).toFloat()
        for (child in parent.children) {
            // Example: a child with bottom 100 and translationY -20 gets its line from y 80 to 81.
            val top = child.bottom + child.translationY
            c.drawRect(parent.paddingLeft.toFloat(), top, right, top + 1, paint)
        }
    }
}
