package ng.boba.keyboard

import android.content.Context
import android.widget.ScrollView

// A ScrollView whose height is capped at maxHeight. After every
// layout it scrolls to the position given by [scrollTarget], or to
// the bottom when no target is set.
internal class MaxHeightScrollView(
    context: Context,
    private val maxHeight: Int,
) : ScrollView(context) {
    // Receives the ScrollView's viewport height and returns the
    // desired scroll position in pixels; clamped to the scrollable
    // range on each layout.
    var scrollTarget: ((viewportHeight: Int) -> Int)? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Replaces the parent's height spec, so the view can shrink below maxHeight but never
        // exceed it.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val child = getChildAt(0) ?: return
        // When the child fits inside the viewport this is 0, which keeps the view at the top.
        val maxScroll = (child.height - height).coerceAtLeast(0)
        // Runs after super.onLayout so both heights are current. Whatever the target returns is
        // clamped into 0..maxScroll.
        scrollTo(0, (scrollTarget?.invoke(height) ?: maxScroll).coerceIn(0, maxScroll))
    }
}
