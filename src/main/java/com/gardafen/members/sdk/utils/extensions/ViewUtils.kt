/*
 * Extension functions for Android views. They set outlines that clip a view to a centered circle
 * or to rounded corners, and set padding in dp and colors from color strings. They run an action
 * once after layout, and store or read flags and string lists in view tags under SDK resource ids.
 * The pulse helpers add or remove drawable state values on a view's background so a state list
 * drawable can change its look. The ViewUtils object forwards to these functions so callers can
 * use them as static members.
 */
package com.gardafen.members.sdk.utils.extensions

import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.PulseStateListDrawable
import com.gardafen.members.sdk.views.Padding
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.ui.NumberUtils

// Clips the view to a circle (or pill) centered within its bounds
@JvmField
val CIRCLE_OUTLINE_PROVIDER: ViewOutlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        if (view == null) return

        val width = view.width
        val height = view.height
        when {
            // Example: a 100x40 view gets inset 30 and the rect 30..70 by 0..40 with radius 20, a
            // circle centered horizontally. Integer division means an odd difference, such as
            // 101x40, leaves a rect one pixel wider than tall.
            width > height -> {
                val inset = (width - height) / 2
                outline?.setRoundRect(inset, 0, width - inset, height, height / 2f)
            }
            width < height -> {
                val inset = (height - width) / 2
                outline?.setRoundRect(0, inset, width, height - inset, width / 2f)
            }
            else -> outline?.setRoundRect(0, 0, width, height, height / 2f)
        }
    }
}

fun View.getInflater(): LayoutInflater {
    return LayoutInflater.from(context)
}

fun View.setFieldPropertyAwareTags(tags: List<String>) {
    setTag(R.id.gardafen_field_tags, tags)
}

/**
 * Stored as a Boolean and read back by isValidationHandledByActionState, which treats a missing or
 * non-Boolean tag as false.
 */
fun View.setValidationHandledByActionState(state: Boolean) {
    setTag(R.id.gardafen_validation_handled_by_action_state, state)
}

fun View.setPadding(padding: Padding) {
    setPadding(
        DimensionUtils.dpToPx(context, padding.left),
        DimensionUtils.dpToPx(context, padding.top),
        DimensionUtils.dpToPx(context, padding.right),
        DimensionUtils.dpToPx(context, padding.bottom)
    )
}

/**
 * Returns null for null, empty or whitespace-only strings without calling ColorUtils. Otherwise it
 * returns whatever ColorUtils yields for the original string.
 */
fun View.colorForColorString(colorString: String?): Int? {
    return colorString?.takeIf { it.isNotBlank() }?.let {
        ColorUtils.colorForColorString(context, colorString)
    }
}

/**
 * When the layout has no corner radius, nothing changes and any existing outline stays. The value
 * is converted from dp to pixels before use.
 */
fun View.setCornerRadius(layout: Layout) {
    layout.cornerRadius?.let { cornerRadius ->
        setCornerRadius(NumberUtils.dpToPx(cornerRadius))
    }
}

fun View.setCornerRadius(cornerRadius: Float) {
    // Setting an outline alone does not clip drawing. clipToOutline makes the view's content
    // follow the rounded shape.
    outlineProvider = createRoundedOutlineProvider(cornerRadius)
    clipToOutline = true
}

/**
 * Returns a new array with one extra state for every status except DEFAULT, which returns the
 * receiver itself. `+=` on an IntArray builds a new array, so the receiver is never modified.
 */
fun IntArray.augmentWithPulseBackgroundStates(status: FormContainer.Status): IntArray {
    var newStates: IntArray = this
    when (status) {
        FormContainer.Status.ERROR -> newStates += PulseStateListDrawable.DrawableStates.ERROR.value
        FormContainer.Status.WARNING -> newStates += PulseStateListDrawable.DrawableStates.WARNING.value
        FormContainer.Status.FOCUSED -> newStates += PulseStateListDrawable.DrawableStates.FOCUSED.value
        FormContainer.Status.VIEW_ONLY -> newStates += PulseStateListDrawable.DrawableStates.LOCKED.value
        FormContainer.Status.DISABLED -> newStates += PulseStateListDrawable.DrawableStates.DISABLED.value
        FormContainer.Status.DEFAULT -> {
            /* default status, no new state*/
        }
    }

    return newStates
}

/**
 * The radius is in pixels. The outline is rebuilt from the view's current width and height each
 * time it is queried.
 */
