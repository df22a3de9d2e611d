/*
 * Validation rules for FormTextFieldContainer, added as extension properties that read the field's
 * params options and its field_data JSON. isValid is the entry point. It returns early for locked,
 * view-only, disabled or bypassed-empty fields, then runs one private checker for each option
 * present, and requires non-empty text. errorExplanation calls isValid again and picks a message
 * from the first matching option in a fixed priority order. Nothing is cached: the date-range
 * parse runs again each time its result or message is read.
 */
@file:JvmName("FormTextFieldContainerUtil")

package com.gardafen.members.sdk.views.form.text.utils

import android.text.TextUtils
import android.util.Patterns

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.isPhoneNumberValid
import com.gardafen.members.sdk.utils.extensions.getNumberLength
import com.gardafen.members.sdk.utils.extensions.validateRegex
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.BaseFormFieldContainerView
import com.gardafen.members.sdk.views.form.text.field.container.PhoneInputFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFormContainer

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.regex.Pattern

import org.joda.time.Days
import org.joda.time.IllegalFieldValueException
import org.joda.time.LocalDate
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

// True when the field's params list contains the given option
private inline fun Field?.hasOption(option: String): Boolean = this?.params?.contains(option) == true

/**
 * True when the container is not a BaseFormFieldContainerView, because the safe cast yields null,
 * or when it has no asyncValidationError recorded.
 */
private val FormTextFieldContainer.asyncValidationStatus: Boolean
    get() = (this.formContainer as? BaseFormFieldContainerView)?.asyncValidationError == null

/**
 * Accepts exactly five digits or the five-plus-four form, e.g. "12345" and "12345-6789"; "1234"
 * and "12345-67" fail.
 */
private val FormTextFieldContainer.isValidZipCode: Boolean
    get() = Pattern.compile("^\\d{5}\$|^\\d{5}-\\d{4}\$").matcher(text).matches()

/**
 * Empty text fails before the platform email pattern is consulted.
 */
private val FormTextFieldContainer.isValidEmail: Boolean
    get() = !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(this.text).matches()

/**
 * Accepts only the two-digit strings "00" through "12", so "3" fails but "03" passes.
 */
private val FormTextFieldContainer.isValidMonth: Boolean
    get() = Pattern.compile("^(00|01|02|03|04|05|06|07|08|09|10|11|12)$").matcher(text).matches()

/**
 * Passes either when bypass is on and no fieldValue is set, or when a fieldValue exists and the
 * visible text parses as a number for the selected country.
 */
private val FormTextFieldContainer.isValidCountryPhoneNumber: Boolean
    get() {
        val bypass = bypassIsValid && fieldValue == null
        val numWithoutCode = fieldValue != null && phoneNumberIsValid(this.text)
        return bypass || numWithoutCode
    }

/**
 * Expects text shaped MM/YY and passes if that month has not yet ended, comparing only two-digit
 * years.
 */
private val FormTextFieldContainer.isValidCreditCardExpDate: Boolean
    get() {
        // Kotlin's matches requires the whole text to fit, so the text is always five characters
        // and the fixed substrings below stay in range.
        if (!"(?:0[1-9]|1[0-2])/[0-9]{2}".toRegex().matches(this.text)) return false

        val cardMonth: Int = text.substring(0, 2).toIntOrNull() ?: return false
        val cardYear: Int = text.substring(3, 5).toIntOrNull() ?: return false

        // With the current two-digit year y and month 3, "02/y" fails, "03/y" passes and any month
        // of year y+1 passes.
        val curDate = LocalDate.now()
        val curCardYear = curDate.year.toString().takeLast(2).toInt()
        val curCardMonth = curDate.monthOfYear

        return when {
            cardYear == curCardYear -> cardMonth >= curCardMonth
            cardYear > curCardYear -> cardMonth <= 12
            else -> false
        }
    }

/**
 * Four digits starting with 2, so "1999" fails and "2024" passes.
 */
private val FormTextFieldContainer.isValidYear: Boolean
    get() = Pattern.compile("^2[0-9]{3}\$").matcher(text).matches()

private val FormTextFieldContainer.isValidDOB: Boolean
    get() {
        // The international option expects day first, otherwise month first; either separator may
        // be '-', space, '/' or '.', and the year must run from 1900 to 2099.
        val regex = when {
            this.field.hasOption("TDFieldOptionInternationalFormat") -> "^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d\$"
            else -> "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d\$"
        }
        return Pattern.compile(regex).matcher(text).matches()
    }

/**
 * Bounds are inclusive and default to 0 and Int.MAX_VALUE; with min 2 and max 5, "abc" passes and
 * "abcdef" fails.
 */
