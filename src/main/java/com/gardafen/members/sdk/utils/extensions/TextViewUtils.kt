package com.gardafen.members.sdk.utils.extensions

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod
import com.gardafen.members.sdk.utils.CustomTypefaceSpan
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.BoldClickableSpan
import com.gardafen.ui.NumberUtils

// returns TDFont of the given text view
// if the text view->font doesn't have typeface then it returns the regular font
fun TextView.getTdFont() = TDFont(this.typeface ?: TDFonts.regularFont().typeface, textSize)

// modifies spannable to linkify the strings in listLink
@Suppress("DEPRECATION")
fun TextView.setLinks(
	links: List<Link>,
	@ColorInt linkColor: Int = 0xFF0060FC.toInt(),
	controllerActions: IFieldControllerActions
) {
	// Only the first occurrence of each link string gets a span, because indexOf returns the
	// earliest match; repeated text stays plain.
	val textView = this
	textView.text?.run {
		val spannable = SpannableString(textView.text)
		val filteredList = links.filter {
			// Links whose text is absent are dropped here, so indexOf below never returns -1.
			!it.url.isNullOrBlank() && !it.string.isNullOrBlank() && spannable.contains(it.string)
		}
		if (filteredList.isNotEmpty()) {
			filteredList.forEach link@{ link ->
				textView.movementMethod = getMovementMethodForLink(link)
				val currentTdFont = TDFont(textView.typeface ?: TDFonts.regularFont().typeface, textSize)
				// Call and screen action links get no span, yet their movement method is still set
				// above.
				val span = getSpanForLink(link, linkColor, currentTdFont, controllerActions) ?: return@link
				val startSpan = spannable.indexOf(link.string)
				spannable.setSpan(span, startSpan, startSpan + link.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
			}
			// Text is replaced only when at least one link qualified; otherwise the view keeps its
			// original text object.
			textView.setText(spannable, TextView.BufferType.SPANNABLE)
		}
	}
}


// get the LinkMovementMethod based on url
// if the link has no url or no string then return null
// if Autoselect Clickable span then return AutoSelectLinkMovementMethod.getInstance()
// if BoldClickable span then return LinkMovementMethod.getInstance()
// else too return LinkTouchMovementMethod()
private fun getMovementMethodForLink(link: Link): MovementMethod? =
	when {
		link.url.isNullOrBlank() || link.string.isNullOrBlank() -> null
		link.url?.startsWith("http://gardafen/action/call", ignoreCase = false) == true
				|| link.url?.startsWith("http://gardafen/action/screen", ignoreCase = false) == true -> {
			AutoSelectLinkMovementMethod.getInstance()
		}
		link.url == "http://bold" -> {
			LinkMovementMethod.getInstance()
		}
		else -> {
			LinkTouchMovementMethod()
		}
	}

// get the style for link based on url
private fun getSpanForLink(link: Link, linkColor: Int, currentTdFont: TDFont, fieldControllerActions: IFieldControllerActions): CharacterStyle? =
	when {
		link.url.isNullOrBlank() || link.string.isNullOrBlank() -> null
		link.url?.startsWith("http://gardafen/action/call", ignoreCase = false) == true
				|| link.url?.startsWith("http://gardafen/action/screen", ignoreCase = false) == true -> {
			null
		}
		link.url == "http://bold" -> {
			CustomTypefaceSpan(currentTdFont.inBold().typeface)
		}
		else -> {
			object : BoldClickableSpan(linkColor) { // linkcolor and bold the string attached to link
				override fun onClick(widget: View) {
					fieldControllerActions.openUrl(link.url)
				}
			}
		}
	}

// TextTypography contains font info, text size and line height, to make sure they are set all together
@JvmOverloads
fun TextView.setTypography(typography: TextTypography, maxFontScale: Float? = null) {
	typeface = typography.font.toTypeface()
	// Example: if maxFontScale is 1.3 and the system scale (scaledDensity / density) is 2.0, the
	// size works out to density * 1.3 * the sp value, so the text is capped at 1.3x.
	val textSizePx = NumberUtils.spToPx(typography.textSize)
	@Suppress("CascadeIf")
	if (maxFontScale != null) {
		val displayMetrics = Resources.getSystem().displayMetrics
		// The cap only ever shrinks text; scales at or below maxFontScale keep the full sp size.
		if ((displayMetrics.scaledDensity / displayMetrics.density) > maxFontScale) {
			val scaledTextSize = textSizePx / displayMetrics.scaledDensity
			setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMetrics.density * maxFontScale * scaledTextSize)
		} else {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
		}
	} else {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
	}

	typography.lineHeight?.let {
		// The line height is given in dp and truncated to an integer before the pixel conversion.
		setLineHeightCompat(NumberUtils.dpToPx(it))
	}
}

