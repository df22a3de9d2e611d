/*
 * Adds the negation of RectF.isEmpty as a property.
 */
package com.gardafen.members.sdk.utils.extensions

import android.graphics.RectF

val RectF.isNotEmpty: Boolean
  get() = !isEmpty
