/*
 * Draws adapter texts in rows around a selected index and turns vertical drags and flings into
 * index steps. setAdapter links the adapter back to the wheel, so the adapter's
 * notifyDataSetChanged re-clamps the selection and re-measures the wheel. Every write of
 * selectedIndex goes through inRange, and only moveBy tells the listener about a change. Set
 * minIndex, maxIndex and wrapSelectorWheel before setAdapter or setValue, because changing them
 * later re-clamps nothing until the next notify or move.
 */
package com.gardafen.members.sdk.views.timepicker.base

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A vertical wheel of texts given by a [BaseWheelAdapter], showing [setWheelItemCount] rows with the
 * selected one in the middle. It scrolls by dragging or flinging between [minIndex] and
 * [maxIndex], going round from one end to the other when [wrapSelectorWheel] is set.
 */
class BaseWheel(context: Context) : View(context) {

    private var adapter: BaseWheelAdapter? = null
    private var wheelItemCount = DEFAULT_ITEM_COUNT
    private var selectedIndex = 0
    /**
     * Pixels the rows are shifted from rest, positive when the finger moved down; the move loop
     * keeps it under half a row, and release sets it back to 0.
     */
    private var dragOffset = 0f
    private var lastTouchY = 0f
    private var velocityTracker: VelocityTracker? = null
    private var valueChangeListener: OnValueChangeListener? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    var minIndex = 0
    var maxIndex = 0
    var wrapSelectorWheel = false

    val isSelectorWheelWrapped: Boolean
        get() = wrapSelectorWheel

    /**
     * Before layout the height is 0, so the row height falls back to twice the text size, the same
     * per-row height onMeasure asks for. After layout, integer division drops the remainder: 301
     * px over 5 rows gives 60.
     */
    val itemHeight: Int
        get() = if (height > 0) height / wheelItemCount else (textPaint.textSize * 2).roundToInt()

    val currentValue: String
        get() = adapter?.getValue(selectedIndex).orEmpty()

    fun setAdapter(adapter: BaseWheelAdapter) {
        this.adapter = adapter
        adapter.wheel = this
        notifyAdapterDataChanged()
    }

    fun setWheelItemCount(count: Int) {
        wheelItemCount = count
        requestLayout()
    }

    /**
     * The size is in sp.
     */
    fun setTextSize(size: Int) {
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size.toFloat(), resources.displayMetrics)
        requestLayout()
    }

    fun setOnValueChangedListener(listener: OnValueChangeListener?) {
        valueChangeListener = listener
    }

    /**
     * Selects the index of [value], brought into the range; the listener is not told.
     */
    fun setValue(value: String) {
        val position = adapter?.getPosition(value) ?: return
        selectedIndex = inRange(position)
        invalidate()
    }

    /**
     * Re-reads the adapter and brings the selection into the current range.
     */
    fun notifyAdapterDataChanged() {
        selectedIndex = inRange(selectedIndex)
        requestLayout()
        invalidate()
    }

    /**
     * An inverted range collapses to minIndex. floorMod keeps the wrapped result non-negative:
     * with min 1 and max 12, index 0 gives 1 + floorMod(-1, 12) = 12.
     */
    private fun inRange(index: Int): Int {
        if (maxIndex < minIndex) return minIndex
        if (!wrapSelectorWheel) return index.coerceIn(minIndex, maxIndex)
        val size = maxIndex - minIndex + 1
        return minIndex + Math.floorMod(index - minIndex, size)
    }

    /**
     * Reads the old value before changing the index, so the listener gets both. At a clamped end
     * the index stays and no call is made. A wrapping move of 14 steps over 12 items lands 2 ahead
     * and fires once.
     */
    private fun moveBy(steps: Int) {
        val newIndex = inRange(selectedIndex + steps)
        if (newIndex == selectedIndex) return
        val oldValue = currentValue
        selectedIndex = newIndex
        valueChangeListener?.onValueChange(this, oldValue, currentValue)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textWidth = textPaint.measureText(adapter?.textWithMaximumLength.orEmpty())
        val width = (textWidth + textPaint.textSize * 2).roundToInt()
        val height = (textPaint.textSize * 2 * wheelItemCount).roundToInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val wheelAdapter = adapter ?: return
        val rowHeight = itemHeight.toFloat()
        val centerY = height / 2f
        // Ascent is negative, so subtracting this mean moves the baseline down until the text's
        // vertical middle sits on y.
        val textOffset = (textPaint.descent() + textPaint.ascent()) / 2
        val half = wheelItemCount / 2
        for (row in -half - 1..half + 1) {
            val index = selectedIndex + row
            if (!wrapSelectorWheel && (index < minIndex || index > maxIndex)) continue
            val y = centerY + row * rowHeight + dragOffset
            // Alpha fades with distance, measured in units of half+1 rows, and never drops below
            // 10%. With half 1, the row one away at rest gets round(0.5 * 255) = 128, and two away
            // gets 26.
            val distance = abs(y - centerY) / (rowHeight * (half + 1))
            textPaint.alpha = ((1f - distance).coerceIn(0.1f, 1f) * 255).roundToInt()
            canvas.drawText(wheelAdapter.getValue(inRange(index)), width / 2f, y - textOffset, textPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                dragOffset += event.y - lastTouchY
                lastTouchY = event.y
                val rowHeight = itemHeight
                // Each half row of drag becomes one step, and a downward drag steps back an index.
                // The offset is then moved by a row so the text stays under the finger: with 100
                // px rows, 160 px of drag steps twice and leaves -40. The rowHeight check prevents
                // an endless loop when the row height is 0.
                while (rowHeight > 0 && abs(dragOffset) >= rowHeight / 2f) {
                    val step = if (dragOffset > 0) -1 else 1
                    val before = selectedIndex
                    moveBy(step)
                    // At an end of a non-wrapping range the step fails; dropping the offset stops
                    // the rows drifting past the end and ends the loop.
                    if (before == selectedIndex) {
                        dragOffset = 0f
                        break
                    }
                    dragOffset += step * rowHeight
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val rowHeight = itemHeight
                // Velocity is in px per second, so with 100 px rows an upward fling of 2500 px/s
                // moves 5 indexes on; a cancel gets no fling.
                if (event.actionMasked == MotionEvent.ACTION_UP && rowHeight > 0) {
                    // A fling moves on about a fifth of a second's travel.
                    moveBy((-tracker.yVelocity * FLING_SECONDS / rowHeight).roundToInt())
                }
                dragOffset = 0f
                tracker.recycle()
                velocityTracker = null
                invalidate()
            }
        }
        return true
    }

    private companion object {
        const val DEFAULT_ITEM_COUNT = 3
        const val FLING_SECONDS = 0.2f
    }
}
