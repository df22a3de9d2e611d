package com.gardafen.members.sdk.utils.vchelper

import android.view.View
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.isValidationHandledByActionState
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.FormTextFieldContainer
import org.json.JSONObject
import java.util.Calendar

class ScreenFieldsValidator(private val vcDataProvider: IVCDataProvider) {
    companion object {
        const val FIELD_GROUP_NAME_KEY = "groupName"
    }

    // region Properties or Getters
    private val fields: LinkedHashMap<String, View>
        get() = vcDataProvider.fields

    private val screenData: Screen
        get() = vcDataProvider.screen

    private val urlRequest: URLRequest?
        get() = vcDataProvider.urlRequest
    // endregion

    // region SDK Methods
    fun validateScreenFields(): List<Field> {
        val erroredFields = mutableListOf<Field>()

        // Collect all the fields with a groupName property set in the JSON data.
        val fieldDictionary = mutableMapOf<String, Field>()
        // Nested fields are flattened so grouped and child fields are validated alongside
        // top-level ones.
        val allFields = screenData.fields.mapNotNull { field ->
            FieldUtils.allFields(field)
        }.flatten()

        for (field in allFields) {
            val fieldView = field.view

            // The group name is either deserialized from a JSON object or given as a plain string.
            val groupDataObject = Misc.fieldDataObject(field, FIELD_GROUP_NAME_KEY)
            // If the group name object is not JSON, or no String deserializer is registered, this
            // falls back to reading the value as a plain string.
            val groupName = (groupDataObject as? JSONObject)?.let { json ->
                runCatching {
                    @Suppress("UNCHECKED_CAST")
                    JsonDeserializableContainer.jsonDeserializableMap[String::class] as JsonDeserializable<String>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializable::class.simpleName}] found for class ${String::class}. " +
                                "It should be added manually to " +
                                "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                        )
                }.onFailure {
                    Logger.TDLogE(JsonDeserializableContainer, it.message)
                }.getOrNull()?.fromJsonOrNull(json) as String?
            } ?: groupDataObject as? String

            // prioritize field with error
            if (!groupName.isNullOrEmpty()) {
                val groupField = fieldDictionary[groupName]
                val groupView = groupField?.view

                // A later field replaces the stored group member only when it is in error and the
                // stored one is not, so an errored member represents the group.
                val hasGroupFieldWithError = groupView is IErrorHandler && !groupView.isErrorStatus() &&
                    fieldView is IErrorHandler && fieldView.isErrorStatus()

                // Otherwise the first field seen for a group wins and later members are ignored.
                if (groupField != null && !hasGroupFieldWithError) {
                    continue
                }
                fieldDictionary[groupName] = field
            } else {
                // Ungrouped fields are keyed by name; a later field with the same name replaces an
                // earlier one.
                fieldDictionary[field.name] = field
            }
        }

        // Collect form fields that implement IErrorHandler.
        val formFields = fieldDictionary.filterValues { it.view is IErrorHandler }

        // Hide the view's error status if nothing's wrong with the data.
        for (field in formFields) {
            val fieldView = field.value.view as IErrorHandler
            val view = field.value.view
            // Views whose validation is driven by action state keep their current error status;
            // they are only reported, never re-evaluated.
            if (view.isValidationHandledByActionState()) {
                if (fieldView.isErrorStatus()) {
                    erroredFields.add(field.value)
                }
                continue
            }

            // The field value is not valid and may need to set the error message output linked to the field.
            if (fieldView is IFieldValidationHandler) {
                // Field-specific checks return a message or null; each month field is paired with
                // the year field carrying the same prefix.
                var validationMessage = when (field.value.name) {
                    "password" -> validatePasswordField(field.value)
                    "password_confirmation" -> validateConfirmPasswordField(field.value)
                    "billing.exp_month" -> validateCardMonth(field.value, fields["billing.exp_year"])
                    "exp_month" -> validateCardMonth(field.value, fields["exp_year"])
                    "cc_info.exp_month" -> validateCardMonth(field.value, fields["cc_info.exp_year"])
                    "billing.exp_year", "exp_year", "cc_info.exp_year" -> validateCardYear(field.value)
                    else -> null
                }

                // set validation message.
                if (!fieldView.isValid() && validationMessage.isNullOrEmpty()) {
                    // A view-level invalid state with no specific message falls back to the view's
                    // own error text.
                    validationMessage = fieldView.getFieldErrorMessage()
                }

                // The field value is valid and does not require error message output.
                if (fieldView.isValid() && validationMessage.isNullOrEmpty()) {
                    // Error is cleared only when the view is valid and no field-specific check
                    // produced a message.
                    fieldView.setErrorStatus(false)
                } else {
                    // The field value is not valid, and we need to set the error message output linked to the field.
                    fieldView.setErrorMessage(validationMessage)
                    fieldView.setErrorStatus(true)
                    erroredFields.add(field.value)
                }
            }
        }

        return erroredFields
    }

    private fun validatePasswordField(field: Field): String? {
        // There's no need to do the extra checking when no confirm password field is available.
        if (!fields.containsKey("password_confirmation")) {
            // The username check applies only on screens that also ask for a password
            // confirmation.
            return null
        }

        // Check if the password itself contains the username.
        val password = (field.view as? FormTextFieldContainer)?.text
        var username: String? = null

        // An absent username view falls back to the request params; a missing param gives an empty
        // string, which skips the check.
        username = if (fields.containsKey("username")) {
            (fields["username"] as? FormTextFieldContainer)?.text
        } else {
            // The username may not be visible on this screen, but it could be in the old params provided from the previous screen.
            urlRequest?.params?.get("username") as? String ?: ""
        }

        // An empty username is skipped, since every password would contain it.
        return if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
            null
        } else {
            // Check if the password contains the username.
            if (password.contains(username)) {
                "Password cannot contain the word your username".localized()
            } else {
                null
            }
        }
    }

    private fun validateConfirmPasswordField(field: Field): String? {
        val passwordField = Field.getFieldByName(screenData.fields, "password")
        val firstPassword = (passwordField?.view as? FormTextFieldContainer)?.text
        val secondPassword = (field.view as? FormTextFieldContainer)?.text

        // Two missing texts compare equal, so no mismatch is reported then.
        return if (firstPassword != secondPassword) {
            "Password Confirmation does not match Password.".localized()
        } else {
            null
        }
    }

    private fun validateCardYear(field: Field): String? {
        val yearField = field.view as? FormTextFieldContainer ?: return null

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // The year is compared as a full four-digit number, e.g. 2 digits would read as far below
        // the current year and count as expired.
        val expirationYear = Misc.parseInt(yearField.fieldValue)

        return when {
            expirationYear < currentYear -> "Your credit card is expired.".localized()
            // Accepts a window of eleven years: with current year Y, Y through Y+10 pass.
            expirationYear > currentYear + 10 -> "Expiration year is invalid.".localized()
            else -> null
        }
    }

    private fun validateCardMonth(field: Field, view: View?): String? {
        val monthField = field.view as? FormTextFieldContainer ?: return null
        val yearField = view as? FormTextFieldContainer ?: return null

        // Calendar.MONTH is zero-based, so January becomes 1 to match the entered month.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1 // returns 0-11
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        val expirationMonth = Misc.parseInt(monthField.fieldValue)
        val expirationYear = Misc.parseInt(yearField.fieldValue)

        // The month only matters in the current year; past years are reported by the year check
        // and future years never expire by month.
        return if (expirationYear != currentYear) {
            null
        } else {
            if (expirationMonth < currentMonth) {
                "Your credit card is expired.".localized()
            } else {
                null
            }
        }
    }
    // endregion
}
