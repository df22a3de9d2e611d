/*
 * Shows a phone-number form field as a horizontal row with a country-code drop-down and a text
 * input, and keeps the two in sync. Picking a country passes the option to the input formatter and
 * writes that country's phone code into the input. The field value is read and written as a JSON
 * string holding the country name, the country value and the number without its code. Field params
 * can fix the status to view-only or disabled, mark the field optional, or turn off the country
 * picker. Callers must create both child containers before this view, because the constructor adds
 * and configures them at once.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.form.text.phonehelpers.CountryPhoneHelper
import com.gardafen.members.sdk.views.form.text.phonehelpers.PhoneInputFormatter
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

/**
 * Child views are passed in through the constructor, so a layout inflater cannot build this view
 * with only a Context.
 */
@SuppressLint("ViewConstructor")
internal class PhoneInputFormContainerView(
    context: Context,
    private val tdField: Field,
    private val host: FormTextFieldContainer,
    private val phoneInputFormatter: PhoneInputFormatter,
    private val countryPhoneHelper: CountryPhoneHelper,
    private val countryCodeDropDown: DropDownFormContainer,
    private val phoneNumberTextInput: TextInputFormContainer
) : PhoneInputFormContainer, LinearLayout(context) {

    /**
     * Assigned in init by setUpStatus and replaced on each setStatus call, so the field params
     * always win over the status a caller asks for.
     */
    private var status: FormContainer.Status

    override var leftIcon: View? = null

    override var statusContainer: ViewGroup? = null

    /**
     * Index of the last country already processed; -1 only until init reads the spinner's
     * position.
     */
    private var previousSelectedIndex = -1

    /**
     * True when the field params contain the optional flag; it is set once in init.
     */
    override var bypassIsValid: Boolean

    override var asyncValidationListener: AsyncValidationListener? = null

    private val countries: List<FieldOption>
        get() = tdField.options

    /**
     * Reads the position straight from the spinner, so it reflects a selection before the listener
     * has run.
     */
    private val selectedCountryIndex: Int
        get() = (countryCodeDropDown.dropDown as PulseFullWidthSpinner).selectedItemPosition

    /**
     * Null when nothing is selected or the position is outside the options list, because getOrNull
     * is used.
     */
    override val selectedCountry get() =
        countries.getOrNull(selectedCountryIndex)

    /**
     * Nothing is stored here; each read builds JSON from the current selection and text, and each
     * write parses JSON into them.
     */
    override var fieldValue: String?
        get() = generateFieldValue()
        set(value) = applyFieldValue(value)

    override var text: String
        get() =
        phoneNumberTextInput.text
        set(text) {
        phoneNumberTextInput.text = text
        }

    override fun getStatus(): FormContainer.Status =
        status

    override fun setStatus(newStatus: FormContainer.Status) {
        // View-only is checked before locked, so a field with both flags becomes VIEW_ONLY
        // whatever status is requested.
        val status = when {
            tdField.params?.contains("TDFieldOptionViewOnly") == true -> FormContainer.Status.VIEW_ONLY
            tdField.params?.contains("TDFieldOptionLocked") == true -> FormContainer.Status.DISABLED
            else -> newStatus
        }
        this.status = status

        // The picker's enabled state depends only on the params, not on the chosen status, so a
        // disabled or view-only number still leaves the picker enabled unless the picker flag is
        // set.
        val dropDownEnabled = tdField.params?.contains("TDFieldOptionDisabledCountryPicker") != true
        countryCodeDropDown.setContainerEnabled(dropDownEnabled)

        // The host is reset to its default form status in every branch except WARNING and ERROR,
        // so those two leave the host's current status in place.
        when(this.status) {
            FormContainer.Status.DEFAULT -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.setStatus(FormContainer.Status.DEFAULT)
                setDefaultStateForHost()
            }
            FormContainer.Status.WARNING -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.setStatus(FormContainer.Status.WARNING)
            }
            FormContainer.Status.ERROR -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.setStatus(FormContainer.Status.ERROR)
            }
            FormContainer.Status.FOCUSED -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.setStatus(FormContainer.Status.FOCUSED)
                setDefaultStateForHost()
            }
            FormContainer.Status.VIEW_ONLY -> {
                phoneNumberTextInput.setContainerEnabled(false)
                phoneNumberTextInput.setStatus(FormContainer.Status.VIEW_ONLY)
                setDefaultStateForHost()
            }
            FormContainer.Status.DISABLED -> {
                phoneNumberTextInput.setContainerEnabled(false)
                phoneNumberTextInput.setStatus(FormContainer.Status.DISABLED)
                setDefaultStateForHost()
            }
        }
    }

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener?
        get() {
       return countryCodeDropDown.itemChangedListener
    }
        set(listener) {
        countryCodeDropDown.itemChangedListener = listener
    }

    /**
     * Runs processSelectedCountry only when the spinner position differs from the last processed
     * one, so repeated callbacks for the same country do not overwrite the typed number.
     */
    private val countrySelectionListener =
        DropDownSelectedListener {
            if (wasCountrySelectionChanged()) {
                previousSelectedIndex = selectedCountryIndex
                processSelectedCountry()
            }
        }

    init {
        // Both non-null vars are assigned before any setup call, since setStatus and the getters
        // may read them.
        bypassIsValid = tdField.params?.contains("TDFieldOptionIsOptional") == true
        status = setUpStatus()

        setUpContainer()
        // The children are added before their layout params are changed, so each child has params
        // from this LinearLayout when it is shortened and given a margin.
        addComponentsToContainer()
        addSpaceBetweenComponents()
        setUpCountryDropDown()
        setUpPhoneNumberInput()
        // Runs without going through the listener, so previousSelectedIndex is recorded here and the
        // first selection callback for the same index does not run processSelectedCountry again.
        previousSelectedIndex = selectedCountryIndex
        processSelectedCountry()
        // Runs after processSelectedCountry, so the field's stored text replaces the country code
        // that was just written into the input.
        addFieldText()
    }

    private fun addFieldText() {
        val text = tdField.text
        // Writes to the EditText directly rather than through the text property.
        phoneNumberTextInput.textInputView.setText(text)
    }

    private fun setUpStatus(): FormContainer.Status {
        val status = when {
            tdField.params?.contains("TDFieldOptionViewOnly") == true -> FormContainer.Status.VIEW_ONLY
            tdField.params?.contains("TDFieldOptionLocked") == true -> FormContainer.Status.DISABLED
            else -> FormContainer.Status.DEFAULT
        }

        return status
    }

    private fun setUpPhoneNumberInput() {
        phoneNumberTextInput.textInputView.inputType = InputType.TYPE_CLASS_PHONE
        // The formatter watches every text change; it learns the current country through
        // notifyPhoneTextFormatter.
        phoneNumberTextInput.textInputView.addTextChangedListener(phoneInputFormatter)
        phoneNumberTextInput.editTextActionListener = object :
            EditableTextFormContainer.EditTextActionListener {
            // When the user starts editing, the host's status goes back to Default.
            override fun onEditTextActivated() = setDefaultStateForHost()
        }
    }

    private fun setUpCountrySelectionListener() {
        countryCodeDropDown.dropDownSelectedListener = countrySelectionListener
    }

    private fun setUpCountrySpinnerEventListener() {
        countryCodeDropDown.spinnerEventListener = (object :
            PulseFullWidthSpinner.OnSpinnerEventsListener {
            // Opening the country list resets the number input to DEFAULT, which clears a shown
            // warning or error.
            override fun onSpinnerOpened() =
                phoneNumberTextInput.setStatus(FormContainer.Status.DEFAULT)

            override fun onSpinnerClosed() {
                // no op, method is required but not needed
            }
        })
    }

    private fun processSelectedCountry() {
        val selectedCountry = selectedCountry
        if (selectedCountry != null) {
            // The formatter is told about the country before the code is written, so the text
            // change that follows is formatted for that country.
            notifyPhoneTextFormatter(selectedCountry)
            setPhoneInputInitText(selectedCountry)
        }
    }

    private fun notifyPhoneTextFormatter(fieldOption: FieldOption) {
        phoneInputFormatter.selectedCountry = fieldOption
    }

    private fun setPhoneInputInitText(fieldOption: FieldOption) {
        val countryCode = countryPhoneHelper.providePhoneCode(fieldOption)
        // Replaces the whole input, so any number already typed is lost when the country changes.
        phoneNumberTextInput.text = countryCode
    }

    private fun setUpCountryDropDown() {
        makeDropDownShort()
        setDropDownEnabled()
        setUpCountrySelectionListener()
        setUpCountrySpinnerEventListener()
    }

    private fun makeDropDownShort() {
        val dropDownView = countryCodeDropDown as View
        val dropDownLayoutParams = dropDownView.layoutParams as ViewGroup.LayoutParams
        // The drop-down is fixed at 70 dp wide; the number input takes the rest of the row.
        dropDownLayoutParams.width = NumberUtils.dpToPx(70)

        dropDownView.layoutParams = dropDownLayoutParams
    }

    private fun setDropDownEnabled() {
        val disableDropDown = tdField.params?.contains("TDFieldOptionDisabledCountryPicker") == true
        countryCodeDropDown.setContainerEnabled(!disableDropDown)
    }

    private fun addSpaceBetweenComponents() {
        val dropDownView = countryCodeDropDown as View
        val dropDownLayoutParams = dropDownView.layoutParams as ViewGroup.MarginLayoutParams
        // Leaves an 8 dp gap between the drop-down and the number input.
        dropDownLayoutParams.marginEnd = NumberUtils.dpToPx(8)

        dropDownView.layoutParams = dropDownLayoutParams
    }

    private fun addComponentsToContainer() {
        addView(countryCodeDropDown as View)
        addView(phoneNumberTextInput as View)
    }

    private fun setUpContainer() {
        id = R.id.gardafen_form_text_field_content_container
        orientation = HORIZONTAL

        layoutParams =
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
    }

    override fun setContainerFocusableInTouchMode(isFocusableInTouchMode: Boolean) {
        countryCodeDropDown.setContainerFocusableInTouchMode(isFocusableInTouchMode)
        phoneNumberTextInput.setContainerFocusableInTouchMode(isFocusableInTouchMode)
    }

    override fun setContainerFocusable(isFocusable: Boolean) {
        countryCodeDropDown.setContainerFocusable(isFocusable)
        phoneNumberTextInput.setContainerFocusable(isFocusable)
    }

    override fun setContainerEnabled(isEnabled: Boolean) {
        countryCodeDropDown.setContainerEnabled(isEnabled)
        phoneNumberTextInput.setContainerEnabled(isEnabled)
        // setStatus applies the params again, so a locked or view-only field keeps that status,
        // and the picker's enabled state is set again from the params.
        setStatus(if(isEnabled) FormContainer.Status.DEFAULT else FormContainer.Status.DISABLED)
    }

    private fun generateFieldValue(): String? {
        // No country means no value, even when the input has text.
        val countryOption = selectedCountry ?: return null
        val phoneIndexOfTextToCut = countryPhoneHelper.providePhoneCode(countryOption)
        // Removes the first place the country code appears in the text and then trims it; with
        // code "+1" and text "+1 555 0100" the stored number is "555 0100".
        val phoneNumber = text.replaceFirst(phoneIndexOfTextToCut, "").trim()
        // An input that holds only the code, or only spaces around it, counts as empty and gives
        // null.
        if (phoneNumber.isEmpty()) {
            return null
        }
        val jsonObject = JSONObject()
        jsonObject.put(COUNTRY_NAME_KEY, countryOption.name)
        jsonObject.put(COUNTRY_CODE_KEY, countryOption.value)
        jsonObject.put(PHONE_NUMBER_KEY, phoneNumber)
        return jsonObject.toString()
    }

    private fun applyFieldValue(serializedValue: String?) {
        if (serializedValue == null) {
            return
        }

        // Bad JSON or a missing name or number leaves the field as it is; the country value key is
        // not read.
        val (savedCountryName, phoneNumber) = parseFieldValue(serializedValue) ?: return

        val idxToSelect = findCountryIndexFor(savedCountryName) ?: return
        val selectedCountry = countries.getOrNull(idxToSelect) ?: return

        val countryPhone = countryPhoneHelper.providePhoneCode(selectedCountry)

        // previousSelectedIndex is set right after the selection changes, so the drop-down
        // listener sees no change and does not process the country again.
        countryCodeDropDown.setDropdownSelection(idxToSelect)
        previousSelectedIndex = idxToSelect
        processSelectedCountry()
        // Rebuilds the text as code plus stored number; "+1" and "5550100" give "+15550100".
        text = "$countryPhone$phoneNumber"
    }

    private fun parseFieldValue(value: String): Pair<String, String>? {
        // Any parse failure becomes null instead of throwing.
        val jsonObj = kotlin.runCatching { JSONObject(value) }.getOrNull() ?: return null
        val savedCountryName = if (jsonObj.has(COUNTRY_NAME_KEY) && !jsonObj.isNull(COUNTRY_NAME_KEY)) {
            try {
                jsonObj.getString(COUNTRY_NAME_KEY)
            } catch (e: Exception) {
                // A value that is present but not readable as a string is logged and treated as
                // missing.
                Logger.TDLogE(jsonObj, e.message)
                null
            }
        } else {
            null
        } ?: return null
        val phoneNumber = if (jsonObj.has(PHONE_NUMBER_KEY) && !jsonObj.isNull(PHONE_NUMBER_KEY)) {
            try {
                jsonObj.getString(PHONE_NUMBER_KEY)
            } catch (e: Exception) {
                Logger.TDLogE(jsonObj, e.message)
                null
            }
        } else {
            null
        } ?: return null
        return Pair(savedCountryName, phoneNumber)
    }

    private fun findCountryIndexFor(savedCountryName: String): Int? {
        // Compares names without regard to case and takes the first match, so duplicate names
        // always resolve to the earliest option.
        val idx = countries.indexOfFirst { it.name.equals(savedCountryName, ignoreCase = true) }
        return if (idx == -1) {
            null
        } else {
            idx
        }
    }

    private fun setDefaultStateForHost() {
        host.setFormStatus(FormTextFieldContainer.FormStatus.Default)
    }

    // previousSelectedIndex holds the last processed index, set in init and when a value is applied
    private fun wasCountrySelectionChanged() = selectedCountryIndex != previousSelectedIndex

    /**
     * These key names must match in generateFieldValue and parseFieldValue, or stored values can
     * no longer be read back.
     */
    private companion object {
        private const val COUNTRY_CODE_KEY = "countryCode"
        private const val COUNTRY_NAME_KEY = "countryName"
        private const val PHONE_NUMBER_KEY = "phoneNumber"
    }
}

/**
 * File-private alias that returns the option's name.
 */
private val FieldOption.isoCode get() = name

/**
 * File-private alias that returns the option's value.
 */
private val FieldOption.phoneCode get() = value
