/*
 * Small helpers for form field status checks, attachment icons and file sizes, image margins,
 * range containment, colors, field attachments and phone number length checks. The functions share
 * no state and can be called in any order.
 */
package com.gardafen.members.sdk.utils.extensions

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.ResponseFile.Extensions.DOC
import com.gardafen.members.sdk.api.ResponseFile.Extensions.DOCX
import com.gardafen.members.sdk.api.ResponseFile.Extensions.GIF
import com.gardafen.members.sdk.api.ResponseFile.Extensions.PDF
import com.gardafen.members.sdk.api.ResponseFile.Extensions.XLS
import com.gardafen.members.sdk.api.ResponseFile.Extensions.XLSX
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status.DEFAULT
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status.DISABLED
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status.ERROR
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status.FOCUSED
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status.VIEW_ONLY
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status.WARNING
import com.gardafen.ui.NumberUtils

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import kotlin.ranges.IntRange

import org.json.JSONArray

/**
 * Both DISABLED and VIEW_ONLY block input; every other status, including ERROR and WARNING, lets
 * the user type.
 */
fun FormContainer.Status.isInputEnabled(): Boolean = this != DISABLED && this != VIEW_ONLY
fun FormContainer.Status.isDisabled(): Boolean = this == DISABLED
fun FormContainer.Status.isLocked(): Boolean = this == VIEW_ONLY
fun FormContainer.Status.isDefault(): Boolean = this == DEFAULT
fun FormContainer.Status.isFocused(): Boolean = this == FOCUSED
fun FormContainer.Status.isError(): Boolean = this == ERROR
fun FormContainer.Status.isWarning(): Boolean = this == WARNING

/**
 * Kotlin's lowercase() uses the root locale, so the matching does not vary with the device
 * language.
 */
@SuppressLint("DefaultLocale")
fun ImageView.setFilePreview(data: AttachmentData?) =
  setImageResource(
      when(data?.attachmentExtension?.lowercase()) {
        PDF.ext -> R.drawable.ic_pdf_ext
        DOC.ext -> R.drawable.ic_doc_ext
        DOCX.ext -> R.drawable.ic_docx_ext
        XLS.ext -> R.drawable.ic_xls_ext
        XLSX.ext -> R.drawable.ic_xlsx_ext
        GIF.ext -> R.drawable.ic_gif_ext
        else -> R.drawable.ic_icon_warning
      }
  )

fun ImageView.setImageResourceWithSideMargins(@DrawableRes resId: Int, leftMargin: Int, rightMargin: Int) {
  visibility = View.VISIBLE
  setImageResource(resId)
  // The cast throws ClassCastException unless the view's layout params are
  // LinearLayout.LayoutParams.
  val layoutParams: LinearLayout.LayoutParams = getLayoutParams() as LinearLayout.LayoutParams
  layoutParams.leftMargin = leftMargin
  // When Misc.isSdk() is true, the given rightMargin is ignored and a fixed 8 dp, converted to
  // pixels, is used.
  layoutParams.rightMargin = if (Misc.isSdk()) NumberUtils.dpToPx(8) else rightMargin
  // Setting the params back makes the view request a new layout with the changed margins.
  setLayoutParams(layoutParams)
}

/**
 * Integer division drops remainders before the units are picked, e.g. 1536 bytes gives kb 1 and "1
 * KB", and 1,572,864 bytes gives kb 1536 and "1.5 MB".
 */
fun Int.toFileSize(): String {
  val kb: Int = this / 1024
  return when {
    // Values under 1024 bytes, including zero and negatives, give kb 0 and fall to the byte
    // branch, e.g. 500 gives "500 byte".
    kb in 1..1023 -> "$kb KB"
    // kb / 1024f is float division, so the MB and GB values keep their fraction.
    kb in 1024..1048576 -> "${(kb / 1024f)} MB"
    // kb 1048576 still prints "1024.0 MB"; only larger values switch to GB, and an Int can reach
    // at most just under 2 GB.
    kb >= 1048577 -> "${(kb / 1024f / 1024f)} GB"
    else -> "$this byte"
  }
}

/**
 * True when subRange lies inside this range with the same step, e.g. 1..10 contains 3..5 but not
 * 0..5; used as the operator, it lets a range be tested with `in` against another range.
 */
operator fun IntRange.contains(subRange: IntRange): Boolean = start <= subRange.start && endInclusive >= subRange.endInclusive && step == subRange.step

/**
 * Maps the error sentinel DEFAULT_ERROR_COLOR_VALUE to null; every other color int passes through
 * unchanged.
 */
@ColorInt
fun Int.colorOrNull(): Int? = this.takeIf { it != ColorManager.DEFAULT_ERROR_COLOR_VALUE }

/**
 * Prefers an "attachments" array; when that is absent or not an array, a single "attachment"
 * object is wrapped into a one-element array. Null when the field has no data or neither key holds
 * the right type.
 */
val Field.attachments: JSONArray?
  get() = FieldUtils.getFieldData(this)?.optJSONArray("attachments")
    ?: FieldUtils.getFieldData(this)?.optJSONObject("attachment")?.let { attachment ->
      JSONArray().also {
        it.put(attachment)
      }
    }

fun Phonenumber.PhoneNumber.getNumberLength(): Int {
  // Counts the digits of country code and national number joined, e.g. code 44 and 7400123456 give
  // 12; the national number is a long, so leading zeros are not counted.
  return "${this.countryCode}${this.nationalNumber}".length
}

fun PhoneNumberUtil.isPhoneNumberValid(
  inputLength: Int,
  countryISO: String
): Boolean {
  // The input must match the example number's length exactly, so shorter or longer input fails; a
  // region with no example number returns false.
  val expectedPhoneNumberLength: Int? = obtainMaxPhoneNumberLength(countryISO)
  return expectedPhoneNumberLength != null && inputLength == expectedPhoneNumberLength
}

fun PhoneNumberUtil.obtainMaxPhoneNumberLength(
  countryISO: String
): Int? {
  // getExampleNumber returns null for a region code it does not know, which this passes on as
  // null.
  return getExampleNumber(countryISO)?.getNumberLength()
}

/**
 * Returns the first element that is an instance of clazz, cast to T, or null; null elements never
 * match because isInstance(null) is false.
 */
fun <T> Iterable<*>.findInstanceOrNull(clazz: Class<T>): T? = firstOrNull { clazz.isInstance(it) }?.let(clazz::cast)
