/*
 * Runs the medical history screen, where existing medication and allergy rows are shown and new
 * ones are added through other screens. After the base setup, it counts the existing medicine and
 * allergy fields, derives a name prefix for each kind, and wires the two add links to open either
 * the medication search screen or an allergy-type dialog. Each pushed screen reports back through
 * a delegate, which writes request parameters under a new index and stores a new row in
 * fieldToAdd; onStart inserts that row when this screen is shown again. A snapshot of field values
 * taken at setup is compared on back navigation, so the user is warned before unsaved changes are
 * dropped.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.accessibility.FormTextLabelAccessibilityDelegate;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MedicalHistoryViewController extends BaseViewController {
    public static final String NAME = "MedicalHistoryViewController";

    /**
     * Medications
     */

    private String medicationNameString = "";
    /**
     * Starts as the number of medicine rows found at setup and grows by one per addition; its
     * value becomes the index in new parameter keys, so each added medication takes the next free
     * index.
     */
    private int numberOfMedications;
    /**
     * Anchor field after which a newly added medication row is inserted.
     */
    private Field addMedicineLink;

    /**
     * Allergies
     */

    private String allergyNameString = "";
    /**
     * Same counting role as numberOfMedications, used for allergy parameter keys.
     */
    private int numberOfAllergies;
    /**
     * Anchor field after which a newly added allergy row is inserted.
     */
    private Field addAllergyLink;

    /**
     * Field values captured at the end of setup, keyed by field name; null values are not stored.
     */
    private HashMap<String, Object> originalSnapshot = new HashMap<>();

    /**
     * Row built by a delegate while another screen is on top; onStart inserts it after
     * fieldToAddAfter and then clears it.
     */
    private Field fieldToAdd;
    private Field fieldToAddAfter;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        // Counts existing rows by their param marker and keeps the first two dot-separated
        // segments of the field name as the prefix, e.g. "list.group.flag" gives "list.group"; a
        // name without a dot falls back to a fixed word, and the last matching field the loop
        // visits decides the value.
        for (Map.Entry<String, View> pair : fields.entrySet()) {
            if (!(pair.getValue() instanceof FieldValueHandler)) continue;
            FieldValueHandler formInput = (FieldValueHandler) pair.getValue();
            Field field = formInput.getField();
            if (field.params.contains("TDFieldOptionIsMedicine")) {
                this.numberOfMedications++;
                String[] nameArray = field.name.split("\\.");
                if (nameArray.length >= 2) {
                    this.medicationNameString = nameArray[0] + "." + nameArray[1];
                } else {
                    this.medicationNameString = "medication";
                }
            } else if (field.params.contains("TDFieldOptionIsAllergy")) {
                this.numberOfAllergies++;
                String[] nameArray = field.name.split("\\.");
                if (nameArray.length >= 2) {
                    this.allergyNameString = nameArray[0] + "." + nameArray[1];
                } else {
                    this.allergyNameString = "allergy";
                }
            }
        }

        // Second pass over the screen's declared fields, matching the special links by name.
        for (final Field field : screen.fields) {
            if (field.name.equals("addMedicineLink")) {
                this.addMedicineLink = field;
                // The listener is set on the field held by the view, so a tap records an analytics
                // event and opens the medication search instead of the field's default action.
                if (field.view != null && field.view instanceof FieldValueHandler) {
                    field.accessibilityLabel = ApiInstance.activityHelper.getLocalizedString("Add new medication");
                    adjustIconInLabel(field);
                    ((FieldValueHandler) field.view).getField().clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(Field clickedField) {
                            if (ApiInstance.activityHelper != null) {
                                ApiInstance.activityHelper.trackEvent("Add Medicine", screenData.name, "");
                            }
                            // Passes the link's view so it can be recorded as the view to refocus
                            // for accessibility.
                            addMedicationTapped(field.view);
                        }
                    };
                }
            } else if (field.name.equals("addAllergyLink")) {
                this.addAllergyLink = field;
                if (field.view != null) {
                    field.accessibilityLabel = ApiInstance.activityHelper.getLocalizedString("Add new allergy");
                    adjustIconInLabel(field);
                    ((FieldValueHandler) field.view).getField().clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(Field clickedField) {
                            if (ApiInstance.activityHelper != null) {
                                ApiInstance.activityHelper.trackEvent("Add Allergy", screenData.name, "");
                            }
                            addAllergyTapped();
                        }
                    };
                }
            } else if (field.name.equals("downloadCCR")) {
                // Only a linkable downloadCCR field drawn as a FormTextLabelTextView gets the
                // label accessibility delegate.
                if(FieldUtils.isRealLinkable(field)) {
                    if (field.view instanceof FormTextLabelTextView) {
                        ViewCompat.setAccessibilityDelegate((FormTextLabelTextView) field.view, new FormTextLabelAccessibilityDelegate((FormTextLabelTextView) field.view, field, () -> true));
                    }
                }
            }
        }

        // Save snapshot of loaded values in order to detect any changes during navigation
        makeSnapshot(originalSnapshot);
    }

    /**
     * Fills the given map with each FieldValueHandler's current value, keyed by field name;
     * because nulls are skipped, a field going from null to a value shows up as a change in map
     * size.
     */
    private void makeSnapshot(HashMap<String, Object> snapshot) {
        for (String key : this.fields.keySet()) {
            View view = this.fields.get(key);
            if (view instanceof FieldValueHandler) {
                FieldValueHandler formInput = (FieldValueHandler) view;
                Object value = formInput.getFieldValue();
                if (value != null) snapshot.put(key, value);
            }
        }
    }

    /**
     * Shows an options dialog with two radio choices, Drug and Food/Other, each of which leads to
     * a different follow-up screen.
     */
    private void addAllergyTapped() {
        final Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        TextView modalTitleView = dialog.findViewById(R.id.dialog_title);
        modalTitleView.setText(ApiInstance.activityHelper.getLocalizedString("Add new allergy"));
        // Marks the dialog title as a heading for screen readers.
        ViewCompat.setAccessibilityDelegate(modalTitleView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        TextView cancelButton = dialog.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = dialog.findViewById(R.id.dialog_radio_group);
        final RadioButton drugButton = Misc.createRadioButton(mainAct);
        drugButton.setText(ApiInstance.activityHelper.getLocalizedString("Drug"));
        radioGroup.addView(drugButton);
        final RadioButton foodOtherButton = Misc.createRadioButton(mainAct);
        foodOtherButton.setText(ApiInstance.activityHelper.getLocalizedString("Food/Other"));
        radioGroup.addView(foodOtherButton);

        // With TalkBack on, checking a radio only reveals OK and the choice is confirmed by OK;
        // otherwise tapping a radio moves on at once.
        if (ApiInstance.isTalkbackEnabled()) {
            final TextView okButton = dialog.findViewById(R.id.dialog_ok);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId != -1) {
                        okButton.setVisibility(View.VISIBLE);
                    } else {
                        okButton.setVisibility(View.GONE);
                    }
                }
            });
            // OK is visible only while a radio is checked, so if Drug is not checked here,
            // Food/Other was chosen.
            okButton.setOnClickListener(v -> {
                if (drugButton.isChecked()) {
                    onDrugButtonClicked();
                } else {
                    onFoodOtherButtonClicked();
                }
                activity.dismissOptionsDialog();
            });
        } else {
            drugButton.setOnClickListener(v -> onDrugButtonClicked());
            foodOtherButton.setOnClickListener(v -> onFoodOtherButtonClicked());
        }
    }

    private void onFoodOtherButtonClicked() {
        // If the screen cannot be loaded, the method returns before dismissing, so the dialog
        // stays open.
        BaseViewController foodOtherController = Screen.loadScreenByName(activity, "AddAllergyOther");
        if (foodOtherController == null) return;
        // The pushed screen's result comes back through allergyDelegate.
        foodOtherController.screenData.delegate = allergyDelegate;
        navigationController.pushViewController(foodOtherController, true);
        mainAct.dismissOptionsDialog();
    }

    private void onDrugButtonClicked() {
        BaseViewController drugSearchController = Screen.loadScreenByName(activity, "SearchAllergyModal");
        if (drugSearchController == null) return;
        drugSearchController.screenData.delegate = allergyDelegate;
        navigationController.pushViewController(drugSearchController, true);
        mainAct.dismissOptionsDialog();
    }

    private void addMedicationTapped(View view) {
        // Records the tapped link as the view to refocus, then pushes the medication search with
        // medicationDelegate as its callback.
        SearchMedicationViewController searchMedicationController = (SearchMedicationViewController) Screen.loadScreenByName(activity, "SearchMedicationModal");
        if (searchMedicationController == null) return;
        setSavedAccessibilityFocusedView(view);
        searchMedicationController.screenData.delegate = medicationDelegate;
        navigationController.pushViewController(searchMedicationController, true);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {

        // The stored copy of this screen is deleted before the base completion handling runs.
        ApiInstance.data.deleteScreenFromDb(this.screenData);

        super.actionSuccessCompletion(response);

        // When shown as a modal, the controller underneath receives selectedData. Only the
        // ConsultationMembers and MyGardafen screens are also given the response, after which the
        // modal is hidden.
        if (mainAct.navigationController.showingModalScreen()) {
            // This assume that this screen was presented as a modal.

            // Let the controller knows that the data has been updated
            BaseViewController controller = mainAct.navigationController.getTopController();
            // The controller now on top receives this screen's selectedData; only the two named
            // screens also get the response passed on.
            if (controller != null) {
                controller.selectedData = this.selectedData;
                if (controller.screenData.name.equals("ConsultationMembers") || controller.screenData.name.equals("MyGardafen")) {
                    controller.actionSuccessCompletion(response);
                }
            }

            mainAct.navigationController.hideModalScreen();
        } else {
            // When this screen is not a modal, it pops itself only for a response whose URL ends
            // with the update path.
            if(response.url != null && response.url.endsWith("screens/ehr/update"))
                mainAct.navigationController.popScreen(true, false, null);
        }
    }

    /**
     * Callback through which the allergy screens return a chosen reactant.
     */
    public interface AllergyDelegate {
        void allergyModalDidFinishReactant(String reactantName, String reactionCode, String allergyCode, String searchTerm, boolean isDrug, boolean isAllergic);
    }

    /**
     * Callback through which the medication search returns a chosen drug.
     */
    public interface MedicationDelegate {
        void medicationModalDidFinishMedication(String drugName, String name, String cd, String quantity, String frequency, String drugType, boolean isActive);
    }

    /**
     * Builds a new medication row and its request parameters. Example: with prefix "list.group"
     * and numberOfMedications 2, the row is named "list.group.2.actively_taking_flg" and its
     * parameters include "list.group.2.drug_nm"; the count then becomes 3, so the next addition
     * uses index 3.
     */
    private MedicationDelegate medicationDelegate = new MedicationDelegate() {
        @Override
        public void medicationModalDidFinishMedication(String drugName, String key, String value, String quantity, String frequency, String drugType, boolean isActive) {
            ArrayList<String> fieldParams = new ArrayList<>();

            // A medication that is not active is marked inactive.
            if (!isActive) fieldParams.add("TDFieldOptionIsInactive");

            // If a field is keyed exactly by the prefix, that field is removed and the new row
            // carries the last-row marker instead.
            if (!medicationNameString.isEmpty()) {
                if (fields.containsKey(medicationNameString)) {
                    removeField(medicationNameString);
                    fieldParams.add("TDFieldOptionIsLast");
                }
            }

            fieldParams.add("TDFieldOptionIsMedicine");

            String name = medicationNameString + "." + numberOfMedications + ".actively_taking_flg";
            final Field field = new Field();
            field.params = fieldParams;
            field.name = name;
            field.title = drugName;
            // The subtitle joins quantity and drug type, e.g. "30, tablet".
            field.text = quantity + ", " + drugType;
            field.type = "cellWithSubtitle";
            // Two options, Y and N; exactly one is selected, depending on isActive.
            FieldOption option1 = new FieldOption();
            option1.text = ApiInstance.activityHelper.getLocalizedString("Currently taking");
            option1.name = "Y";
            option1.value = "Y";
            option1.selected = isActive;
            field.options.add(option1);
            FieldOption option2 = new FieldOption();
            option2.text = ApiInstance.activityHelper.getLocalizedString("Not currently taking");
            option2.name = "N";
            option2.value = "N";
            option2.selected = !isActive;
            field.options.add(option2);

            String nameKey = medicationNameString + "." + numberOfMedications + ".drug_nm";
            String quantityKey = medicationNameString + "." + numberOfMedications + ".drug_quantity";
            String frequencyKey = medicationNameString + "." + numberOfMedications + ".drug_frequency";
            String drugTypeKey = medicationNameString + "." + numberOfMedications + ".drug_type";
            String drugTypeCdKey = medicationNameString + "." + numberOfMedications + ".drug_cd";
            String drugTypeTypeCdKey = medicationNameString + "." + numberOfMedications + ".drug_type_cd";
            // Values go straight into the pending request rather than into field views: drug_cd
            // takes the third argument, drug_type_cd takes the fourth, and drug_type is always
            // "medication".
            urlRequest.params.put(nameKey, drugName);
            urlRequest.params.put(drugTypeCdKey, key);
            urlRequest.params.put(drugTypeTypeCdKey, value);
            urlRequest.params.put(quantityKey, quantity);
            urlRequest.params.put(frequencyKey, frequency);
            urlRequest.params.put(drugTypeKey, "medication");

            // The count is raised only after every key has been built, so the row and all of its
            // parameters share one index.
            numberOfMedications++;
            fieldToAdd = field;
            fieldToAddAfter = addMedicineLink;
        }
    };

    /**
     * Builds a new allergy row the same way as the medication delegate: a Y/N row named with the
     * prefix, the current index and "current_allergy_flg", plus reactant, reaction and type
     * parameters under that same index.
     */
    private AllergyDelegate allergyDelegate = new AllergyDelegate() {
        @Override
        public void allergyModalDidFinishReactant(String reactantName, String name, String cd, String reactionNm, boolean isDrug, boolean isAllergic) {
            ArrayList<String> fieldParams = new ArrayList<>();

            if (!isAllergic) fieldParams.add("TDFieldOptionIsInactive");

            if (!allergyNameString.isEmpty()) {
                if (fields.containsKey(allergyNameString)) {
                    removeField(allergyNameString);
                    fieldParams.add("TDFieldOptionIsLast");
                }
            }

            fieldParams.add("TDFieldOptionIsAllergy");

            String name2 = allergyNameString + "." + numberOfAllergies + ".current_allergy_flg";
            final Field field = new Field();
            field.params = fieldParams;
            field.name = name2;
            field.title = name;
            field.text = reactionNm;
            field.type = "cellWithSubtitle";
            FieldOption option1 = new FieldOption();
            option1.text = ApiInstance.activityHelper.getLocalizedString("Still allergic");
            option1.name = "Y";
            option1.value = "Y";
            option1.selected = isAllergic;
            field.options.add(option1);
            FieldOption option2 = new FieldOption();
            option2.text = ApiInstance.activityHelper.getLocalizedString("No longer allergic");
            option2.name = "N";
            option2.value = "N";
            option2.selected = !isAllergic;
            field.options.add(option2);

            // The type code and allergy code are sent only for drug allergies; allergy_type is
            // "Drug" or "Food" in every case.
            String typeCode = "ALLERGY_REMEDY";
            if (isDrug) {
                String name4 = allergyNameString + "." + numberOfAllergies + ".allergy_type_cd";
                String name3 = allergyNameString + "." + numberOfAllergies + ".allergy_cd";
                urlRequest.params.put(name4, typeCode);
                urlRequest.params.put(name3, cd);
            }

            String name5 = allergyNameString + "." + numberOfAllergies + ".reactant";
            String name6 = allergyNameString + "." + numberOfAllergies + ".reaction";
            String name7 = allergyNameString + "." + numberOfAllergies + ".allergy_type";
            urlRequest.params.put(name5, reactantName);
            urlRequest.params.put(name6, reactionNm);
            urlRequest.params.put(name7, isDrug ? "Drug" : "Food");

            // The count is raised after the keys are built, so the next allergy gets a fresh
            // index.
            numberOfAllergies++;
            fieldToAdd = field;
            fieldToAddAfter = addAllergyLink;
        }
    };

    /**
     * Moves the link icon by setting its left and top margins from dimension resources; does
     * nothing unless the view is a FormTextLabel with an image.
     */
    private void adjustIconInLabel(Field field) {
        if (!(field.view instanceof FormTextLabel)) return;
        FormTextLabel textLabel = (FormTextLabel) field.view;
        if (textLabel.getImage() == null) return;
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) textLabel.getImage().getLayoutParams();
        imageParams.leftMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding);
        imageParams.topMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_top_padding);
        textLabel.getImage().setLayoutParams(imageParams);
    }

    /**
     * Inserts a field added from a modal once this screen is shown again
     */

    @Override
    public void onStart(@NonNull ScreenActivityType screenActivityType, @Nullable HashMap<ScreenTransitionDataKey, Object> stateData) {
        super.onStart(screenActivityType, stateData);

        // Only fieldToAdd is cleared, so a later start without a new result from a pushed screen
        // inserts nothing.
        if (fieldToAdd != null && fieldToAddAfter != null) {
            insertField(fieldToAdd, fieldToAddAfter);
            fieldToAdd = null;
        }
    }

    @Override
    public boolean backNavigationAllowed() {
        // Back navigation is refused while changes exist, and the leave-confirmation alert is
        // shown instead.
        boolean result = !userDidMakeChanges();
        if (!result) showCloseAlert();
        return result;
    }

    @Override
    public void onActivityPaused() {
        // Dismisses any alert this screen showed when the activity pauses.
        mainAct.dismissAlertView(false);
    }

    /**
     * Asks whether to leave; the single action, OK, dismisses the alert and pops this screen, and
     * the platform cancel string is passed as the alert's separate cancel label.
     */
    public void showCloseAlert() {

        ArrayList<Field> actions = new ArrayList<>();

        Field cancelField = new Field();
        cancelField.title = activity.getString(android.R.string.ok);
        cancelField.color = "green";
        cancelField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                navigationController.popScreen(true, false, null);
            }
        };

        actions.add(cancelField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure you want to leave?"), null, ApiInstance.activityHelper.getLocalizedString("All your changes will be discarded if you don't save"), mainAct.getResources().getString(android.R.string.cancel), actions, false, null);
    }

    /**
     * Takes a fresh snapshot and compares it with the one from setup: a different size means a
     * field gained or lost a value, and otherwise every key and value pair must be equal.
     */
    private boolean userDidMakeChanges() {
        HashMap<String, Object> snapshot = new HashMap<>();
        makeSnapshot(snapshot);
        if (snapshot.size() != originalSnapshot.size()) return true;
        Set<Map.Entry<String, Object>> snapshotSet = snapshot.entrySet();
        Set<Map.Entry<String, Object>> originalSet = originalSnapshot.entrySet();
        return !snapshotSet.equals(originalSet);
    }
}