private val FormTextFieldContainer.isCharacterCounterValid: Boolean
    get() {
        val minLength = FieldUtils.getMinLength(this.field) ?: 0
        val maxLength = FieldUtils.getMaxLength(this.field) ?: Int.MAX_VALUE
        val valLength = text.length
        return minLength <= valLength && valLength <= maxLength
    }

/**
 * Builds a localized message that shows a sample of the expected layout for the field's phone
 * format option.
 */
private val FormTextFieldContainer.phoneNumberErrorExplanation: String
    get() {
        val format = when {
            this.field.hasOption("TDFieldOptionPhoneInternationalFormat") -> "00 00 00 00"
            else -> "(000) 000-0000"
        }
        return StringUtils.localizedOrDefault("Expected format %s.", format)
    }

/**
 * Returns pass/fail plus an optional message taken from field_data.date_range_validation. A text
 * that parses with no such config passes.
 */
private val FormTextFieldContainer.dateRangeValidation: Pair<Boolean, String?>
    get() {
        val fieldData = field.data["field_data"] as? JSONObject
        val dateRangeValidation = fieldData?.optJSONObject("date_range_validation")

        try {
            val format = DateTimeFormat.forPattern(FieldUtils.getDatePattern(field))
            val enteredDate = format.parseDateTime(this.text).toLocalDate()
            val currentDate = LocalDate.now()

            // The day difference is approximated from whole years, e.g. an entered date 20 full
            // years ago gives 20 * 365 = 7300.
            val yearsDif: Int = Years.yearsBetween(enteredDate, currentDate).years
            val dateDif: Int = yearsDif * 365

            if (dateRangeValidation != null) {
                if (dateRangeValidation.has("lower")) {
                    val lower = dateRangeValidation.optInt("lower")
                    // Lower bound is inclusive: a dateDif equal to lower passes.
                    if (dateDif < lower) {
                        return false to dateRangeValidation.optString("lower_error")
                    }
                }

                if (dateRangeValidation.has("upper")) {
                    val upper = dateRangeValidation.optInt("upper")
                    // Upper bound is exclusive: a dateDif equal to upper fails.
                    if (dateDif >= upper) {
                        return false to dateRangeValidation.optString("upper_error")
                    }
                }

                if (field.hasOption("TDFieldOptionPastDate")) {
                    // A negative day count means the entered date is after today.
                    if (Days.daysBetween(enteredDate, currentDate).isLessThan(Days.ZERO)) {
                        return if (dateRangeValidation.has("future_date_error")) {
                            false to dateRangeValidation.optString("future_date_error")
                        } else {
                            false to null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (dateRangeValidation?.has("invalid_date_error") == true) {
                if (e is IllegalFieldValueException) {
                    val invalidDay = e.upperBound.toInt()
                    return if (invalidDay in 28..30) {
                        false to dateRangeValidation.optString("invalid_date_error")
                    } else {
                        false to null
                    }
                }
            }
            return false to null
        }
        return true to null
    }

private val FormTextFieldContainer.isDateRangeValid: Boolean
    get() = dateRangeValidation.first

private val FormTextFieldContainer.dateRangeValidationMessage: String?
    get() = dateRangeValidation.second

/**
 * Each option adds a check, and the later ones are combined with the running result using &&.
 */
val FormTextFieldContainer.isValid: Boolean
    get() {
        // Locked, view-only, disabled, or bypassed with empty text are treated as valid without
        // running any option check.
        if (field.hasOption("TDFieldOptionLocked")) return true
        if (field.hasOption("TDFieldOptionViewOnly")) return true
        if (!isEnabled) return true
        if (bypassIsValid && text == "") return true

        var isValid = true

        if (field.hasOption("TDFieldOptionCreditCard")) {
            isValid = isValid && CreditCardUtil.isCardNumberValid(this.text)
        }

        if (field.hasOption("TDFieldOptionYear")) {
            isValid = isValid && this.isValidYear
        }

        if (field.hasOption("TDFieldOptionMonth")) {
            isValid = isValid && this.isValidMonth
        }

        if (field.hasOption("TDFieldOptionEmail")) {
            isValid = isValid && this.isValidEmail
        }

        if (field.hasOption("TDFieldOptionZipCode")) {
            isValid = isValid && this.isValidZipCode
        }

        if (field.hasOption("TDFieldOptionDateOfBirth")) {
            isValid = isValid && this.isValidDOB
        }

        if (field.hasOption("TDFieldOptionPhoneNumber")) {
            isValid = this.isValidPhoneNumber
        }

        if (field.hasOption("TDFieldOptionTextArea")) {
            isValid = this.isValidTextArea
        }

        if (field.hasOption("TDFieldOptionCreditCardExpDate")) {
            isValid = isValid && this.isValidCreditCardExpDate
        }

        if (field.hasOption("TDFieldOptionAsyncValidation")) {
            isValid = isValid && this.asyncValidationStatus
        }

        if (field.hasOption("TDFieldOptionRegexValidation")) {
            // The first element of validateRegex's pair carries the match result.
            isValid = isValid && (field.validateRegex(this.text).first as Boolean)
        }

        if (field.hasOption("TDFieldOptionDateRangeValidation")) {
            isValid = isValid && this.isDateRangeValid
        }

        if (field.hasOption("TDFieldOptionShowCharacterCounter")) {
            isValid = isValid && this.isCharacterCounterValid
        }

        if (field.hasOption("TDFieldOptionCountryPhoneNumber")) {
            isValid = isValid && this.isValidCountryPhoneNumber
        }

        // Applied last, so empty text fails even when no option check is configured.
        isValid = text.isNotEmpty() && isValid

        return isValid
    }

/**
 * Returns null when the field is valid or when no listed option applies. Otherwise the first
 * matching option in this order wins: regex, async, date of birth, date range, phone.
 */
val FormTextFieldContainer.errorExplanation: String?
    get() {
        if (!isValid) {
            if (field.hasOption("TDFieldOptionRegexValidation")) {
                return field.validateRegex(this.text).second
            }
            if (field.hasOption("TDFieldOptionAsyncValidation")) {
                return (this.formContainer as? BaseFormFieldContainerView)?.asyncValidationError
            }
            if (field.hasOption("TDFieldOptionDateOfBirth")) {
                // Reads fieldValue rather than the displayed text.
                val text: String? = this.fieldValue
                val datePieces = Misc.countStringMatches(text, "/")
                // Only inputs with exactly two slashes get a year message. "12/05/" gives "Year is
                // missing" and "12/05/99" gives "Year must have 4 digits"; other cases fall
                // through to the later options.
                if (datePieces == 2) {
                    val possibleYear = text?.substring(text.lastIndexOf("/") + 1)
                    if (possibleYear.isNullOrEmpty()) {
                        return ApiInstance.activityHelper.getLocalizedString("Year is missing")
                    }

                    // The trim drops spaces and control characters before the year's length is
                    // counted.
                    if (possibleYear.trim { it <= ' ' }.length != 4) {
                        return ApiInstance.activityHelper.getLocalizedString("Year must have 4 digits")
                    }
                }
            }
            if (field.hasOption("TDFieldOptionDateRangeValidation")) {
                return this.dateRangeValidationMessage
            }
            if (field.hasOption("TDFieldOptionPhoneNumber")) {
                return this.phoneNumberErrorExplanation
            }
        }

        return null
    }

/**
 * Fails outright when the container is not a TextAreaFormContainer. minLen defaults to 0, and a
 * null maxLen leaves only the lower bound to check.
 */
private val FormTextFieldContainer.isValidTextArea: Boolean
    get() {
        if (this.formContainer !is TextAreaFormContainer) return false
        val tac = formContainer as TextAreaFormContainer?
        val minLen = tac!!.minLen ?: 0
        val maxLen = tac.maxLen

        val len = text.length
        if (maxLen != null) {
            if (minLen > len || len > maxLen) {
                return false
            }
        } else if (len < minLen) {
            return false
        }
        return true
    }

private val FormTextFieldContainer.isValidPhoneNumber: Boolean
    get() {
        val fieldData = field.data["field_data"]
        // org.json's optString returns an empty string when phonePattern is absent, so the default
        // pattern stays in use unless a non-empty override is supplied.
        var phoneNumberPattern = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}\$" // By default we use US Phone number pattern
        if (fieldData is JSONObject) {
            val optPheNumberPattern = fieldData.optString("phonePattern")
            if (optPheNumberPattern.isNotEmpty()) {
                phoneNumberPattern = optPheNumberPattern
            }
        }
        Logger.TDLogI(this, "Phone pattern" + phoneNumberPattern)
        // The whole text must match, e.g. "(212) 555-0100" under the default pattern; an area code
        // starting with 0 fails.
        return Pattern.compile(phoneNumberPattern).matcher(text).matches()
    }

private fun FormTextFieldContainer.phoneNumberIsValid(phoneNumber: String): Boolean =
    try {
        // The selected country's name is passed to the phone library as its region; without a
        // PhoneInputFormContainer or a selected country the result is false.
        val selectedCountry = (formContainer as? PhoneInputFormContainer)?.selectedCountry
        val countryCode = selectedCountry?.name ?: return false
        val util = PhoneNumberUtil.createInstance(context)
        // A text the library cannot parse throws, and the catch below turns that into false.
        val numWithoutCode = util.parse(phoneNumber, countryCode)
        util.isPhoneNumberValid(numWithoutCode.getNumberLength(), countryCode)
    } catch (e: Exception) {
        // The String parameter is not a viable phone number
        false
    }
