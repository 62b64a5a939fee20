package com.syvinor.shake.internal.view

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/** Fills the size its cell gives it, where VideoView would keep the video's aspect ratio. */
internal class ScalingVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    VideoView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    }
}
