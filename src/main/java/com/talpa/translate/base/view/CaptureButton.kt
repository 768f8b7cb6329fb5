/*
 * A capture button whose drawable shows which of two states the screen is in, with one pair of
 * drawables per Style. It also holds a spin animation that callers start and clear themselves.
 */
package com.talpa.translate.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.appcompat.widget.AppCompatImageView
import com.photo.translation.R
import com.talpa.translate.activity.CameraActivity.Style

/** The capture button: its image is its state, and it spins while a picture is processed. */
class CaptureButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * These are drawable resource ids meant for setState. setStyle swaps both of them, and V3
     * keeps the defaults.
     */
    var cameraState = R.drawable.ic_capture
        private set
    var resultState = R.drawable.ic_refresh
        private set

    /**
     * One full turn per second about the view's centre at a steady speed, repeating until the
     * animation is cleared.
     */
    val captureAnimation: Animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f).apply {
        duration = 1000
        repeatCount = Animation.INFINITE
        interpolator = LinearInterpolator()
    }

    fun setStyle(style: Style) {
        cameraState = if (style == Style.V4) R.drawable.ic_capture_v4 else R.drawable.ic_capture
        resultState = if (style == Style.V4) R.drawable.ic_refresh_v4 else R.drawable.ic_refresh
    }

    fun setState(state: Int) = setImageResource(state)
}
