/*
 * Builds animated state-list backgrounds for buttons. getButtonType first classifies the button,
 * so primary and secondary buttons get fixed literal state colors while others derive theirs from
 * the base color. Border color and thickness come from the optional layout's BorderStyle.
 */
@file:JvmName("ButtonUtils")

package com.gardafen.members.sdk.utils

import android.graphics.Color
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils.brandPrimaryColor
import com.gardafen.members.sdk.utils.ColorUtils.getHighlightColor
import kotlin.jvm.JvmOverloads

/**
 * Outside the Gardafen check the result is always OTHER, so the brand-specific state colors below
 * never apply there.
 */
fun getButtonType(color: Int, layout: Layout?): ButtonType {
    if (!Misc.isGardafen(ApiInstance.getContext())) return ButtonType.OTHER
    return when {
        color == brandPrimaryColor(ApiInstance.getContext()) -> ButtonType.PRIMARY
        // A white button counts as secondary only when the layout yields a border style; white
        // without a border, or a null layout, falls to OTHER.
        color == Color.WHITE && layout?.let { BorderStyle.fromLayoutOrNull(it) } != null -> ButtonType.SECONDARY
        else -> ButtonType.OTHER
    }
}

/**
 * Generates Java overloads for the defaults, and the default corner radius is read from
 * ApiInstance on each call.
 */
@JvmOverloads
fun createButtonAnimationStateList(
    color: Int,
    cornerRadius: Float = ApiInstance.getCornerRadius().toFloat(),
    layout: Layout? = null
): AnimationViewStateListDrawable {
    val borderStyle = layout?.let { BorderStyle.fromLayoutOrNull(it) }
    val buttonType = getButtonType(color, layout)
    val isPrimary = buttonType == ButtonType.PRIMARY
    val isSecondary = buttonType == ButtonType.SECONDARY
    // Primary and secondary buttons share one fixed highlight literal, while other buttons use
    // getHighlightColor of their base color.
    val highlightColor = when {
        isPrimary || isSecondary -> -12704129
        else -> getHighlightColor(color)
    }
    // Without a border style the stroke is transparent and zero wide. Every state reuses the same
    // thickness, so state changes never resize the border.
    val defaultState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = color,
        strokeColor = borderStyle?.color ?: Color.TRANSPARENT,
        strokeWidth = borderStyle?.thickness?.toFloat() ?: 0f,
        cornerRadius = cornerRadius
    )
    // Secondary buttons keep their base fill when pressed and show the press only through the
    // highlight stroke.
    val pressedState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = if (isSecondary) color else highlightColor,
        strokeColor = highlightColor,
        strokeWidth = borderStyle?.thickness?.toFloat() ?: 0f,
        cornerRadius = cornerRadius,
    )
    val focusedState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = if (isPrimary || isSecondary) -989452 else highlightColor,
        strokeColor = highlightColor,
        strokeWidth = borderStyle?.thickness?.toFloat() ?: 0f,
        cornerRadius = cornerRadius
    )
    // Disabled buttons keep the base fill only when secondary, and all of them use the same fixed
    // stroke literal.
    val disabledState = AnimationViewStateListDrawable.ViewState(
        backgroundColor = if (isSecondary) color else -1709848,
        strokeColor = -5131341,
        strokeWidth = borderStyle?.thickness?.toFloat() ?: 0f,
        cornerRadius = cornerRadius
    )

    return AnimationViewStateListDrawable().apply {
        addColorState(AnimationViewStateListDrawable.State.DEFAULT, defaultState)
        addColorState(AnimationViewStateListDrawable.State.FOCUSED, focusedState)
        addColorState(AnimationViewStateListDrawable.State.PRESSED, pressedState)
        addColorState(AnimationViewStateListDrawable.State.DISABLED, disabledState)
    }
}
