/*
 * A centered text view whose background is an animated state-list drawable with five looks:
 * default, pressed, error, disabled and selected. All five share one border width and corner
 * radius and differ only in fill or stroke color. The drawable reports each animation step back to
 * the view. The view then blends its text color toward the color tied to the state being reached,
 * so text and background change together.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.graphics.ColorUtils

import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.ui.NumberUtils

@StabilityInferred(parameters = 0)
open class SelectionItemTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        setTypography(Typography.Input.STRONG)
        gravity = Gravity.CENTER
        setItemBackground()
    }

    private fun setItemBackground() {
        val bg = createItemBackground()
        // Registering this method reference ties the text color to the background animation.
        // Without it the text would keep its initial color through every state change.
        bg.setOnAnimationUpdateListener(::updateTextColorToState)
        background = bg
    }

    /**
     * Blends from the current text color, not a fixed start color, so each update continues from
     * where the last one left off. The value is used as the blend ratio. ERROR falls into the else
     * branch and shares the default text color.
     */
    protected open fun updateTextColorToState(state: AnimationViewStateListDrawable.State, value: Float) {
        val from = currentTextColor
        val to = when (state) {
            AnimationViewStateListDrawable.State.SELECTED,
            AnimationViewStateListDrawable.State.PRESSED -> Color.parseColor("#0060FC")
            AnimationViewStateListDrawable.State.DISABLED -> Color.parseColor("#B1B3B3")
            else -> Color.parseColor("#565757")
        }
        // Once the text already matches the target, no further setTextColor calls are made.
        if (from != to) {
            setTextColor(ColorUtils.blendARGB(from, to, value))
        }
    }

    private fun createItemBackground(): AnimationViewStateListDrawable {
        val borderWidth = NumberUtils.dpToPx(1f)
        val cornerRadius = NumberUtils.dpToPx(4f)

        val secondaryBG = Color.parseColor("#E5E8E8")
        val primary = Color.parseColor("#0060FC")
        val errorColor = Color.parseColor("#C9311A")
        val invalid = Color.parseColor("#EFF1F1")
        val highlightBG = Color.parseColor("#E2F3FF")

        // Default look is a white fill with a secondaryBG stroke. Every other state is a copy that
        // changes only the stroke or fill, so width and radius stay equal across states.
        val normalViewState = AnimationViewStateListDrawable.ViewState(Color.WHITE, secondaryBG, borderWidth, cornerRadius)

        val pressedViewState = normalViewState.copy(strokeColor = primary)
        val errorViewState = normalViewState.copy(strokeColor = errorColor)
        // Selected is the only state that changes the fill as well as the stroke.
        val activatedViewState = normalViewState.copy(backgroundColor = highlightBG, strokeColor = primary)
        val disabledViewState = normalViewState.copy(strokeColor = invalid)

        val drawable = AnimationViewStateListDrawable()

        drawable.addColorState(AnimationViewStateListDrawable.State.DEFAULT, normalViewState)
        drawable.addColorState(AnimationViewStateListDrawable.State.PRESSED, pressedViewState)
        drawable.addColorState(AnimationViewStateListDrawable.State.ERROR, errorViewState)
        drawable.addColorState(AnimationViewStateListDrawable.State.DISABLED, disabledViewState)
        drawable.addColorState(AnimationViewStateListDrawable.State.SELECTED, activatedViewState)

        return drawable
    }

}
