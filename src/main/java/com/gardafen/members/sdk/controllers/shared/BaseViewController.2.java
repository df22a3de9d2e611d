package com.gardafen.members.sdk.controllers.shared;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.field.FieldActionEvent;
import com.gardafen.members.sdk.ui.Container;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.utils.BottomElevationCalculator;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.FieldRulesManager;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.utils.vchelper.UrlRequestBuilder;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CheckBoxFieldButton;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FloatingActionButton;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormRadioButtons;
import com.gardafen.members.sdk.views.FormSlider;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen controller that builds form fields from screen data and reacts to their changes. Which
 * fields are shown depends on two mechanisms: per-field rules checked by the FieldRulesManager,
 * and screen-level conditionals that insert, remove or update fields.
 */
public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider {

    public ActivityBase activity;

    private IUIFactory uiFactory;

    public View rootView;
    public DrawableLinearLayout screenItemsContainer;

    /**
     * Keyed by field name. Being a LinkedHashMap, iteration follows insertion order, which is the
     * order fields were added.
     */
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    private ArrayList<Field> navBarOverlayFields = new ArrayList<>();

    public Screen screenData;
    public int backgroundColor;
    public int barColor;

    public SwipeRefreshActions swipeRefresh;

    @Nullable
    private ConnectedViewCallback connectedViewCallback;

    @Nullable
    public FloatingActionButton fab;

    private FieldRulesManager fieldRulesManager;

    public MainActivity mainAct;

    public ScreenBackgroundImageView backgroundImage;

    public NavigationController navigationController;

    @NonNull
    private final UrlRequestBuilder urlRequestBuilder = new UrlRequestBuilder(this);

    /**
     * Set up the FloatingActionButton (FAB)
     */
    private void setUpFAB() {
        // Only one FAB is ever built per controller; later calls keep the existing button and its
        // elevation callback.
        if (fab != null) {
            return;
        }

        Field floatingActionButtonField = new Field();
        floatingActionButtonField.type = "FAB";

        Object data = Misc.screenDataObject(screenData, "fab_field");
        floatingActionButtonField.data.put("FAB_FIELD", data);

        // The factory builds the view and stores it in floatingActionButtonField.view, which is
        // read back on the next line.
        uiFactory.createFieldView((ViewGroup) rootView, null, floatingActionButtonField);

        fab = (FloatingActionButton) floatingActionButtonField.view;

        // The callback is built around the FAB just created, so it is replaced only when a new FAB
        // is made.
        connectedViewCallback = new BottomElevationCalculator(fab);
    }

    /**
     * Set up listeners for fields presence for the given list of fields
     * @param pertinentFields The fields to set the listeners on
     */
    private void setUpListenersForFieldsPresence(List<Field> pertinentFields) {
        for (Field pertinentField : pertinentFields) {
            if (pertinentField.params.contains("TDFieldOptionIgnore")) {
                // Don't set a listener on the field if the TDFieldOptionIgnore param is present
                continue;
            }

            // The lists passed to handleFieldsPresence cover all fields known to the rules
            // manager, not only pertinentFields. A change on one field can therefore show or hide
            // any ruled field.
            List<Field> allFields = fieldRulesManager.getAllFields();

            String type = pertinentField.type;
            View view = pertinentField.view;
            // Set a listener on a field to react to the notification that the value of a field being changed.
            if (type.equals("formTextField") && view instanceof FormTextFieldContainer) {
                FormTextFieldContainer container = (FormTextFieldContainer) view;

                // Each listener re-evaluates presence for every field, not just the one that
                // changed.
                container.setDropDownSelectedListener(detail -> handleFieldsPresence(allFields));
            }

            // Set a listener on a slider to react to the notification that the progress of the slider as being changed.
            if (type.equals(FormSlider.TYPE) && view instanceof FormSlider) {
                FormSlider formSlider = (FormSlider) view;

                formSlider.setOnSeekBarProgressChangeListener((seekBar, progress) -> handleFieldsPresence(allFields));
            }
        }
    }

    /**
     * For every field that has rules, inserts the field after its preceding field when its rules
     * are met, and removes it otherwise.
     * @param pertinentFields The fields to handle presence logic for
     */
    private void handleFieldsPresence(List<Field> pertinentFields) {
        for (Field pertinentField : pertinentFields) {
            if (!pertinentField.rules.isEmpty()) {
                // The anchor is the field just before this one in the list. For the first field
                // (index 0) the anchor is the field itself. Example: a ruled field at index 3 is
                // inserted after the view at index 2.
                int index = pertinentFields.indexOf(pertinentField);
                // An index of -1 (field missing from the list) also falls back to 0.
                index = (index > 0) ? (index - 1) : 0;

                ArrayList<Field> fieldToInsert = new ArrayList<Field>() {
                    {
                        add(pertinentField);
                    }
                };

                boolean shouldInsertField = fieldRulesManager.checkRules(pertinentField.name);

                if (shouldInsertField) {
                    // The field is inserted after the anchor's view, so the anchor must already
                    // have a view when its rules pass.
                    insertDropdownFields(fieldToInsert, pertinentFields.get(index).view, false);

                    // We'll set a listener for fields' presence in order to know when a field is being changed
                    setUpListenersForFieldsPresence(fieldToInsert);
                } else {
                    removeDropdownFields(fieldToInsert);
                }
            }
        }
    }

    private void setNavBarOverlay() {
        Object fieldsObj = Misc.screenDataObject(screenData,"nav_bar_overlay_fields");
        if (fieldsObj instanceof JSONArray) {
            JSONArray fieldsArray = (JSONArray) fieldsObj;
            if (fieldsArray.length() > 0) {
                // Overlay fields are replaced only when the array is non-empty. An empty or
                // missing array keeps the previous overlay fields.
                navBarOverlayFields.clear();

                ScreenParser.parseFields(navBarOverlayFields, fieldsArray, false, null, null);

                Logger.TDLogI(this, screenData.name + " contains " + navBarOverlayFields.size() + " nav bar overlay fields");
                navigationController.setNavBarOverlayFields(navBarOverlayFields, this);
            }
        }

        Object actionObj = Misc.screenDataObject(screenData,"nav_bar_overlay_action");
        if (actionObj instanceof JSONObject) {
            navigationController.setNavBarGlobalAction(ScreenParser.parseAction((JSONObject) actionObj));
        }

        Object iconObj = Misc.screenDataObject(screenData,"nav_bar_overlay_icon");
        if (iconObj instanceof String) {
            int iconId = Misc.getImageResourceId(activity, (String)iconObj);
            // A return of 0 means no matching drawable was found, so the current nav bar icon is
            // kept.
            if (iconId != 0) {
                navigationController.setNavBarIconResource(iconId);
            }
        }

        Object iconColorObj = Misc.screenDataObject(screenData,"nav_bar_overlay_icon_color");
        if (iconColorObj instanceof String) {
            int iconColor = ColorUtils.colorForColorString(mainAct, (String)iconColorObj);
            navigationController.setNavBarIconColor(iconColor);
        }
    }

    protected void swipeRefreshActivated() {
        // The timer is stopped before the refresh runs and restarted afterwards only for a user
        // pull, so at most one timer cycle is pending.
        stopRefreshTimer();
        refreshWasPulled(true);
    }

    public void setScreenItemsContainerBottomPadding() {
        // Only top-level screens get this padding; screens with a parent return without changing
        // padding.
        if (screenData.parentScreen != null) {
            return;
        }

        // The bottom padding is the fixed dimension plus the container's field top margin.
        screenItemsContainer.setPadding(0, 0, 0, mainAct.pixDimen(R.dimen.gardafen_screen_items_container_bottom_padding) + FormFields.getFieldTopMargin(screenItemsContainer));
    }

    /**
     * The event that is triggered when a swipe refresh action is activated. The method will
     * either execute the refresh_action on the screen or stop the refreshing indicator.
     * @param userInteracted If the refresh was pulled by user
     */
    public void refreshWasPulled(boolean userInteracted) {
        Object actionObj = Misc.screenDataObject(screenData,"refresh_action");
        Action action = (actionObj instanceof JSONObject) ? ScreenParser.parseAction((JSONObject)actionObj) : null;

        Logger.TDLogI(this, "refreshWasPulled called, by user?: " + userInteracted + " action: " + action);

        // When an action exists, the spinner is not stopped here; it stays on until the action's
        // handling stops it.
        if (action != null) {
            handleAction(action, null);
        } else if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()){
            swipeRefresh.setRefreshing(false);
        }

        if (userInteracted) {
            activateRefreshTimer();
        }
    }

    private void cardSetupScreenWithData() {
        // A card is treated as having a call-to-action only when the container's last child is a
        // CallToActionButton. An empty container counts as no CTA.
        boolean hasCta = screenItemsContainer.getChildCount() != 0 &&
                screenItemsContainer.getChildAt(screenItemsContainer.getChildCount() - 1) instanceof CallToActionButton;

        // Set up cards view
        screenItemsContainer.setPadding(0, 0, 0, (hasCta)
                ? mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding)
                : mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding_no_button));

        // Check for a screen Action
        if (screenData.action != null && !screenData.action.type.isEmpty() && !screenData.action.value.isEmpty()) {
            // Make screen tap able
            final View outerContainer = (View)screenItemsContainer.getParent();
            // The tap overlay needs the real rootView height, so it waits for the first layout
            // with a non-zero height.
            outerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Layouts with zero height are skipped, and the listener stays registered
                    // until a measured layout arrives.
                    if (v.getHeight() == 0) {
                        return;
                    }
                    // Posted so that views are added after the current layout pass finishes, not
                    // during it.
                    outerContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            // Show the background image
                            backgroundImage.setVisibility(View.VISIBLE);

                            final FrameLayout rootView = (FrameLayout) BaseViewController.this.rootView;
                            final RelativeLayout relativeLayout = new RelativeLayout(activity);
                            relativeLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    screenActionRequested();
                                }
                            });

                            /* Set the automation identity on the screenActionRequested tap tray if applicable. */
                            if(ApiInstance.isAutomatedTesting && screenData.name != null && screenData.name.contains("MyGardafen.EHRUpdate")) {
                                if(screenData.action.data != null) {
                                    relativeLayout.setContentDescription("_update_mhd|" + screenData.action.data.optString("member_name","").toUpperCase());
                                }
                            }
                            
                            // The height is taken from rootView when the runnable runs, so the
                            // overlay covers the measured height at that time.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight());
                            relativeLayout.setLayoutParams(lp);
                            rootView.addView(relativeLayout);

                            // Add corner arrow
                            ImageView cornerArrow = new ImageView(activity);
                            RelativeLayout.LayoutParams cornerArrowLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cornerArrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            cornerArrowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            cornerArrow.setLayoutParams(cornerArrowLp);
                            cornerArrow.setImageResource(R.drawable.corner_arrow_purple);
                            cornerArrow.setColorFilter(ColorUtils.colorForColorString(activity, screenData.barColor));
                            relativeLayout.addView(cornerArrow);

                            // Add carrot_fwd image
                            ImageView forwardCarrot = new ImageView(activity);
                            RelativeLayout.LayoutParams forwardCarrotLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            forwardCarrotLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            forwardCarrotLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            // Offsets are given in dp and converted with the screen density.
                            // Example: at density 2.0 this gives 25 px right and 32 px bottom.
                            forwardCarrotLp.rightMargin = Math.round(12.5f * ApiInstance.density);
                            forwardCarrotLp.bottomMargin = Math.round(16f * ApiInstance.density);
                            forwardCarrot.setLayoutParams(forwardCarrotLp);
                            forwardCarrot.setImageResource(R.drawable.icn_carrot_fwd_12);
                            forwardCarrot.setColorFilter(ColorUtils.colorForColorString(activity, screenData.backgroundColor));
                            relativeLayout.addView(forwardCarrot);
                        }
                    });

                    // The listener removes itself after the first non-zero-height layout, so the
                    // overlay and arrows are added only once.
                    outerContainer.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    private void insertConditionalFields(Screen screen) {
        // Check for fields with conditionals
        for (Conditional condition : screen.conditionals) {
            // Only fields present on the screen are checked
            if (fields.containsKey(condition.fieldName)) {
                View fieldView = fields.get(condition.fieldName);

                // Handle all cases
                if (fieldView instanceof FieldValueHandler) {
                    Object fieldValue = ((FieldValueHandler)fieldView).getFieldValue();

                    if (fieldValue instanceof HashMap) {
                        HashMap mapValue = (HashMap)fieldValue;

                        // For map values, each string-to-string entry is checked on its own. This
                        // can insert the same conditional fields once per matching entry.
                        for (Object key : mapValue.keySet()) {
                            if ((key instanceof String && mapValue.get(key) instanceof String)) {
                                checkConditionalType(condition, (String)mapValue.get(key));
                            }
                        }
                    } else if (fieldValue instanceof String) {
                        checkConditionalType(condition, (String)fieldValue);
                    }
                }
            }
        }
    }

    private void checkConditionalType(Conditional conditional, String fieldValue) {
        // Based on the type, insert or delete fields
        switch(conditional.type) {
            case "equal": {
                boolean shouldInsertField = (fieldValue.equals(conditional.value));

                if (shouldInsertField) {
                    insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                }
                break;
            }

            case "notEqual": {

                // Without a "|", "notEqual" is a plain inequality test. With a "|", the value is a
                // list of excluded options, and a trailing "|" also excludes the empty string.
                // Example: "a|b|" blocks "a", "b" and "".
                boolean shouldInsertField = (!conditional.value.contains("|"))
                        ? !fieldValue.equals(conditional.value)
                        : !(conditional.value.endsWith("|") && fieldValue.equals(""));

                if (shouldInsertField && conditional.value.contains("|")) {
                    // split drops trailing empty strings, which is why the empty option is handled
                    // separately above.
                    for (String option : conditional.value.split("\\|")) {
                        if (fieldValue.equals(option)) {
                            shouldInsertField = false;
                            break;
                        }
                    }
                }

                if (shouldInsertField) {
                    insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                }

                break;
            }

            case "updateFieldValue": {
                if (conditional.value.equals(fieldValue)) {
                    for (Field field : conditional.fields) {
                        // Every field named in an updateFieldValue conditional is cast to
                        // FieldValueHandler, so each must exist in the map as such a view.
                        FieldValueHandler fieldView = (FieldValueHandler) fields.get(field.name);

                        fieldView.setFieldValue(field.text);
                    }
                }
                break;
            }
        }
    }

    protected void observeFieldsWithConditionals(Screen screen) {
        // Check for fields with conditionals
        for (Conditional condition : screen.conditionals) {
            View fieldView = fields.get(condition.fieldName);

            // In the case of a container, observe its first child
            if (fieldView instanceof Container) {
                Container container = ((Container)fieldView);
                if (container.getChildCount() > 0) {
                    fieldView = container.getChildAt(0);
                }
            }

            if (fieldView == null) {
                continue;
            }

            // Handle all cases
            if (fieldView instanceof FormTextFieldContainer) {
                FormTextFieldContainer container = (FormTextFieldContainer)fieldView;
                container.setItemChangedListener(() -> conditionalItemSelected(container.getField().name, container.getFieldValue()));
            } else if (fieldView instanceof FormCellWithSwitch) {
                FormCellWithSwitch fcws = (FormCellWithSwitch)fieldView;
                fcws.setOnCheckedChangeListener((buttonView, isChecked) -> conditionalSwitchItemSelected(fcws));
            } else if (fieldView instanceof FormRadioButtons) {
                FormRadioButtons buttons = (FormRadioButtons)fieldView;
                buttons.setSelectionChangeListener(() -> conditionalItemSelected(buttons.getField().name, buttons.getFieldValue()));
            } else if (fieldView instanceof FormCheckboxContainer) {
                FormCheckboxContainer container = (FormCheckboxContainer)fieldView;
                // For checkboxes, the option is looked up by the conditional's field name inside
                // the container.
                CheckBoxFieldButton cbox = container.optionFields.get(condition.fieldName);
                if (cbox != null) {
                    cbox.setCheckedChangeListener((buttonView, isChecked) -> conditionalCheckboxItemSelected(condition, container, isChecked));
                }
            }
        }
    }

    public void setLastFieldActionGo() {
        FormTextFieldContainer lastFormTextField = null;
        // Walks the top-level children and one level into tagged containers. The last editable
        // text field found in view order gets the enter-key handling.
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view.getTag(R.id.container_key) != null) {
                ViewGroup container = (ViewGroup)view;
                for (int j = 0; j < container.getChildCount(); j++) {
                    View v = container.getChildAt(j);
                    if (v instanceof FormTextFieldContainer) {
                        FormTextFieldContainer ftf = (FormTextFieldContainer)v;
                        if (ftf.isEditable() && ftf.getEditText() != null) {
                            lastFormTextField = ftf;
                        }
                    }
                }
            } else {
                if (view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer ftf = (FormTextFieldContainer)view;
                    if (ftf.isEditable() && ftf.getEditText() != null) {
                        lastFormTextField = ftf;
                    }
                }
            }
        }

        if (lastFormTextField != null && lastFormTextField.getEditText() != null) {
            if (screenData.action == null) {
                // With no screen action, the IME shows no action button and enter is passed
                // through unconsumed.
                lastFormTextField.getEditText().setImeOptions(EditorInfo.IME_ACTION_NONE);
            } else {
                lastFormTextField.getEditText().setImeOptions(EditorInfo.IME_ACTION_GO);
            }
            final FormTextFieldContainer finalLastFormTextField = lastFormTextField;
            lastFormTextField.getEditText().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of ENTER is handled, so one press triggers the action once.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        if (screenData.action != null) {
                            // Subclasses can return true from handleInput to take over and stop
                            // the screen action from running.
                            if (!handleInput(finalLastFormTextField)) {
                                handleAction(screenData.action, null);  // Handle input should override
                            }
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    public boolean handleInput(FormTextFieldContainer textField) {
        Misc.hideSoftKeyboard(mainAct);
        // The base version only hides the keyboard and lets the default action run.
        return false; // Default to false..can be overridden
    }

    public View getRootView() {
        return rootView;
    }

    public URLRequest buildURLRequest() {
        return urlRequestBuilder.buildURLRequest();
    }

    public void addParamsToUrlRequest(URLRequest urlRequest) {
        urlRequestBuilder.addParamsToUrlRequest(urlRequest);
    }

    public void dropDownItemSelected(FormTextFieldContainer tf, String option, int optionIndex) {
        Field field = tf.getField();
        List<FieldOption> options = field.options;

        // Out-of-range indices, including -1 for no selection, are ignored. Otherwise the
        // item-select event is sent first and the option's own action runs after it.
        if (optionIndex >= 0 && optionIndex < options.size()) {
            FieldActionEvent actionEvent = new FieldActionEvent("onItemSelect", options.get(optionIndex).name);

            handleActionEvent(actionEvent, FieldActionEventUtil.getActionEventStates(field));

            Action optionAction = options.get(optionIndex).action;

            if (optionAction != null) {
                handleAction(optionAction, field);
            }
        }
    }

    public String locationAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("Let us know where you are");
    }

    public String locationAlertMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Sharing your location can expedite your visit requests, help you find nearby pharmacies and enable helpful alerts.");
    }
}
