/*
 * Runs a category-choice screen. After the base setup, the confirm button starts disabled, and the
 * radio group's selection listener enables it whenever a category is selected. When the confirm
 * button's action arrives, optional validation runs first. The selected category name then goes to
 * the first MessageRoomViewController in the parent navigation stack, or in the main activity's
 * stack when there is no parent. The base handler then runs as usual.
 */
package com.gardafen.members.sdk.controllers

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormRadioButtons

@StabilityInferred(parameters = 0)
class CustomerServiceCategoryViewController : BaseViewController() {
    companion object {
        const val NAME = "CustomerServiceCategoryViewController"

        private const val CONFIRM_BUTTON_NAME = "confirm_button"
        private const val CATEGORIES_NAME = "categories"
    }

    override fun setupScreenWithData(screen: Screen?) {
        super.setupScreenWithData(screen)

        // Both lookups read fields filled by the base setup, so they must come after super; if
        // either field is missing or of another type, setup stops and the button keeps its default
        // state.
        val confirmButton =
            fields[CONFIRM_BUTTON_NAME] as? CallToActionButton ?: return
        val categories =
            fields[CATEGORIES_NAME] as? FormRadioButtons ?: return

        confirmButton.isEnabled = false

        // The confirm button becomes usable once a category is chosen
        categories.selectionChangeListener = {
            confirmButton.isEnabled = categories.selectedFieldName != null
        }
    }

    override fun handleAction(action: Action?, field: Field?) {
        if (field?.name == CONFIRM_BUTTON_NAME) {
            // A null action counts as not needing validation.
            val shouldValidate = action?.needsValidation ?: false

            if (shouldValidate) {
                // A failed check returns before the base handler, so no further processing of this
                // action happens.
                if (!validateFieldCompletion(field)) {
                    return
                }
            }

            val categories =
                fields[CATEGORIES_NAME] as? FormRadioButtons ?: return
            // With no selection, or no radio group, this returns without delivering anything and
            // without calling the base handler.
            val chosenCategory = categories.selectedFieldName ?: return

            (navigationController.parentNavController?.controllers
                ?: mainAct.navigationController.controllers)
                .filterIsInstance<MessageRoomViewController>().firstOrNull()
                ?.onCustomerServiceCategorySelected(chosenCategory)
        }
        // Reached for every other field, and for the confirm button once delivery was attempted,
        // even if no message room controller was found.
        super.handleAction(action, field)
    }
}
