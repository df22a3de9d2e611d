/*
 * Extension functions on String that turn raw user text into display or validated values. They
 * cover initials from a name, localized strings looked up through ApiInstance.activityHelper, and
 * text-field formatters for date of birth, phone, ZIP, year, month, card expiry and card number.
 * Most field formatters return the reformatted text to show, or null when the input is rejected.
 * Several build on numbersOnly and on the 10-digit cap of digitsOnlyWithPhoneNumberLength. Options
 * read from Field.params by fixed names switch between day-first and month-first dates, and
 * between pair-grouped and area-code phone layouts. The StringUtils object forwards to these
 * extensions as static methods for Java callers.
 */
package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import android.webkit.URLUtil
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import java.util.Calendar
import java.util.Locale

/**
 * True only for text that URLUtil recognizes as an http or https URL; other schemes such as ftp
 * give false.
 */
fun String?.isUrl(): Boolean = URLUtil.isHttpUrl(this) || URLUtil.isHttpsUrl(this)

/**
 * Takes the first letter of each space-separated word, uppercased with the root locale, e.g. "mary
 * jane watson" gives "MJ" with the default max of 2.
 */
fun String?.getInitials(max: Int = 2): String {
    return if (this.isNullOrEmpty()) {
        ""
    } else {
        // Words that fail hasNoNullText, such as "null", add an empty string but still count
        // toward max, because take runs after map.
        trim().split(" ")
            .map { part -> if (part.hasNoNullText()) part?.firstOrNull()?.toString().orEmpty() else "" }
            .take(max)
            .joinToString("")
            .uppercase(Locale.ROOT)
    }
}

// region Localization

fun String.localized(vararg params: Any?): String? {
    // Lookup depends on the activity helper being set on ApiInstance; when it is absent the key is
    // logged as an error and null is returned, which localizedOrEmpty and localizedOrDefault turn
    // into their fallbacks.
    val helper = ApiInstance.activityHelper
    return if (helper == null) {
        Logger.TDLogE(
            this,
            "String [$this] can't be localized as ApiInstance.activityHelper is null"
        )
        null
    } else {
        helper.getLocalizedString(this, *params)
    }
}

/**
 * Empty string instead of null when no localization is available.
 */
fun String.localizedOrEmpty(vararg params: Any?): String = this.localized(*params) ?: ""

/**
 * When no localization is available, the key itself is used as a format string. The vararg values
 * are spread as its arguments here.
 */
fun String.localizedOrDefault(vararg params: Any?): String =
    this.localized(*params) ?: String.format(this, *params)

/**
 * Swaps the localized form of the "MM/DD/YYYY" key within this text for the localized
 * spaced-letter key; the text comes back unchanged if either key has no localization or the first
 * does not occur.
 */
fun String.normalizeDateFormat(): String {
    val oldDateFormat = "MM/DD/YYYY".localized() ?: return this
    val newDateFormat = "M M / D D / Y Y Y Y".localized() ?: return this
    return if (this.contains(oldDateFormat)) {
        this.replace(oldDateFormat, newDateFormat)
    } else {
        this
    }
}

/**
 * False for null, blank text, or any text containing "null" in any letter case, so "Nullable" and
 * "NULL" both count as having no text.
 */
fun String?.hasNoNullText(): Boolean {
    return !(this.isNullOrBlank() || this.lowercase(Locale.ROOT).contains("null"))
}
// endregion

// region Fields

/**
 * Removes every non-digit character.
 */
fun String.numbersOnly(): String = Regex("[^0-9]").replace(this, "")

/**
 * MAX 10 Digits
 */
fun String.digitsOnlyWithPhoneNumberLength(): String =
    numbersOnly().let { numbersOnly ->
        if (numbersOnly.length > 10) {
            // Digits past the tenth are dropped, e.g. "1 (555) 123-45678" keeps "1555123456".
            numbersOnly.substring(0, 10)
        } else {
            numbersOnly
        }
    }

/**
 * Digit count capped at 10; phoneTextField and zipCodeTextField use it as their length check, so
 * any input with more than 10 digits reports 10.
 */
fun String.getMobileNumberLength(): Int = digitsOnlyWithPhoneNumberLength().length

/**
 * Validates and auto-slashes a date-of-birth entry, where this is the text after an edit and start
 * and lengthAfter mark the inserted span; start + lengthAfter must not exceed the length or
 * substring throws. Returns the possibly adjusted text, or null when any part is out of range.
 */