fun createRoundedOutlineProvider(cornerRadius: Float): ViewOutlineProvider {
    return object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
    }
}

/**
 * The Boolean visibility result of getGlobalVisibleRect is dropped, so callers get only the rect.
 * A point passed in receives the global offset.
 */
fun View.globalVisibleRect(point: Point? = null): Rect {
    val rect = Rect()

    getGlobalVisibleRect(rect, point)

    return rect
}

/**
 * Waits for the next layout pass even if the view is already laid out. The listener removes itself
 * before calling the action, so a layout triggered by the action does not run it again. The
 * returned listener lets the caller remove it before it fires.
 */
fun View.onNextLayout(action: (View) -> Unit): View.OnLayoutChangeListener {
    val listener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            v.removeOnLayoutChangeListener(this)

            action(v)
        }
    }

    addOnLayoutChangeListener(listener)

    return listener
}

/**
 * Runs the action at once and returns null when the view is laid out and no layout is pending.
 * Otherwise it behaves like onNextLayout and returns the waiting listener.
 */
fun View.onLayout(action: (View) -> Unit): View.OnLayoutChangeListener? {
    return when {
        ViewCompat.isLaidOut(this) && !this.isLayoutRequested -> {
            action(this)

            null
        }
        else -> object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)

                action(v)
            }
        }.also {
            addOnLayoutChangeListener(it)
        }
    }
}

fun View.getFieldPropertyAwareTags(): List<String>? {
    // The safe cast checks only that the tag is a List; element types are not checked at runtime.
    // Returns null when no tag was set.
    return getTag(R.id.gardafen_field_tags) as? List<String>
}

/**
 * True when any stored tag appears in the given list. False when no tags are stored or either list
 * is empty.
 */
fun View.containsPropertyAwareTags(tags: List<String>): Boolean {
    return getFieldPropertyAwareTags()?.any { tag ->
        tags.contains(tag)
    } ?: false
}

fun View.isValidationHandledByActionState(): Boolean {
    return (this.getTag(R.id.gardafen_validation_handled_by_action_state) as? Boolean) ?: false
}

fun View.isPulseErrorState(): Boolean {
    // False when the view has no background.
    return background?.state?.contains(R.attr.pulse_state_error) ?: false
}

fun View.setPulseErrorState(isErrorState: Boolean) {
    // Without a background there is no drawable state to change, so the call does nothing.
    val background = background ?: return

    if (isErrorState) {
        // Calling this while the state is already present appends a second copy. The else branch
        // removes every copy.
        background.state += R.attr.pulse_state_error
    } else {
        val oldStates = background.state

        // filterNot drops every occurrence of the error state and keeps the other states in order.
        background.state = oldStates.filterNot { it == R.attr.pulse_state_error }.toIntArray()
    }
}

/**
 * The functions above for callers that name the file, as ViewUtils.setPadding(view, padding).
 */
object ViewUtils {
    @JvmField val CIRCLE_OUTLINE_PROVIDER: ViewOutlineProvider = com.gardafen.members.sdk.utils.extensions.CIRCLE_OUTLINE_PROVIDER
    @JvmStatic fun createRoundedOutlineProvider(cornerRadius: Float) = com.gardafen.members.sdk.utils.extensions.createRoundedOutlineProvider(cornerRadius)
    @JvmStatic fun augmentWithPulseBackgroundStates(states: IntArray, status: FormContainer.Status) = states.augmentWithPulseBackgroundStates(status)
    @JvmStatic fun setPadding(view: View, padding: Padding) = view.setPadding(padding)
    @JvmStatic fun setCornerRadius(view: View, layout: Layout) = view.setCornerRadius(layout)
    @JvmStatic fun setPulseErrorState(view: View, isErrorState: Boolean) = view.setPulseErrorState(isErrorState)
    @JvmStatic fun setFieldPropertyAwareTags(view: View, tags: List<String>) = view.setFieldPropertyAwareTags(tags)
    @JvmStatic fun containsPropertyAwareTags(view: View, fieldProperties: List<String>) = view.containsPropertyAwareTags(fieldProperties)
    @JvmStatic fun setValidationHandledByActionState(view: View, state: Boolean) = view.setValidationHandledByActionState(state)
    @JvmStatic fun isValidationHandledByActionState(view: View) = view.isValidationHandledByActionState()
}
