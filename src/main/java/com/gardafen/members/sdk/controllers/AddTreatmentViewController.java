/*
 * Runs a modal treatment form for the dermatology consultation screen. Before the base setup,
 * every switch field gets a single "Y" option. After setup, the footer add button is wired and any
 * values in populateDict are written back into the fields for re-editing. On tap, the form is
 * validated and every non-null field value is collected by field name. The values are sent to the
 * presenting ConsultationDermIntakeViewController, the modal is hidden, and populateDict is
 * cleared.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashMap;

public final class AddTreatmentViewController extends BaseViewController {

    public static final String NAME = "AddTreatmentViewController";

    /**
     * Kept so that validation and the button title can reach the footer button after setup.
     */
    private Field addButtonField;                   // footer field

    /**
     * Has to be set before setupScreenWithData runs, because the fill-in happens at the end of
     * setup.
     */
    public HashMap<String, String> populateDict;    // used to populate the fields for re-editing
    public HashMap<String, Object> medicationDict;


    @Override
    public void setupScreenWithData(Screen screen) {

        // give every cellWithSwitch a "Y" option
        for (Field field : screen.fields) {

            // Done before the base setup call, so the added option is already present when that
            // call runs.
            if (field.type.equals("cellWithSwitch")) {

                field.text = "Y";

                final FieldOption fieldOption = new FieldOption();
                fieldOption.field = field;
                fieldOption.name = "Y";
                fieldOption.value = "Y";
                fieldOption.text = "Y";

                field.options.add(fieldOption);
            }
        }

        super.setupScreenWithData(screen);

        // Footer Fields
        addButtonField = Field.getFieldByName(screen.footerFields, "addButton");

        // set add/update button clicked actions
        if (addButtonField != null) {
            addButtonField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    addButtonTapped();
                }
            });
        }

        // populate with existing data
        populateButtonTapped(screen);
    }

    public void addButtonTapped() {
        if (addButtonField != null) {
            // Validation runs only when the footer button exists; otherwise the values are
            // collected unchecked.
            if (!validateFieldCompletion(addButtonField)) {
                return;
            }
        }

        final HashMap<String, String> resultMap = new HashMap<String, String>();
        for(Field field : screenData.fields) {
            if (field.view instanceof FieldValueHandler) {
                if (((FieldValueHandler)field.view).getFieldValue() != null) {
                    // Fields with a null value are left out of the map, and each value is cast to
                    // String.
                    resultMap.put(field.name, (String)((FieldValueHandler)field.view).getFieldValue());
                }
            }
        }

        // send the final HashMap to the consultation form
        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ConsultationDermIntakeViewController) {
            ((ConsultationDermIntakeViewController)screenData.modalDelegate).updateScreenWithTreatmentData(resultMap);
        }

        // dismiss the modal screen
        mainAct.navigationController.hideModalScreen(true);

        // Cleared after sending, so a later setup with the same map does not refill the form.
        if (populateDict != null) {
            populateDict.clear(); // clear populate dictionary
        }
    }

    private void populateButtonTapped(Screen screen) {
        // Does nothing for a null or empty map, so a fresh form keeps its defaults and the button
        // keeps its title.
        if (populateDict != null && populateDict.size() > 0) {

            // use the passed in values to populate the field UI via the hashmap keys
            for (Field field : screen.fields) { // populate each value and field type
                if (populateDict.containsKey(field.name)) {

                    // TXT
                    if (field.view instanceof FormTextFieldContainer) {
                        ((FormTextFieldContainer)field.view).setTextValue(populateDict.get(field.name));
                    }
                    // YN
                    else if (field.view instanceof FormCellWithSwitch) {
                        // Both "YES" and "Y" turn the switch on; any other stored value, for
                        // example "N", turns it off.
                        if (populateDict.get(field.name).equals("YES") || populateDict.get(field.name).equals("Y")) {
                            ((FormCellWithSwitch)field.view).setChecked(true);
                        }
                        else {
                            ((FormCellWithSwitch)field.view).setChecked(false);
                        }
                    }
                }
            }

            if (addButtonField != null) {
                // A non-empty populateDict marks an edit, so the button is retitled with the
                // localized "Save Treatment" text.
                addButtonField.title = ApiInstance.activityHelper.getLocalizedString("Save Treatment");
            }
        }
    }

}