fun String.dobTextField(start: Int, lengthAfter: Int, field: Field): String? {
    // The characters just inserted; an empty span means the edit was a deletion.
    val newInputCharSubSeq: CharSequence = substring(start, lengthAfter + start)
    val newStr = StringBuilder(this)

    if (newInputCharSubSeq.isEmpty()) {
        // When the text from start onward is exactly "/", the last character is removed, e.g.
        // "12/" with start 2 becomes "12".
        val char = substring(start)
        if (char == "/") {
            if (newStr.isNotEmpty()) {
                newStr.deleteCharAt(newStr.lastIndex)
            }
        }
    } else {
        // Inserting text when the length reaches 2 or 5 appends the separator, so "12" becomes
        // "12/" and "12/31" becomes "12/31/".
        if (newStr.length == 2 || newStr.length == 5) {
            newStr.append("/")
        }
    }

    val finalStr = newStr.toString().split("/")

    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    var month: String? = null
    var day: String? = null

    // The international option makes the first part the day and the second the month; otherwise
    // the month comes first.
    if (finalStr.isNotEmpty()) {
        if (field.params?.contains("TDFieldOptionInternationalFormat") == true) {
            day = finalStr[0].trim()
        } else {
            month = finalStr[0].trim()
        }
    }

    if (finalStr.size >= 2) {
        if (field.params?.contains("TDFieldOptionInternationalFormat") == true) {
            month = finalStr[1].trim()
        } else {
            day = finalStr[1].trim()
        }
    }

    var isValid = true
    // A single month digit above 1 is rejected, since no two-digit month starts with it; two
    // digits must be 1 to 12, more than two fail, and an empty month passes.
    if (month != null && (if (month.length == 1) Misc.parseInt(month) > 1 else (month.length > 2 || (month.length == 2 && (Misc.parseInt(month) > 12 || Misc.parseInt(month) < 1))))) {
        isValid = false
    }
    if (day?.isNotEmpty() == true) {
        // Day follows the same pattern: one digit may be 0 to 3, and two digits must be 1 to 31.
        if (if (day.length == 1) (Misc.parseInt(day) > 3) else (day.length > 2 || (Misc.parseInt(day) > 31 || Misc.parseInt(day) < 1))) {
            isValid = false
        }
    }

    if (finalStr.size >= 3) {
        val year = finalStr[2].trim()
        if (year.isNotEmpty()) {
            val length = year.length
            if (length <= 4) {
                // A partial year is compared with the same number of leading digits of the current
                // year, so each typed prefix must be at least 1 and must not exceed that prefix;
                // if the current year starts with 2, a first digit of 3 is rejected.
                if (Misc.parseInt(year) <= Misc.parseInt(currentYear.toString().substring(0, length)) && Misc.parseInt(year) >= 1) {
                    isValid = isValid && true
                } else {
                    isValid = false
                }
            } else {
                isValid = false
            }
        }
    }

    return if (isValid) {
        newStr.toString()
    } else {
        null
    }
}

/**
 * Formats up to 10 digits as a phone number, returning null when the international option is set
 * and more than 8 digits are present.
 */
