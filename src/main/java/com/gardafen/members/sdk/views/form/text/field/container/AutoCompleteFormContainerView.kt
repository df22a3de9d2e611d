/*
 * Reads the choices once from the controller's screen data, under the field's name in the first
 * screen_data entry. After every text change it filters their texts to fill a popup list anchored
 * to this view. Picking an entry sets the text and closes the popup. basicFieldValue then maps the
 * current text back to its value, and falls back to the base value for text that matches no
 * choice.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.widget.ArrayAdapter
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.widget.doAfterTextChanged
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import org.json.JSONArray

/**
 * A text input that suggests, while typing, the texts of the choices the screen data lists under
 * the field's name ({"text", "value"} objects); the value of a chosen text is what the field holds.
 */
@SuppressLint("ViewConstructor")
class AutoCompleteFormContainerView(
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : TextInputFormContainerView(mainAct, host, controller, tdField) {

    /**
     * Text to value; nullable because the base class may read the value before this is set.
     */
    private val choices: Map<String, String>? = readChoices(controller, tdField)
    /**
     * The texts behind the popup's current adapter, kept so that a clicked position maps back to
     * its text.
     */
    private var shownTexts = listOf<String>()

    private val suggestions = ListPopupWindow(mainAct).apply {
        anchorView = this@AutoCompleteFormContainerView
        setOnItemClickListener { _, _, position, _ ->
            text = shownTexts[position]
            dismiss()
        }
    }

    init {
        textInputView.doAfterTextChanged { showSuggestions(it?.toString().orEmpty()) }
    }

    private fun showSuggestions(typed: String) {
        // The match is a case-insensitive substring test in screen-data order. For example, typing
        // "ne" keeps both "New York" and "Denver".
        shownTexts = choices?.keys?.filter { it.contains(typed, ignoreCase = true) }.orEmpty()
        // The popup is closed when the input is empty, when nothing matches, when the input
        // already equals the only match, or when the input does not have focus.
        if (typed.isEmpty() || shownTexts.isEmpty() || shownTexts == listOf(typed) || !textInputView.hasFocus()) {
            suggestions.dismiss()
            return
        }
        suggestions.setAdapter(ArrayAdapter(context, R.layout.gardafen_spinner_dropdown_item, shownTexts))
        suggestions.show()
    }

    override fun basicFieldValue(): String? = choices?.get(text) ?: super.basicFieldValue()

    private companion object {
        fun readChoices(controller: BaseViewController?, field: Field): Map<String, String> {
            val screenData = controller?.screenData?.data?.get("screen_data") as? JSONArray
            // A missing level anywhere on the path gives no choices: no controller, no screen_data
            // array, no first entry, or no array under the field's name.
            val options = screenData?.optJSONObject(0)?.optJSONArray(field.name) ?: return emptyMap()
            val choices = LinkedHashMap<String, String>()
            for (i in 0 until options.length()) {
                // Entries that are not objects are skipped. optString returns an empty string for
                // an absent key.
                val option = options.optJSONObject(i) ?: continue
                // putIfAbsent keeps the first value for a repeated text, and the LinkedHashMap
                // keeps the screen-data order for the suggestions.
                choices.putIfAbsent(option.optString("text"), option.optString("value"))
            }
            return choices
        }
    }
}
