/*
 * Child-view helpers for ViewGroup: removeAll deletes every child matching a predicate through the
 * child iterator and reports whether any was removed, while any stops at the first match.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.View
import android.view.ViewGroup

import androidx.core.view.iterator

inline fun ViewGroup.removeAll(crossinline predicate: (View) -> Boolean): Boolean {
	var removed = false
	val iterator = iterator()
	iterator.forEachRemaining { view ->
		if (predicate(view)) {
			iterator.remove()
			removed = true
		}
	}
	return removed
}

inline fun ViewGroup.any(predicate: (View) -> Boolean): Boolean {
	for (view in iterator()) {
		if (predicate(view)) {
			return true
		}
	}
	return false
}