fun String.phoneTextField(field: Field): String? {
    var result: String? = null

    val mobileNumberLength = this.getMobileNumberLength()
    if (mobileNumberLength <= 10) {
        // The international layout takes at most 8 digits; the other layout accepts everything the
        // 10-digit cap lets through.
        val canInsert = if (field.params?.contains("TDFieldOptionPhoneInternationalFormat") == true) {
            mobileNumberLength <= 8
        } else {
            true
        }

        if (canInsert) {
            result = if (field.params?.contains("TDFieldOptionPhoneInternationalFormat") == true) {
                // Pairs of digits separated by spaces, e.g. "12345678" becomes "12 34 56 78" and
                // "12345" becomes "12 34 5"; two or fewer digits stay bare.
                if (mobileNumberLength > 2) {
                    when {
                        mobileNumberLength <= 4 -> this.digitsOnlyWithPhoneNumberLength().substring(
                            0,
                            2
                        ) + " " +
                                this.digitsOnlyWithPhoneNumberLength().substring(
                                    2,
                                    this.digitsOnlyWithPhoneNumberLength().length
                                )

                        mobileNumberLength <= 6 -> this.digitsOnlyWithPhoneNumberLength().substring(
                            0,
                            2
                        ) + " " +
                                this.digitsOnlyWithPhoneNumberLength().substring(2, 4) + " " +
                                this.digitsOnlyWithPhoneNumberLength().substring(
                                    4,
                                    this.digitsOnlyWithPhoneNumberLength().length
                                )

                        else -> this.digitsOnlyWithPhoneNumberLength().substring(
                            0,
                            2
                        ) + " " +
                                this.digitsOnlyWithPhoneNumberLength().substring(2, 4) + " " +
                                this.digitsOnlyWithPhoneNumberLength().substring(4, 6) + " " +
                                this.digitsOnlyWithPhoneNumberLength().substring(
                                    6,
                                    this.digitsOnlyWithPhoneNumberLength().length
                                )
                    }
                } else {
                    this.digitsOnlyWithPhoneNumberLength()
                }
            } else {
                // Area-code layout built as it is typed: "55" gives "(55", "55512" gives "(555)
                // 12" and "5551234567" gives "(555) 123-4567".
                when {
                    mobileNumberLength == 0 -> {
                        ""
                    }

                    mobileNumberLength < 4 -> {
                        "(" + this.digitsOnlyWithPhoneNumberLength()
                    }

                    mobileNumberLength < 7 -> {
                        "(" + this.digitsOnlyWithPhoneNumberLength()
                            .substring(0, 3) + ") " + this.digitsOnlyWithPhoneNumberLength()
                            .substring(3, this.digitsOnlyWithPhoneNumberLength().length)
                    }

                    else -> {
                        "(" + this.digitsOnlyWithPhoneNumberLength().substring(
                            0,
                            3
                        ) + ") " + this.digitsOnlyWithPhoneNumberLength().substring(
                            3,
                            6
                        ) + "-" + this.digitsOnlyWithPhoneNumberLength()
                            .substring(6, this.digitsOnlyWithPhoneNumberLength().length)
                    }
                }
            }
        }
    }

    return result
}

/**
 * Allows at most 9 digits, returning null beyond that, and inserts a hyphen after the fifth digit
 * once there are six or more, e.g. "123456789" becomes "12345-6789".
 */
fun String.zipCodeTextField(): String? {
    var result: String? = null

    if (this.getMobileNumberLength() <= 9) {
        result = this.numbersOnly()

        if (this.getMobileNumberLength() >= 6) {
            result = (result.substring(0, 5) + "-" + result.substring(
                5,
                result.length
            ))
        }
    }

    return result
}

/**
 * Accepts empty text, or a positive integer of at most four digits, returned as typed; anything
 * else, including "0" and "12345", gives null.
 */
fun String.yearTextField(): String? {
    var result: String? = null

    if (isEmpty()) {
        result = this
    } else if (toIntOrNull() == null) {
        return result
    } else {
        if (this.getMobileNumberLength() <= 4) {
            val year = toInt()
            if (year > 0) {
                result = this
            }
        }
    }

    return result
}

/**
 * Keeps only digits and accepts values up to 12, returning "" when there are no digits and null
 * otherwise.
 */
fun String.monthTextField(): String? {
    var result: String? = null

    val digitsOnly = numbersOnly()

    if (digitsOnly.isBlank()) {
        result = ""
    } else {
        // A leading zero is allowed only in one- or two-digit input and never as "00", so "0" and
        // "05" pass while "00" and "012" give null.
        if ((!digitsOnly.startsWith("0") || digitsOnly.length <= 2) && !digitsOnly.startsWith("00")) {
            if (digitsOnly.toIntOrNull() == null) {
                return null
            } else {
                val month = digitsOnly.toInt()
                if (month <= 12) {
                    result = digitsOnly
                }
            }
        }
    }

    return result
}

/**
 * Builds a month/year expiry as digits arrive: one or two digits go through monthTextField, three
 * or four split into a month and a year, and five or more give null.
 */
