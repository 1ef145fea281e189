/*
 * Scales the first child uniformly so its height fits into available pixels. The child is measured
 * at a width widened by the inverse of the scale, so after scaling it still spans the full width.
 * onMeasure finds the scale by iteration and stores it in a field, and onLayout applies it through
 * scale and translation. When fit is off, available is not positive or there is no child, both
 * methods fall back to plain FrameLayout behaviour.
 */
package app.core

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** Scales its single child so that it fits into the available height. */
class FitWidthLayout(context: Context) : FrameLayout(context) {
    /**
     * Called with each trial width before the child is measured at it, so a single onMeasure calls
     * it several times.
     */
    var onWidth: (Int) -> Unit = {}
    var fit = true
    var available = 0
    private var scale = 1f

    private fun applyWidth(width: Int) {
        onWidth(width)
        getChildAt(0).measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        if (!fit || available <= 0 || childCount == 0) {
            scale = 1f
            onWidth(widthSize)
            getChildAt(0)?.apply {
                this.scaleX = 1f
                this.scaleY = 1f
                translationX = 0f
                translationY = 0f
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Wider screens (600dp and up) may scale the child up a little.
        val maxScale = if (widthSize / resources.displayMetrics.density >= 600f) 1.35f else 1f
        scale = 1f
        // The scale is refined over three rounds because measuring at a new width changes the
        // child's height. For example, width 1000, available 800 and a 1600-high child give 0.5,
        // clamped to 0.55, so the next pass measures at 1818. A zero height gives infinity, which
        // clamps to maxScale.
        repeat(3) {
            applyWidth((widthSize.toFloat() / scale).toInt())
            scale = (available.toFloat() / getChildAt(0).measuredHeight).coerceIn(0.55f, maxScale)
        }
        applyWidth((widthSize.toFloat() / scale).toInt())
        // Reports available as the height, whatever heightMeasureSpec says.
        setMeasuredDimension(widthSize, available)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (!fit || available <= 0 || childCount == 0) {
            super.onLayout(changed, left, top, right, bottom)
            return
        }
        val child = getChildAt(0)
        child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        // The pivot sits at the top-left so the translations below start from the unscaled origin.
        child.pivotX = 0f
        child.pivotY = 0f
        child.scaleX = scale
        child.scaleY = scale
        child.translationX = (width - child.measuredWidth * scale) / 2f
        // The child is centred vertically, but is never shifted upward when it is taller than the
        // view after scaling.
        child.translationY = ((height - child.measuredHeight * scale) / 2f).coerceAtLeast(0f)
    }
}
