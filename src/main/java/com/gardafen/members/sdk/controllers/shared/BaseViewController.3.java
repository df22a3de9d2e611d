package com.gardafen.members.sdk.controllers.shared;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.DropdownOptionsLayout;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormRadioButtons;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.Padding;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Controller base for a server-described screen. Field views live in `fields`, keyed by field name
 * in insertion order. Conditional rules in `screenData.conditionals` insert or remove extra fields
 * as the user changes values. `screenData.fields` is kept in step with the views added or removed
 * here.
 */
public class BaseViewController implements
        TouchEvent.TouchEventHandler,
        IFieldControllerActions,
        IVCDataProvider {

    /* ----------------------------------
     *             Data
     * ---------------------------------- */
    public MainActivity mainAct;
    public ActivityBase activity;
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    public DrawableLinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer;
    public NavigationController navigationController;
    public URLRequest urlRequest = new URLRequest();
    public URLResponse urlResponse;
    public Screen screenData;
    public HashMap<String, Object> selectedData = new HashMap<>();

    private IUIFactory uiFactory;

    /* ----------------------------------
     *           Main Actions
     * ---------------------------------- */
    /**
     * Handle form item selection from checkbox group
     */
    public void conditionalCheckboxItemSelected(Conditional conditional, FormCheckboxContainer checkContainer, boolean status) {

        if (navigationController.isActionDisallowed()) {
            return; // Action is blocked
        }

        if (conditional == null) {
            return; // No conditional provided
        }

        // Only an "equal" rule can insert fields from a checkbox. Every other rule type removes
        // them.
        if (conditional.type.equals("equal")) {
            if (status) {
                insertDropdownFields(conditional.fields, checkContainer, true);
            } else {
                removeDropdownFields(conditional.fields);
            }
        } else {
            removeDropdownFields(conditional.fields);
        }
    }

    /**
     * Handle form item selection from a switch cell
     */
    public void conditionalSwitchItemSelected(FormCellWithSwitch sender) {

        if (navigationController.isActionDisallowed()) {
            return; // Action is blocked
        }

        if (sender == null) {
            return; // No switch cell provided
        }

        for (Conditional conditional : screenData.conditionals) {

            if (!conditional.fieldName.equals(sender.getField().name)) {
                continue; // Field name does not match
            }

            else if (sender.getField() == null || sender.getField().options.size() == 0) {
                continue; // Field params/options missing or empty
            }

            // Only "equal" rules react to the switch. Turning it on inserts the fields below the
            // switch cell, turning it off removes them, and any other rule type removes them.
            if (conditional.type.equals("equal")) {
                if ((boolean) sender.isChecked()) {
                    insertDropdownFields(conditional.fields, sender, true);
                } else {
                    removeDropdownFields(conditional.fields);
                }
            } else {
                removeDropdownFields(conditional.fields);
            }
        }
    }

    /**
     * Handle form item selection.
     */
    public void conditionalItemSelected(String fieldName, String value) {
        if (navigationController.isActionDisallowed()) {
            return; // Action is blocked
        }

        Logger.TDLogI(this, "conditionalItemSelected, fieldName: " + fieldName + ", value: " + value + ", conditionals count: " + screenData.conditionals.size());

        for (Conditional conditional : screenData.conditionals) {

            // The reference view is looked up before the field name is checked. If the rule names
            // an insertAfter field, the conditional fields follow that field; otherwise they
            // follow the text field or radio group the rule watches.
            View refView = null;

            if (!TextUtils.isEmpty(conditional.insertAfter)) {
                refView = (View)fields.get(conditional.insertAfter);
            } else {
                refView = formTextFieldForConditional(conditional);
            }

            // Check if selected field is conditional
            if (!conditional.fieldName.equals(fieldName)) {
                continue; // Field name does not match
            }

            else if (refView == null || ((FieldValueHandler) refView).getField() == null) {
                continue; // Field params/options missing
            }

            else if (value == null) {
                continue; // Value is empty
            }

            // Selection affects fields conditionals?
            if (conditional.type.equals("equal")) {

                if (conditional.value.equals(value)) {
                    Logger.TDLogI(this, "conditionalItemSelected, equal INSERT " + value);
                    insertDropdownFields(conditional.fields, refView, true);
                } else {
                    Logger.TDLogI(this, "conditionalItemSelected, equal REMOVE " + value);
                    removeDropdownFields(conditional.fields);
                }

            } else if (conditional.type.equals("notEqual")) {

                Logger.TDLogI(this, "conditionalItemSelected, notEqual " + value);

                if (!conditional.value.equals(value)) {

                    boolean shouldRemoveConditional = true;

                    // For values which separated in rule by '|' presence in permissible values will result in removal
                    if (conditional.value.contains("|")) {

                        // split drops trailing empty strings, so "a|b|".split gives only [a, b].
                        // The trailing '|' is checked here on its own, and it makes an empty value
                        // count as one of the listed values.
                        shouldRemoveConditional = !(conditional.value.endsWith("|") && value.equals(""));

                        if (shouldRemoveConditional) {
                            String[] notAllowedValues = conditional.value.split("\\|");
                            for (String notAllowedValue : notAllowedValues) {
                                if (value.equals(notAllowedValue)) {
                                    shouldRemoveConditional = false;
                                }
                            }
                        }
                    }

                    if (shouldRemoveConditional) {
                        insertDropdownFields(conditional.fields, refView, true);
                    } else {
                        removeDropdownFields(conditional.fields);
                    }

                } else {
                    removeDropdownFields(conditional.fields);
                }
            } else if (conditional.type.equals("runFieldAction")) {
                Logger.TDLogI(this, "conditionalItemSelected, runFieldAction " + value);
                // For this type, the rule's value holds the name of the field whose action is run,
                // not a value to compare.
                View fieldView = fields.get(conditional.value);
                if (fieldView instanceof FieldValueHandler) {
                    ((FieldValueHandler)fieldView).conditionalFieldAction();
                }
            } else if (conditional.type.equals("updateFieldValue")) {
                Logger.TDLogI(this, "conditionalItemSelected, updateFieldValue " + value);
                if (conditional.value.equals(value)) {
                    // Each listed field must already have a view registered under its name,
                    // because the lookup result is cast and used directly.
                    for (Field field : conditional.fields) {
                        ((FieldValueHandler) fields.get(field.name)).setFieldValue(field.text);
                    }
                }
            }
        }
    }

    /******************* Fields creation/removal *********************/

    /**
     * Remove fields that are inserted by a dropdown or switch
     */
    private void removeDropdownFields(List<Field> dropdownFields) {
        // The model is updated first, then each view is removed. Fields with no registered view
        // are dropped from the model only.
        screenData.fields.removeAll(dropdownFields);

        for (Field dropdownField : dropdownFields) {
            View fieldView = fields.remove(dropdownField.name);

            if (fieldView == null) {
                continue;
            }

            int fieldIndex = -1;

            fieldIndex = screenItemsContainer.indexOfChild(fieldView);
            Logger.TDLogI(this, "removing conditional field with name: " + dropdownField.name +
                    " and index: " + fieldIndex);

            // Removal cascades. Conditionals attached to a removed field also take out their own
            // inserted fields, to any depth.
            removeConditionalFieldsForFieldName(dropdownField.name);

            // If the view is not a direct child, the whole direct child that holds it is removed.
            // If several children match, the last one found is removed.
            if (fieldIndex == -1) {
                ViewGroup containerView = null;
                // Perhaps the view is inside of a sub-container?
                // Try to find the view in children sub-containers
                for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                    View dropdownConditional = screenItemsContainer.getChildAt(i);
                    if (dropdownConditional instanceof ViewGroup) {
                        if (((ViewGroup)dropdownConditional).indexOfChild(fieldView) != -1) {
                            containerView = (ViewGroup)dropdownConditional;
                        }
                    }
                }
                if (containerView != null) {
                    // removeViewInLayout skips the layout pass for each view. A single
                    // requestLayout follows once all fields are handled.
                    screenItemsContainer.removeViewInLayout(containerView);
                }
            } else {
                screenItemsContainer.removeViewInLayout(fieldView);
            }
        }

        screenItemsContainer.requestLayout();
    }

    private void removeConditionalFieldsForFieldName(String fieldName) {
        for (Conditional conditional : screenData.conditionals) {
            if (conditional.fieldName.equals(fieldName)) {
                removeDropdownFields(conditional.fields);
            }
        }
    }

    /**
     * Insert new field to screen view
     */
    public void insertField(Field field, Field refField) {

        // Names are unique keys, so a field already on screen is not inserted again.
        if (fields.containsKey(field.name)) {
            return; // Field already exist
        }

        if (refField.view == null) {
            return;
        }

        int fieldIndex = 0;

        if (((View)refField.view.getParent()).getTag(com.gardafen.members.sdk.R.id.container_key) != null) {
            fieldIndex = screenItemsContainer.indexOfChild((View)refField.view.getParent());
        } else {
            fieldIndex = screenItemsContainer.indexOfChild(refField.view);
        }

        // The new field goes right after the reference view, or after its tagged container.
        fieldIndex++;
        uiFactory.createFieldView(screenItemsContainer, fieldIndex, field);
    }

    /**
     * Remove field from screen view
     */
    public void removeField(String fieldName) {
        View fieldView = fields.get(fieldName);
        int fieldIndex = -1;

        Field field = null;
        if (fieldView instanceof FieldValueHandler) {
            field = ((FieldValueHandler) fieldView).getField();
        }
        fields.remove(fieldName);
        if (fieldView == null) {
            return;
        }

        fieldIndex = screenItemsContainer.indexOfChild(fieldView);
        if (fieldIndex != -1) {
            screenItemsContainer.removeView(fieldView);
            if(field != null && screenData.fields.contains(field)) {
                screenData.fields.remove(field);
            }
            return;
        }

        fieldIndex = footerItemsContainer.indexOfChild(fieldView);

        if (fieldIndex != -1) {
            footerItemsContainer.removeView(fieldView);
            if(field != null && screenData.footerFields.contains(field)) {
                screenData.footerFields.remove(field);
            }
        }
    }

    /**
     * Insert new fields to dropdown
     */
    private void insertDropdownFields(List<Field> fieldsToAdd, View refView, boolean delay) {
        int fieldIndex = 0;

        if (refView != null && refView.getParent() != null) {
            // A parent tagged with container_key means the reference sits inside a grouping view.
            // Position is then measured by that group, so new fields go after the whole group
            // rather than inside it.
            if (((View) refView.getParent()).getTag(com.gardafen.members.sdk.R.id.container_key) != null) {
                fieldIndex = screenItemsContainer.indexOfChild((View) refView.getParent());
            } else {
                fieldIndex = screenItemsContainer.indexOfChild(refView);
            }
        }

        // If the reference view is not a direct child of the screen container, fall back to the
        // last child. The new wrapper is then placed at the end.
        if (fieldIndex == -1) {
            fieldIndex = screenItemsContainer.getChildCount() - 1;
        }

        // Do not insert conditional if at least one field name exists
        for (Field field : fieldsToAdd) {
            Field someField = Field.getFieldByName(screenData.fields, field.name);
            if (someField != null) {
                return;
            }
        }

        ViewGroup parentView;

        if (!delay) {
            parentView = screenItemsContainer;
            setLastFieldActionGo();
            onDropDownFieldsInserted(fieldsToAdd);
        } else {
            DropdownOptionsLayout layout = new DropdownOptionsLayout(mainAct);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The wrapper goes just after the reference view. It also goes after any dropdown
            // wrappers already sitting there, so a newer conditional block never lands ahead of an
            // earlier one.
            int pos = getConditionalFinalPosition(fieldIndex + 1);
            screenItemsContainer.addView(layout, pos);
            parentView = layout;

            layout.setOnLayoutActionsListener(new DropdownOptionsLayout.LayoutActionsListener() {
                @Override
                public void onMeasured() {
                }

                @Override
                public void onExpanded() {
                    // Order fields as written in JSON
                    int localFieldIndex = screenItemsContainer.indexOfChild(parentView);
                    int childCount = parentView.getChildCount();
                    for (int i = 0; i < childCount; ++i) {
                        // Always take child 0. Each removeView shifts the remaining children down,
                        // so this moves every child out in its original order. Each one lands at
                        // the slot the wrapper held, plus one per child already moved.
                        View childView = parentView.getChildAt(0);
                        parentView.removeView(childView);
                        screenItemsContainer.addView(childView, localFieldIndex);

                        // For next child item
                        localFieldIndex++;
                    }
                    // The wrapper is empty by now, so its children take its place directly in the
                    // main container.
                    screenItemsContainer.removeView(parentView);

                    // Append fields to target list
                    setLastFieldActionGo();
                    onDropDownFieldsInserted(fieldsToAdd);
                }
            });;
        }

        int insertFieldPos = 0;
        // Views created inside a new wrapper start at slot 0 of that wrapper. Otherwise they go
        // directly after the reference in the screen container.
        if (delay || refView == null) {
            insertFieldPos = 0;
        } else {
            insertFieldPos = fieldIndex + 1;
        }

        // Create views
        for (int i = 0; i < fieldsToAdd.size(); i++) {
            Field newField = fieldsToAdd.get(i);

            String name = newField.name;
            String type = newField.type;
            ArrayList<String> params = newField.params;

            Logger.TDLogI(this, " inserting conditional field: " + name + ", type: " + type + ", params: " + params);

            // A single inserted field is marked as a single dropdown conditional
            if (fieldsToAdd.size() == 1) {
                if (!params.contains("TDFieldOptionSingleConditional")) {
                    params.add("TDFieldOptionSingleConditional");
                }
                if (!params.contains("TDFieldOptionDropdownConditional")) {
                    params.add("TDFieldOptionDropdownConditional");
                }
            }

            // Opening via switch
            if (type.equals("formTextField") && refView instanceof FormCellWithSwitch) {
                // These tags are added to the field's own params list, so they stay on the Field
                // object after insertion.
                params.add("TDFieldOptionDropdownConditional");

                // If this first index on list, hide with switch
                if (i == 0) {
                    params.add("TDFieldOptionDropdownFirst");
                }


                // We must remove some margins
                Padding tempPadding = newField.padding;
                tempPadding.top = 0f;
                tempPadding.bottom = 0f;
                newField.topMargin = 0;
            }

            // Opening via switch
            if (type.equals("cellWithSwitch") && refView instanceof FormCellWithSwitch) {
                params.add("TDFieldOptionDropdownConditionalSwitch");

                // If this first index on list, hide with switch
                if (i == 0) {
                    params.add("TDFieldOptionDropdownFirst");
                }

                // We must remove some margins
                Padding tempPadding = newField.padding;
                tempPadding.top = 0f;
                tempPadding.bottom = 0f;
                newField.topMargin = 0;
            }

            boolean wasFieldCreated = uiFactory.createFieldView(parentView, insertFieldPos, newField);

            // Advance only when a view was really made. Otherwise the next field would leave a gap
            // in the child order.
            if (wasFieldCreated) {
                insertFieldPos++;
            }
        }

        // Add new fields to memory
        int dropdownIndex = 0;
        // Find the reference field's position in the model, so the new fields follow it there too.
        // If the reference is not found the index stays 0, and the new fields go in at position 1.
        for (int i = 0; i < screenData.fields.size(); i++) {
            Field field = screenData.fields.get(i);
            if (field.view != null && field.view.equals(refView)) {
                dropdownIndex = i;
                break;
            }
        }

        screenData.fields.addAll(dropdownIndex + 1, fieldsToAdd);

        // Called again so conditionals attached to the newly added fields take effect.
        observeFieldsWithConditionals(screenData);
    }

    /**
     * Only text fields and radio groups can serve as the reference for a rule without insertAfter.
     * Any other view yields null, which skips the rule.
     */
    private View formTextFieldForConditional(Conditional conditional) {
        View fieldView = fields.get(conditional.fieldName);
        if (fieldView instanceof FormTextFieldContainer || fieldView instanceof FormRadioButtons) {
            return fieldView;
        } else {
            return null;
        }
    }

    /**
     * Returns the first index at or after `index` that does not hold a dropdown wrapper.
     */
    private int getConditionalFinalPosition(int index) {
        // Skip past dropdown layouts already placed at this position
        View aChild = screenItemsContainer.getChildAt(index);
        if (aChild instanceof DropdownOptionsLayout) {
            return getConditionalFinalPosition(index + 1);
        }
        return index;
    }

    /* ----------------------------------
     *           Helper Methods
     * ---------------------------------- */

    public boolean isHome() {
        return screenData.params.contains("TDScreenOptionIsHome");
    }

    public boolean isBarHidden() {
        // This controller type always hides the bar. Otherwise the screen option decides, and no
        // screen data means the bar is shown.
        if (this instanceof MyGardafenViewController || (screenData != null && screenData.params.contains("TDScreenOptionNoBar"))) {
            return true;
        } else {
            return false;
        }
    }

    /****** Private Helpers *******/

    private void handleTrackedAction(Field field, Action action) {
        if (field != null
                && field.params.contains("TDFieldOptionTrackAction")
                && ApiInstance.activityHelper != null) {

            // Missing or empty names are sent as "N/A", so the event always has three values.
            String screenName = (action.screen == null || action.screen.name.isEmpty()) ?
                    "N/A" : action.screen.name;

            String fieldName = (action.field == null || action.field.name.isEmpty()) ?
                    "N/A" : action.field.name;

            String fieldTitle = (action.field == null || action.field.title.isEmpty()) ?
                    "N/A" : action.field.title;

            ApiInstance.activityHelper.trackEvent(fieldName, screenName, fieldTitle);
        }

        trackActionEvents(action);
        handleTrackingDimension(action);
    }

    private void handleTrackingDimension(@NonNull Action action) {
        JSONObject jsonResp = action.data;

        if (jsonResp == null) {
            return;
        }

        JSONObject trackingDimension = jsonResp.optJSONObject("tracking_dimension");
        if (trackingDimension == null) {
            return;
        }

        Logger.TDLogI(this, "action tracking dimension data: " + trackingDimension);

        // optInt gives 0 when "id" is absent or not a number, so 0 means no dimension to set.
        int id = trackingDimension.optInt("id");
        if (id == 0) {
            return;
        }

        // optString gives "" when "value" is absent, which triggers the lookup in the request
        // parameters.
        String value = trackingDimension.optString("value");

        // If no value returned in response, attempt to find param in URLRequest
        if (value.isEmpty()) {
            // Refresh url request
            urlRequest = buildURLRequest();
            String param = trackingDimension.optString("url_param");
            Object paramVal = urlRequest.params.get(param);

            // With no value in the response and no matching request parameter, nothing is set.
            if (paramVal != null) {
                value = paramVal.toString();
            } else {
                // No param found, return
                return;
            }
        }

        ApiInstance.setTrackingDimension(id, value);
    }

    // Track the action under its own tracking key
    private void trackActionEvents(Action action) {
        if (action.shouldTrackAction()) {
            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackEvent(action.trackingKey, "N/A", "N/A", true);
            }
        }
    }

    @Override
    public void handleAction(Action action, Field target) {
        handleAction(action, target, false);
    }

    public void handleNotificationAction(Action action, HashMap<String, Object> payload) {
        Logger.TDLogI(this, "handleNotificationAction " + action.type + " | " + action.value);
        if (action.type.equals("url")) {
            try {
                String urlStr = payload.get("urlString").toString();
            } catch (NullPointerException exception) {

            }
            String message = "";

            if (payload.containsKey("message")) {
                Spanned result = Html.fromHtml(payload.get("message").toString());
                message = result.toString();
            }

            // If there is no message, or it is empty after stripping HTML, a localized default
            // loading text is used.
            if (message.isEmpty()) {
                message = ApiInstance.activityHelper.getLocalizedString("We are loading your request.");
            }

            // The payload must hold "value", because toString is called on it directly.
            String url = payload.get("value").toString();
            // A forgot-password token link logs out a signed-in user before the loading view is
            // shown.
            if (url.contains("screens/authentication/forgot_password_token")) {
                ApiInstance.data.currentUser();
                if (ApiInstance.currentUser != null) {
                    mainAct.logOutUser(false);
                }
            } else if (url.contains("screens/one_click_video")){
                // Do nothing
            }
            // Every "url" notification ends with the loading view, whichever branch ran above.
            mainAct.showHUDView(this, null, message, payload, action, null);
        }
    }

    @NotNull
    @Override
    public Screen getScreen() {
        return screenData;
    }

    @NotNull
    @Override
    public LinkedHashMap<String, View> getFields() {
        return fields;
    }

    @Nullable
    @Override
    public URLRequest getUrlRequest() {
        return urlRequest;
    }

    @Override
    public void setUrlRequest(@Nullable URLRequest urlRequest) {
        this.urlRequest = urlRequest;
    }

    @Nullable
    @Override
    public URLResponse getUrlResponse() {
        return urlResponse;
    }

    @Override
    public void setUrlResponse(@Nullable URLResponse urlResponse) {
        this.urlResponse = urlResponse;
    }

    @NotNull
    @Override
    public HashMap<String, Object> getSelectedData() {
        return selectedData;
    }

    @NotNull
    @Override
    public MainActivity getMainAct() {
        return mainAct;
    }

    @NotNull
    @Override
    public ActivityBase getActivity() {
        return activity;
    }

    @NotNull
    @Override
    public NavigationController getNavigationController() {
        return navigationController;
    }

    /**
     * Delegates to the UI factory. The result tells whether a view was created, as used when
     * advancing insert positions.
     */
    public boolean createViewForField(ViewGroup parent, Integer position, Field field) {
        return uiFactory.createFieldView(parent, position, field);
    }
}