fun String.creditCardExpDate(): String? {
    var result: String? = null

    val digitsOnly = numbersOnly()

    if (digitsOnly.isBlank()) {
        result = ""
    } else {
        val qtyDigits = digitsOnly.length

        when (qtyDigits) {
            in 1..2 -> {
                result = digitsOnly.monthTextField()
            }
            in 3..4 -> {
                // An invalid month makes the whole result null; a year of zero leaves a trailing
                // slash, so "120" and "1200" give "12/", while "1225" gives "12/25".
                digitsOnly.substring(0, 2).monthTextField()?.let {
                    val year = digitsOnly.substring(2, qtyDigits).toIntOrNull()
                    result = if (year != null) {
                        if (year == 0) {
                            "$it/"
                        } else {
                            "$it/$year"
                        }
                    } else {
                        "$it/"
                    }
                }
            }
        }
    }

    return result
}

/**
 * Groups card digits for display after removing spaces: AMEX as 4-6-5 capped at 17 characters,
 * UNKNOWN as bare digits, and other types as 4-4-4-4 capped at 19 characters.
 */
fun String.formatCreditCardNum(cardType: CreditCardUtil.CardType): String {
    val ccNumberStr = this.replace(" ", "")
    // Inputs too short to be grouped are returned unchanged
    var result = this

    val qtyDigits = ccNumberStr.length

    // E.g. "123456789012345" becomes "1234 567890 12345".
    if (cardType == CreditCardUtil.CardType.AMEX) {
        if (qtyDigits > 10) {
            result = ccNumberStr.substring(0, 4) + " " + ccNumberStr.substring(4, 10) +
                    " " + ccNumberStr.substring(10)
        } else if (qtyDigits > 4) {
            result = ccNumberStr.substring(0, 4) + " " + ccNumberStr.substring(4)
        }
        if (result.length > 17) {
            result = result.substring(0, 17)
        }
    } else {
        if (cardType == CreditCardUtil.CardType.UNKNOWN) {
            return ccNumberStr
        }

        // E.g. "1234567890123456" becomes "1234 5678 9012 3456"; digits past the fourth group
        // remain until the 19-character cut.
        if (qtyDigits > 12) {
            result = ccNumberStr.substring(0, 4) + " " + ccNumberStr.substring(4, 8) +
                    " " + ccNumberStr.substring(8, 12) + " " + ccNumberStr.substring(12)
        } else if (qtyDigits > 8) {
            result = ccNumberStr.substring(0, 4) + " " + ccNumberStr.substring(4, 8) +
                    " " + ccNumberStr.substring(8)
        } else if (qtyDigits > 4) {
            result = ccNumberStr.substring(0, 4) + " " + ccNumberStr.substring(4)
        }
        if (result.length > 19) {
            result = result.substring(0, 19)
        }
    }

    return result
}

/**
 * Text that fails hasNoNullText, such as "null", yields null without calling ColorUtils.
 */
fun String.colorOrNull(context: Context): Int? {
    return if (this.hasNoNullText()) {
        ColorUtils.colorForColorString(context, this)
    } else {
        null
    }
}

// endregion

fun CharSequence?.toStringOrEmpty(): String = this?.toString().orEmpty()

/**
 * The functions above for callers that name the file, as StringUtils.localized("key").
 */
object StringUtils {
    @JvmStatic fun localized(string: String, vararg params: Any?) = string.localized(*params)
    @JvmStatic fun localizedOrEmpty(string: String, vararg params: Any?) = string.localizedOrEmpty(*params)
    @JvmStatic fun localizedOrDefault(string: String, vararg params: Any?) = string.localizedOrDefault(*params)
    @JvmStatic fun normalizeDateFormat(string: String) = string.normalizeDateFormat()
    @JvmStatic fun hasNoNullText(string: String?) = string.hasNoNullText()
    @JvmStatic fun numbersOnly(string: String) = string.numbersOnly()
    // JvmOverloads also gives Java callers a one-argument form that uses a max of 2.
    @JvmStatic @JvmOverloads fun getInitials(string: String?, max: Int = 2) = string.getInitials(max)
    @JvmStatic fun dobTextField(string: String, start: Int, lengthAfter: Int, field: Field) = string.dobTextField(start, lengthAfter, field)
    @JvmStatic fun phoneTextField(string: String, field: Field) = string.phoneTextField(field)
    @JvmStatic fun zipCodeTextField(string: String) = string.zipCodeTextField()
    @JvmStatic fun yearTextField(string: String) = string.yearTextField()
    @JvmStatic fun monthTextField(string: String) = string.monthTextField()
    @JvmStatic fun creditCardExpDate(string: String) = string.creditCardExpDate()
    @JvmStatic fun colorOrNull(string: String, context: Context) = string.colorOrNull(context)
}
