package com.gardafen.members.sdk.utils

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.core.content.res.ResourcesCompat
import com.gardafen.members.sdk.R

/**
 * maxDepth counts parents skipped; with 0 only the direct parent is checked. The result is null if
 * the limit is hit without a match.
 */
internal inline fun <reified T : ViewParent> View.findParentOfType(maxDepth: Int = Int.MAX_VALUE): T? {
  var currentParent = parent
  var depth = 0
  while (depth < maxDepth && currentParent != null && currentParent !is T) {
    currentParent = currentParent.parent
    depth++
  }
  return currentParent as? T
}

/**
 * No depth limit; walks to the root.
 */
internal fun <T : ViewParent> View.findParentOfType(parentClass: Class<T>): T? {
  var parent = this.parent
  while (parent != null && !parentClass.isInstance(parent)) {
    parent = parent.parent
  }
  return parent as? T
}

/**
 * Finds a parent ViewGroup with a specific ID within a given maximum depth from this View.
 *
 * @param id Required ID of the parent ViewGroup to find.
 * @param maxDepth Maximum number of parent levels to traverse (defaults to [Int.MAX_VALUE]).
 * @return The first parent ViewGroup matching the ID within [maxDepth] levels, or null if none found.
 */
internal fun View.findParentViewGroupWithId(@IdRes id: Int, maxDepth: Int = Int.MAX_VALUE): ViewGroup? {
  // The walk stops at the first parent that is not a ViewGroup, even if a higher ancestor would
  // match.
  var parent = this.parent as? ViewGroup
  var depth = 0

  // Traverse the view hierarchy up to maxDepth levels
  while (parent != null && depth < maxDepth) {
    if (parent.id == id) {
      return parent // Found the matching ViewGroup
    }
    parent = parent.parent as? ViewGroup
    depth++
  }

  // The group reached at the depth limit is only returned if its ID matches
  return parent?.takeIf { it.id == id }
}

/**
 * A background of any other drawable type, or a StateListDrawable that already has a focused
 * state, is left unchanged.
 */
fun View.configureBackgroundFocusedState() {
  val originalDrawable = background

  val resource = resources

  if (originalDrawable == null) {
    setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
  } else if (originalDrawable is ColorDrawable) {
    val highlightColor = ColorUtils.getHighlightColor(originalDrawable.color)
    val focusedDrawable = ColorDrawable(highlightColor)
    val stateListDrawable = createStateListDrawable(originalDrawable, focusedDrawable)
    background = stateListDrawable
  } else if (originalDrawable is GradientDrawable) {
    val focusedDrawable = ColorDrawable(ResourcesCompat.getColor(resource, R.color.general_focused, null))
    val stateListDrawable = createStateListDrawable(originalDrawable, focusedDrawable)
    background = stateListDrawable
  } else if (originalDrawable is StateListDrawable) {
    // state holds the drawable's current state, not the state sets added to it, so this check only
    // sees whether it is focused right now.
    val states = originalDrawable.state

    if (!states.contains(android.R.attr.state_focused)) {
      val focusedDrawable = ColorDrawable(ResourcesCompat.getColor(resource, R.color.general_focused, null))
      background = createStateListDrawable(originalDrawable, focusedDrawable)
    }
  }
}

/**
 * Focused is added first because the empty state set matches everything.
 */
fun createStateListDrawable(regular: Drawable, focused: Drawable): Drawable {
  val stateListDrawable = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), focused)
    addState(intArrayOf(), regular)
  }
  return stateListDrawable
}

fun createColorStateList(@ColorInt defaultColor: Int, @ColorInt focusedColor: Int): ColorStateList {
  val states = arrayOf(
    intArrayOf(android.R.attr.state_focused),
    intArrayOf()
  )
  val colors = intArrayOf(
    focusedColor,
    defaultColor
  )
  return ColorStateList(states, colors)
}

/**
 * The functions above for callers that name the file, as GardafenViewUtils.createColorStateList(..).
 */
object GardafenViewUtils {
  @JvmStatic fun <T : ViewParent> findParentOfType(view: View, parentClass: Class<T>) = view.findParentOfType(parentClass)
  @JvmStatic @JvmOverloads fun findParentViewGroupWithId(view: View, @IdRes id: Int, maxDepth: Int = Int.MAX_VALUE) =
    view.findParentViewGroupWithId(id, maxDepth)
  @JvmStatic fun configureBackgroundFocusedState(view: View) = view.configureBackgroundFocusedState()
  @JvmStatic fun createColorStateList(@ColorInt defaultColor: Int, @ColorInt focusedColor: Int) =
    com.gardafen.members.sdk.utils.createColorStateList(defaultColor, focusedColor)
}