// will set the align for the given view
fun TextView.setTextAlign(textAlign: TextAlign) {
	gravity = when (textAlign) {
		TextAlign.LEFT -> Gravity.START
		TextAlign.CENTER -> Gravity.CENTER
		TextAlign.RIGHT -> Gravity.END
	}
}

fun EditText.bind(lifecycleOwner: LifecycleOwner, liveData: MutableLiveData<String>) {
	lateinit var observer: TextWatcher
	observer = object : TextWatcher {
		override fun afterTextChanged(s: Editable?) {
			val newValue = s.toStringOrEmpty()
			// This equality check stops the loop where the observer below calls setText and that
			// change comes back through this watcher.
			if (newValue != liveData.value) {
				liveData.value = newValue
			}
		}

		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			//no-op
		}

		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			//no-op
		}
	}
	// The text watcher is added only while the view is attached; if the view is detached, it is
	// added on first attach and removed on the next detach, when that listener removes itself.
	if (ViewCompat.isAttachedToWindow(this)) {
		addTextChangedListener(observer)
	} else {
		addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
			override fun onViewAttachedToWindow(view: View) {
				addTextChangedListener(observer)
			}

			override fun onViewDetachedFromWindow(view: View) {
				removeOnAttachStateChangeListener(this)
				removeTextChangedListener(observer)
			}
		})
	}

	// After attach, detaching removes the watcher once. If the view was never attached, the
	// removal in the else branch does nothing, and the pending attach listener above still adds
	// the watcher later.
	if (ViewCompat.isAttachedToWindow(this)) {
		addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
			override fun onViewAttachedToWindow(view: View) {
				//no-op
			}

			override fun onViewDetachedFromWindow(view: View) {
				removeOnAttachStateChangeListener(this)
				removeTextChangedListener(observer)
			}
		})
	} else {
		removeTextChangedListener(observer)
	}

	liveData.observe(lifecycleOwner, { text ->
		if (this.text?.toString() != text && text != null) {
			setText(text)
			// The cursor moves to the end of the new text.
			setSelection(if (text.isNotEmpty()) text.length else 0)
		}
	})
}

fun TextView.setLineHeightCompat(lineHeight: Int) {
	TextViewCompat.setLineHeight(this, lineHeight)
}

fun TextView.setCompoundDrawablesColorFilter(@ColorInt color: Int) {
	val drawables = compoundDrawables
	for (drawable in drawables) {
		// SRC_IN keeps each drawable's shape but tints it fully with the colour; null slots are
		// skipped.
		drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
	}
}

fun TextView.setTextOrGone(text: CharSequence?) {
	this.text = text
	// Whitespace-only text counts as blank and hides the view.
	this.visibility = if (text.isNullOrBlank()) {
		View.GONE
	} else {
		View.VISIBLE
	}
}

/**
 * The functions above for callers that name the file, as TextViewUtils.setTypography(view, typography).
 */
object TextViewUtils {
	@JvmStatic @JvmOverloads fun setTypography(textView: TextView, typography: TextTypography, maxFontScale: Float? = null) =
		textView.setTypography(typography, maxFontScale)
	@JvmStatic fun setTextAlign(textView: TextView, textAlign: TextAlign) = textView.setTextAlign(textAlign)
	@JvmStatic fun setTextOrGone(textView: TextView, text: CharSequence?) = textView.setTextOrGone(text)
	@JvmStatic fun setCompoundDrawablesColorFilter(textView: TextView, @ColorInt color: Int) = textView.setCompoundDrawablesColorFilter(color)
}
