/*
 * Manages the list of treatment rows on the intake screen, each row built from a key/value map of
 * treatment details. updateScreenWithTreatmentData turns one map into a cellWithSubtitle Field and
 * parks it, with the field to insert it after, in fieldToAdd. insertFieldDict later inserts it and
 * wires a tap handler, either while setupScreenWithData restores saved values or in onStart after
 * the modal search screen closes. Tapping a row opens an options dialog to remove it, or to edit
 * it by storing it in fieldToEdit and reopening the search screen prefilled, so the next update
 * replaces that row. The treatments counter and the empty_treatment_history placeholder track
 * whether rows remain, and buildURLRequest strips the DermAddTreatment screen's parameters first.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSubtitle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsultationDermIntakeViewController extends BaseViewController {
    public static final String NAME = "ConsultationDermIntakeViewController";
    /**
     * The add-treatment link view: new rows go after its field unless an edited row gives another
     * anchor, and its action value names the search screen to open.
     */
    private FormTextLabel addTreatmentLink;
    /**
     * Row being edited; set by the Edit option and consumed by the next
     * updateScreenWithTreatmentData call, or cleared in onStart.
     */
    private Field fieldToEdit;
    /**
     * Pending insert with keys "add" (the new row) and "after" (the field to insert it after);
     * emptied once inserted.
     */
    private HashMap<String, Field> fieldToAdd;
    /**
     * Incremented for each row built and decremented for each removal; below 1, removing a row may
     * bring the empty placeholder back.
     */
    private int treatments = 0;
    private Field emptyTreatmentField; // used to hold screen template field when it's removed from the screen data
    /**
     * List of medication names; when non-null, removing a row also drops that row's name from it.
     */
    private ArrayList<String> medsinDB;
    /**
     * Set to this in setupScreenWithData and handed to the search screen as its modal delegate
     * from inside the edit listener.
     */
    private ConsultationDermIntakeViewController thisVC;

    public ConsultationDermIntakeViewController() {
    }

    @Override
    public void setupScreenWithData(Screen scr) {
        this.thisVC = this;
        // Base setup runs first so the field views exist before the add link view is read and rows
        // are inserted.
        super.setupScreenWithData(scr);
        Field treatmentField = Field.getFieldByName(scr.fields, "add_treatment_link");
        if (treatmentField != null){
            if (treatmentField.view instanceof FormTextLabel){
                this.addTreatmentLink = (FormTextLabel) treatmentField.view;
            }
        }
        // Saved values are keyed by screen name; each saved JSON object whose first key contains
        // _TREAT. is rebuilt as one treatment row.
        HashMap<String, HashMap> fieldValuesDict = this.navigationController.savedFieldValues;
        HashMap<String, Object> fieldMap = fieldValuesDict.get(this.screenData.name);
        if (fieldMap != null) {
            Iterator<String> namesIterator = fieldMap.keySet().iterator();
            while (namesIterator.hasNext()) {
                String mKey = namesIterator.next();
                Object mObj = fieldMap.get(mKey);
                if (mObj instanceof JSONObject) {
                    JSONObject jsonData = (JSONObject) mObj;
                    String keyForMap = jsonData.keys().next();
                    if (keyForMap != null) {
                        if (keyForMap.contains("_TREAT.")) {
                            try {
                                HashMap<String, Object> mapData = JSON.toMap(jsonData);
                                updateScreenWithTreatmentData(mapData);
                                // Inserting at once matters: each update replaces fieldToAdd with
                                // a new map, so deferring would keep only the last restored row.
                                if (this.fieldToAdd != null && !this.fieldToAdd.isEmpty()) {
                                    insertFieldDict(this.fieldToAdd);
                                    this.fieldToAdd.clear();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            }
        }
        this.screenData.delegate = this;
    }

    private void insertFieldDict(HashMap<String, Field> dict) {
        // Both keys must be present and the new row non-null; the anchor is passed to insertField
        // as it is.
        if(dict.containsKey("add") && dict.containsKey("after")){
            Field fieldToAdd = dict.get("add");
            Field afterField = dict.get("after");

            if(fieldToAdd != null){
                insertField(fieldToAdd, afterField);
                // Only rows whose inserted view is a FormCellWithSubtitle get the tap handler that
                // opens the remove/edit dialog.
                if(fields.get(fieldToAdd.name) instanceof FormCellWithSubtitle){
                    FormCellWithSubtitle treatmentItem = (FormCellWithSubtitle) fields.get(fieldToAdd.name);
                    treatmentItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            didTapOnTreatment(treatmentItem);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStart(@NonNull ScreenActivityType transitionType, @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
        super.onStart(transitionType, data);
        // Inserts a row made while the modal search screen was open, and ends any edit that was in
        // progress, also one whose search was cancelled.
        if (fieldToAdd != null && !fieldToAdd.isEmpty()) {
            insertFieldDict(fieldToAdd);
            fieldToAdd.clear();
        }
        if (fieldToEdit != null) {
            fieldToEdit = null;
        }
    }

    /**
     * Dialog labels: remove and edit come from the localized string lookup, cancel from the
     * platform's standard string.
     */
    public String removeString() {
        return ApiInstance.activityHelper.getLocalizedString("Remove Treatment");
    }

    public String cancelString() {
        return this.activity.getString(android.R.string.cancel);
    }

    public String editString() {
        return ApiInstance.activityHelper.getLocalizedString("Edit Treatment");
    }

    /**
     * Builds a row from one treatment map but does not insert it; the result waits in fieldToAdd
     * for insertFieldDict. Every value in the map is cast to String.
     */
    public void updateScreenWithTreatmentData(HashMap value) {

        Misc.hideSoftKeyboard(this.mainAct);
        String strength = "";
        String strengthMeasurement = "";
        String subTitle = "";
        boolean isLast = false;
        String medActive = "";
        String title = "";

        // the last character of each key tells which treatment detail it holds
        Iterator<String> namesIterator = value.keySet().iterator();
        while (namesIterator.hasNext()) {
            String mKey = namesIterator.next();
            char post = mKey.charAt(mKey.length()-1);
            String mValue = ((String)value.get(mKey));
            // Keys ending in any other character are ignored.
            switch (post){
                case '1':   title = mValue; break;
                case '2':   strength = mValue; break;
                case '3':   strengthMeasurement = mValue; break;
                case '5':   medActive = mValue; break;
            }
        }
        // Only the exact value YES marks the treatment active; anything else, including a missing
        // key, tags the row TDFieldOptionIsInactive and selects option N below.
        boolean isActive = medActive.equals("YES");

        ArrayList tags = new ArrayList();
        if(!isActive){
            tags.add("TDFieldOptionIsInactive");
        }

        // Default anchor is the add link's field, so addTreatmentLink must have been set by
        // setupScreenWithData.
        Field undeatedParentField = this.addTreatmentLink.getField();
        // First row: the placeholder is saved once in emptyTreatmentField so it can be reinserted
        // later, then removed, and the new row is tagged as last.
        if (fields.containsKey("empty_treatment_history")) {
            if (this.emptyTreatmentField == null) {
                this.emptyTreatmentField = Field.getFieldByName(this.getScreen().fields, "empty_treatment_history");
            }
            this.removeField("empty_treatment_history");
            isLast = true;
        }else if (this.fieldToEdit != null && this.fieldToEdit.view != null) {
            if (this.fieldToEdit.view.getParent() != null && this.fieldToEdit.view.getParent() instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) this.fieldToEdit.view.getParent();
                int position = layout.indexOfChild(this.fieldToEdit.view);
                if (position - 1 > 0) {
                    View fieldAttached = ((LinearLayout) this.fieldToEdit.view.getParent()).getChildAt(position - 1);
                    if (fieldAttached instanceof FieldValueHandler) {
                        undeatedParentField = ((FieldValueHandler) fieldAttached).getField();
                    }
                    isLast = this.fieldToEdit.params.contains("TDFieldOptionIsLast");
                    this.removeTreatmentField(this.fieldToEdit.name);
                    this.fieldToEdit = null;
                }
            }
        }

        if (isLast) {
            tags.add("TDFieldOptionIsLast");
        }

        tags.add("TDFieldOptionIsTreatment");
        // Subtitle joins strength and the lowercased third detail, e.g. "20" and "MG" give "20,
        // mg"; if only one is present it appears alone and unlowered.
        if (strength != null && !strength.isEmpty()) {
            subTitle = strength;
        }

        if (this.thirdDetailIsPresent(strengthMeasurement)) {
            if (!subTitle.isEmpty()) {
                subTitle = subTitle + ", " + strengthMeasurement.toLowerCase(Locale.ENGLISH);
            } else {
                subTitle = strengthMeasurement;
            }
        }

        Field drugField = new Field();
        drugField.params = tags;
        // Name joins the four details with hyphens, e.g. title A, strength 20, third detail MG and
        // YES give A-20-MG-YES.
        drugField.name = title + "-" + strength + "-" + strengthMeasurement + "-" + medActive;
        drugField.title = title;
        drugField.text = subTitle;
        drugField.type = "cellWithSubtitle";
        Action rowAction = new Action();
        // The raw map is kept as the row action's data, used later to prefill an edit and to find
        // the name on removal; a conversion failure leaves the data unset.
        try {
            rowAction.data = (JSONObject) JSON.toJSON(value);
        } catch (JSONException ex) {
        }

        drugField.action = rowAction;

        List<FieldOption> opts = new ArrayList();
        String[] strArray = new String[]{"Y", "N"};

        // Two options, Y and N, with exactly one selected to mirror the active flag.
        for (int i = 0; i < 2; i++) {
            String current = strArray[i];

            boolean selected = (isActive && current.equals("Y")) || (!isActive && current.equals("N"));

            FieldOption opt = new FieldOption();
            opt.name = current;
            opt.text = current;
            opt.value = current;
            opt.selected = selected;

            opts.add(opt);
        }

        drugField.options = opts;
        // A new map replaces any pending insert not yet consumed.
        this.fieldToAdd = new HashMap();
        this.fieldToAdd.put("add", drugField);
        this.fieldToAdd.put("after", undeatedParentField);
        // Counted when the row is built, not when it is inserted.
        ++this.treatments;
    }

    private boolean thirdDetailIsPresent(String strengthdim) {
        return strengthdim != null && !strengthdim.isEmpty();
    }

    private void didTapOnTreatment(final FormCellWithSubtitle treatmentView) {
        if (treatmentView != null) {
            Field treatmentField = treatmentView.getField();
            // A non-empty title gets a leading newline; an empty one stays empty.
            String drugName = treatmentField.title.isEmpty() ? treatmentField.title : "\n" + treatmentField.title;
            // show() comes before the findViewById lookups because a Dialog creates its content
            // view on first show.
            Dialog dialog = this.mainAct.createOptionsDialog();
            dialog.show();
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(drugName);
            TextView cancelView = (TextView) dialog.findViewById(R.id.dialog_cancel);
            cancelView.setText(cancelString());
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainAct.dismissOptionsDialog();
                }
            });
            RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);
            RadioButton removeAction = Misc.createRadioButton(mainAct);
            removeAction.setText(removeString());
            removeAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remove: the row is dropped and the counter lowered first, then the
                    // placeholder may be reinserted after the add link.
                    removeTreatmentField(treatmentView.getField().name);
                    Iterator<Map.Entry<String, View>> entryIterator = fields.entrySet().iterator();
                    boolean hasDrugs = false;
                    while (entryIterator.hasNext()) {
                        Map.Entry<String, View> entry = entryIterator.next();
                        if (entry instanceof FieldValueHandler) {
                            Field entryField = ((FieldValueHandler) entry).getField();
                            if (entryField.params.contains("TDFieldOptionIsTreatment")) {
                                hasDrugs = true;
                                break;
                            }
                        }
                    }


                    // The placeholder is taken from the screen's field list if it is still there,
                    // otherwise from the copy saved when the first row was added.
                    if (!hasDrugs && treatments < 1) {
                        Field emptyTreatmentField = null;
                        for (Field screenField : getScreen().fields) {
                            if (screenField.name.equals("empty_treatment_history")) {
                                emptyTreatmentField = screenField;
                                break;
                            }
                        }
                        if (emptyTreatmentField != null) {
                            insertField(emptyTreatmentField, addTreatmentLink.getField());
                        }
                        else if (ConsultationDermIntakeViewController.this.emptyTreatmentField != null) {
                            insertField(ConsultationDermIntakeViewController.this.emptyTreatmentField, addTreatmentLink.getField());
                        }
                    }
                    // The row's name is the value of the first data key ending in '1'; with no
                    // such key, getString("") throws and the exception is ignored.
                    if (!(medsinDB == null)){
                    try {
                        String title = "";
                        Iterator<String> keysIterator = treatmentView.getField().action.data.keys();
                        while (keysIterator.hasNext() && title.isEmpty()) {
                            String nextKey = keysIterator.next();
                            if (!nextKey.isEmpty() && nextKey.charAt(nextKey.length() - 1) == '1') {
                                title = nextKey;
                            }
                        }
                        String medName = treatmentView.getField().action.data.getString(title);
                        if (medsinDB.contains(medName)) {
                            medsinDB.remove(medName);
                        }
                    } catch (JSONException ex) {
                    }
                    }

                    mainAct.dismissOptionsDialog();
                }
            });
            radioGroup.addView(removeAction);
            RadioButton editAction = Misc.createRadioButton(mainAct);
            editAction.setText(editString());
            editAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Edit: remembering the row lets the next updateScreenWithTreatmentData
                    // replace it instead of adding another.
                    fieldToEdit = treatmentView.getField();
                    HashMap treatmentData;
                    try {

                        if (fieldToEdit != null) {
                            treatmentData = (HashMap) JSON.fromJson(treatmentView.getField().action.data);
                            // The search screen comes from the add link's action value; if it is
                            // not found, the method returns before dismissing, so the dialog stays
                            // open.
                            Screen treatmentScreen = ApiInstance.data.getScreenByIdentifier(addTreatmentLink.getField().action.value);
                            if (treatmentScreen == null) {
                                return;
                            }

                            // The search screen is marked with progress -1 and given this
                            // controller as modal delegate, then shown with the row's data as
                            // populateDict.
                            treatmentScreen.progress = -1;
                            treatmentScreen.modalDelegate = thisVC;
                            SearchTreatmentViewController searchController = new SearchTreatmentViewController();
                            searchController.populateDict = treatmentData;
                            searchController.screenData = treatmentScreen;
                            navigationController.showModalScreen(searchController, null);
                        }
                    } catch (JSONException ex) {
                    }

                    mainAct.dismissOptionsDialog();
                }
            });
            radioGroup.addView(editAction);
        }
    }

    /**
     * Every removal lowers the count, including the removal of an edited row just before its
     * replacement is counted.
     */
    private void removeTreatmentField(String fieldName) {
        --this.treatments;
        this.removeField(fieldName);
    }

    /**
     * Parameters named by the DermAddTreatment screen's fields are removed from urlRequest itself
     * before the base class builds from it.
     */
    public URLRequest buildURLRequest() {
        Screen subdata = ApiInstance.data.getScreenByName("DermAddTreatment");
        if (subdata != null && subdata.fields != null) {
            for (Field f : subdata.fields) {
                if (urlRequest.params.containsKey(f.name)) {
                    urlRequest.params.remove(f.name);
                }
            }
        }

        return super.buildURLRequest();
    }
}
