/*
 * Collects a new allergy from a modal form and hands it to the medical-history screen through its
 * AllergyDelegate. Setup wires the add button. On tap the form is validated, and the reactant is
 * taken either from a spell-check object stored under "screen_data" or from the reactant text
 * field. The reaction text and the active switch are then read and the delegate is called. After a
 * short delay the screen pops back to "MyMedicalHistory".
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;

public final class AddAllergyViewController extends BaseViewController {

    public static final String NAME = "AddAllergyViewController";

    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);

        final View addButtonView = fields.get("addButton");
        if (addButtonView != null) {
            addButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addButtonTapped();
                }
            });
        }
    }

    private void addButtonTapped() {
        // Hides the keyboard first, even when validation then fails.
        Misc.hideSoftKeyboard(mainAct);

        // Stops on failed validation, so the delegate is not called and the screen stays open.
        if (!validateFieldCompletion()) {
            return;
        }

        // Empty-string and false defaults mean a missing view or JSON key still produces a
        // delegate call with defined values.
        String code = "";
        String name = "";
        String reactantCode = "";
        boolean hasSpellCheckAllergy = false;
        boolean isActive = false;

        final View viewReactant = this.fields.get("allergy_reactantName");
        final Object dataArray = this.screenData.data.get("screen_data");
        // A spell-check object takes priority over the typed field. On that path code stays empty
        // and reactantCode carries the chosen code. On the typed path code gets the field value
        // and reactantCode stays empty.
        if (dataArray != null && dataArray instanceof JSONObject) {
            JSONObject spellCheckObject = (JSONObject)dataArray;
            name = spellCheckObject.optString("name");
            reactantCode = spellCheckObject.optString("code");
            hasSpellCheckAllergy = true;
        }
        else if (viewReactant != null && viewReactant instanceof FormTextFieldContainer) {
            final FormTextFieldContainer fieldAllergyName = (FormTextFieldContainer)viewReactant;
            code = fieldAllergyName.getFieldValue();
            name = fieldAllergyName.getText();
        }

        final View viewReaction = this.fields.get("allergy_reaction");
        final String reaction = (viewReaction != null && viewReaction instanceof FormTextFieldContainer ? ((FormTextFieldContainer)viewReaction).getText() : "");

        final View viewQuestion = fields.get("statusQuestion");
        if (viewQuestion != null && viewQuestion instanceof FormCellWithSwitch) {
            isActive = ((FormCellWithSwitch) viewQuestion).isChecked();
        }

        // Prefers the typed field's value over its visible text. For example, a field value "123"
        // with text "Peanut" sends "123", while the spell-check path, where code is empty, sends
        // the name.
        final String reactantText = code.isEmpty() ? name : code;

        // Without a matching delegate the entry is dropped, but the screen still pops.
        if (screenData.delegate != null && screenData.delegate instanceof MedicalHistoryViewController.AllergyDelegate) {
            final MedicalHistoryViewController.AllergyDelegate filterListDelegate = (MedicalHistoryViewController.AllergyDelegate)screenData.delegate;
            filterListDelegate.allergyModalDidFinishReactant(reactantText, name, reactantCode, reaction, hasSpellCheckAllergy, isActive);
        }

        // The pop runs on the main activity's handler 100 ms later, returning to the screen named
        // "MyMedicalHistory".
        mainAct.getHandler().postDelayed(new Runnable() {
            public void run() {
                navigationController.popScreen(true, false, "MyMedicalHistory");
            }
        }, 100);
    }
}
