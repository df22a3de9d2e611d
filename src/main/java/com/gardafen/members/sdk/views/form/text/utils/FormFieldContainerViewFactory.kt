/*
 * Builds the view container for a form Field. It checks the field's options and params flags in a
 * fixed priority order and picks one container class, then puts a hint on the container if it
 * holds editable text. A phone field is put together from two synthetic Fields. One becomes a
 * country-code dropdown and the other a text input, and both are wrapped with a
 * libphonenumber-backed formatter in a PhoneInputFormContainerView. A separate helper builds the
 * Field for an extra free-text value.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.graphics.Color
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.views.DefaultSpinnerValueProvider
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.SpinnerValueProvider
import com.gardafen.members.sdk.views.form.text.field.container.AutoCompleteFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.CalendarPickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.CardTextInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.PhoneInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TextInputFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextInputFormContainerView
import com.gardafen.members.sdk.views.form.text.field.container.TimePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.phonehelpers.GardafenCountryPhoneHelper
import com.gardafen.members.sdk.views.form.text.phonehelpers.GardafenPhoneInputFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

object FormFieldContainerViewFactory {
    /**
     * Used as the name of the synthetic Field behind the phone number text input, and the next
     * constant names the country-code dropdown Field.
     */
    const val PHONE_INPUT_TEXT_FIELD_NAME = "PHONE_INPUT_TEXT_FIELD"
    const val PHONE_INPUT_COUNTRY_CODE_FIELD_NAME = "PHONE_INPUT_COUNTRY_CODE_FIELD"

    /**
     * Builds the container first and sets the placeholder second, because the hint is written onto
     * the container's textInputView, which exists only once the container is built.
     */
    fun createContainer(
        field: Field,
        mainAct: ActivityBase,
        host: FormTextFieldContainer,
        controller: BaseViewController?
    ): FormContainer {
        val tmp = initContainer(field, mainAct, host, controller)
        setUpPlaceholder(tmp, field)
        return tmp
    }

    /**
     * Only EditableTextFormContainer containers get a hint. A null placeholder, or any other
     * container type, leaves the hint untouched.
     */
    private fun setUpPlaceholder(tmp: FormContainer?, field: Field) {
        if (tmp is EditableTextFormContainer) {
            val placeholder = FormFieldUtils.createPlaceholder(field)
            placeholder?.let { tmp.textInputView.hint = it }
        }
    }

    /**
     * The first matching branch wins, and a null params list fails every flag check. The phone
     * flag comes before the options check, so a phone field with a country list still becomes a
     * phone container. Any other field with at least one option becomes a dropdown, even when it
     * also has a picker flag. For example, params ["TDFieldOptionDatePicker"] with 3 options gives
     * a dropdown. A field that matches nothing falls through to a plain text input.
     */
    private fun initContainer(
        field: Field,
        base: ActivityBase,
        parent: FormTextFieldContainer,
        controller: BaseViewController?
    ): FormContainer {
        return if (field.params?.contains("TDFieldOptionCountryPhoneNumber") == true) {
            providePhoneInputContainer(field, base, parent, controller)
        } else if (field.options.size > 0) {
            provideDropDownFormContainer(field, base, parent, controller)
        } else if (field.params?.contains("TDFieldOptionDatePicker") == true) {
            DatePickerFormContainerView(field, base, controller)
        } else if (field.params?.contains("TDFieldOptionCalendarPicker") == true) {
            CalendarPickerFormContainerView(base, parent, controller, field)
        } else if (field.params?.contains("TDFieldOptionTimePicker") == true) {
            TimePickerFormContainerView(base, parent, controller, field)
        } else if (field.params?.contains("TDFieldOptionAutocomplete") == true) {
            AutoCompleteFormContainerView(base, parent, controller, field)
        } else if (field.params?.contains("TDFieldOptionTextArea") == true) {
            TextAreaFormContainerView(base, controller, field, parent)
        } else if (field.params?.contains("TDFieldOptionCreditCard") == true) {
            CardTextInputFormContainerView(base, parent, controller, field)
        } else {
            provideTextInputFormContainer(field, base, parent, controller)
        }
    }

    private fun providePhoneInputContainer(
        field: Field,
        base: ActivityBase,
        parent: FormTextFieldContainer,
        controller: BaseViewController?
    ): FormContainer {
        // The text half is built directly as a text input rather than through initContainer, so it
        // carries only the lock and view-only flags copied from the original field.
        val phoneInputTextField = providePhoneInputTextField(field)
        val phoneInputTextFormContainer = provideTextInputFormContainer(
            phoneInputTextField,
            base,
            parent,
            controller
        )

        // One phoneHelper instance is shared by the spinner's flag provider, the formatter and the
        // wrapping container.
        val phoneHelper = GardafenCountryPhoneHelper()
        val spinnerField = providePhoneInputDropDownField(field)
        val spinnerStyle = providePhoneInputDropDownStyle()
        // The spinner shows a flag from phoneHelper for each option instead of the option text.
        val spinnerValueProvider = providePhoneSpinnerValueProvider(field.options, phoneHelper)
        val phoneCodeSpinnerFormContainer = provideDropDownFormContainer(
            spinnerField,
            base,
            parent,
            controller,
            spinnerStyle,
            spinnerValueProvider
        )

        // PhoneNumberUtil.createInstance takes the activity as its Context and loads its number
        // metadata through it.
        val libPhoneHelper = PhoneNumberUtil.createInstance(base)
        val formatter = GardafenPhoneInputFormatter(phoneHelper, libPhoneHelper)
        return PhoneInputFormContainerView(
            base,
            field,
            parent,
            formatter,
            phoneHelper,
            phoneCodeSpinnerFormContainer,
            phoneInputTextFormContainer
        )
    }

    /**
     * Locked, view-only or a disabled country picker each put exactly one "TDFieldOptionLocked"
     * entry into the dropdown params. A field without any of them gets an empty list, so the
     * picker stays selectable. The dropdown Field reuses the original field's options as its
     * country list.
     */
    private fun providePhoneInputDropDownField(field: Field): Field {
        val dropDownParams = arrayListOf<String>()
        val locked = field.params?.contains("TDFieldOptionLocked") == true
        val viewOnly = field.params?.contains("TDFieldOptionViewOnly") == true
        when {
            locked || viewOnly -> dropDownParams.add("TDFieldOptionLocked")
            field.params?.contains("TDFieldOptionDisabledCountryPicker") == true -> dropDownParams.add(
                "TDFieldOptionLocked"
            )
        }

        val spinnerField = Field()
        spinnerField.name = PHONE_INPUT_COUNTRY_CODE_FIELD_NAME
        spinnerField.type = "formTextField"
        spinnerField.options = field.options
        spinnerField.params = dropDownParams
        return spinnerField
    }

    /**
     * Background and stroke get the same light grey, so the dropdown shows no separate border from
     * the default style.
     */
    private fun providePhoneInputDropDownStyle(): PulseComponentStyle {
        return provideDefaultStyle().copy(
            defaultBackgroundColor = Color.rgb(247, 249, 249),
            defaultStrokeColor = Color.rgb(247, 249, 249)
        )
    }

    /**
     * Unlike the dropdown, view-only is kept as its own flag here rather than turned into a lock.
     * The synthetic Field has no options, so the text half never becomes a dropdown.
     */
    private fun providePhoneInputTextField(field: Field): Field {
        val textParams = arrayListOf<String>()
        if (field.params?.contains("TDFieldOptionLocked") == true) {
            textParams.add("TDFieldOptionLocked")
        }
        if (field.params?.contains("TDFieldOptionViewOnly") == true) {
            textParams.add("TDFieldOptionViewOnly")
        }
        val textPhoneField = Field()
        textPhoneField.name = PHONE_INPUT_TEXT_FIELD_NAME
        textPhoneField.type = "formTextField"
        textPhoneField.params = textParams
        return textPhoneField
    }

    private fun provideTextInputFormContainer(
        field: Field,
        base: ActivityBase,
        parent: FormTextFieldContainer,
        controller: BaseViewController?
    ): TextInputFormContainer {
        return TextInputFormContainerView(base, parent, controller, field)
    }

    /**
     * When not overridden, the style defaults to the default style and the value provider lists
     * each option's text. The phone path passes its own style and flag provider instead.
     */
    private fun provideDropDownFormContainer(
        field: Field,
        base: ActivityBase,
        parent: FormTextFieldContainer,
        controller: BaseViewController?,
        style: PulseComponentStyle = provideDefaultStyle(),
        spinnerValueProvider: SpinnerValueProvider = provideSpinnerValueProvider(field.options)
    ): DropDownFormContainer {
        return DropDownFormContainerView(
            base,
            parent,
            controller,
            field,
            style,
            spinnerValueProvider
        )
    }

    private fun provideDefaultStyle() = PulseComponentStyle.createDefault()

    @JvmStatic
    fun getNewFieldData(value: String, type: String?): Field {
        val field = Field()
        field.name = "additionalValue"
        field.type = "formTextField"
        field.title = if (type.isNullOrEmpty()) {
            "Please Describe"
        } else {
            type
        }
        field.text = value
        return field
    }

    /**
     * Position i in the spinner maps to the text of options[i], in list order.
     */
    private fun provideSpinnerValueProvider(options: List<FieldOption>): SpinnerValueProvider {
        val values = options.map { it.text }
        return DefaultSpinnerValueProvider(values)
    }

    private fun providePhoneSpinnerValueProvider(
        options: List<FieldOption>,
        phoneHelper: GardafenCountryPhoneHelper
    ): SpinnerValueProvider {
        return object : SpinnerValueProvider {
            override fun provideValueFor(position: Int): String {
                // A position outside the option list yields an empty string instead of throwing.
                val option = options.getOrNull(position) ?: return ""
                return phoneHelper.provideFlag(option)
            }
        }
    }
}
