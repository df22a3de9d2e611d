/*
 * Autocomplete text input for a form field whose choices come from the view controller's screen
 * data: each option's "text" is what the user sees and types, and its "value" is what the form
 * reads back through getFieldValue. The constructor loads the options through
 * processAutocompleteData into optionValuesMap and a filtering adapter. It then reaches the
 * framework's private drop-down PopupWindow by reflection. showDropDown and dismissDropDown share
 * focus state with the adapter and the accessibility code: they point next-focus at the first list
 * row, show or hide a hidden helper view that screen readers can step to, and restore the
 * next-focus id recorded in filterField. Validation and error text use the same option map.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.activeandroid.util.ReflectionUtils;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IFieldValidationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View used to represent a 'formAutoCompleteEditText'
 */
public final class FormAutoCompleteEditTextView extends AutoCompleteTextView implements FieldValueHandler, IFieldValidationHandler {

    // Parent identifier
    FormTextFieldContainer parentView;
    // Filter for Autocomplete Field
    Filter filter;
    // <Description, Value> pairs
    @NonNull
    HashMap<String, String> optionValuesMap = new HashMap<>();
    // Focus Id of the next element before Autocomplete is on screen.
    int oldFocusId = -1;
    /**
     * Drop-down window taken from the base class by reflection; it may be null, so each use is
     * guarded. The accessibility helper view makes it focusable, and dismissing it makes it
     * non-focusable again.
     */
    @Nullable
    private final PopupWindow popupWindow;
    /**
     * Distinct option texts from the last processAutocompleteData call; null until options are
     * loaded.
     */
    @Nullable
    private List<String> dropDownItems;
    private final DefaultFieldValidationHandler defaultFieldValidationHandler;
    public ActivationListener activationListener;
    public DeactivationListener deactivationListener;
    BaseViewController vc;
    Field field;
    ActivityBase activity;
    /**
     * Hidden one-pixel view in the parent that lets screen readers step from this field into the
     * open drop-down; it is visible only while the list is shown.
     */
    @Nullable
    private View mockAccessibilityView;
    /**
     * Row view the adapter last built for position 0; it becomes the next-focus target and
     * receives forwarded accessibility actions while the list is open.
     */
    @Nullable
    private View firstPopupView;
    /**
     * Makes the "Dropdown Open" announcement happen once per opening, because showDropDown can run
     * repeatedly while the list stays up; dismissDropDown clears it.
     */
    private boolean isPopupOpenAnnounced;

    public FormAutoCompleteEditTextView(final ActivityBase activityBase, final BaseViewController viewController,
                                        final Field field, final FormTextFieldContainer parentViewRef) {
        super(activityBase);

        this.activity = activityBase;
        this.vc = viewController;
        this.field = field;
        this.parentView = parentViewRef;

        // Registers this view as the field's view; reselectField later reaches it through
        // field.view.
        field.view = this;

        defaultFieldValidationHandler = new DefaultFieldValidationHandler(field);

        // A locked field offers no keyboard action key, and onTouchEvent also ignores its touches.
        if (field.params.contains("TDFieldOptionLocked")) {
            this.setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            this.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        if (field.screen != null) {
            ColorUtils.setCursorColor(this, field.screen.barColor);
        } else {
            ColorUtils.setCursorColor(this, null);
        }

        // Exclude this field from autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        this.setTextColor(0xFF181919);
        TDFont.setFont(this, TDFonts.fieldBodyFont());

        // A "threshold" action sets how many typed characters are needed before suggestions
        // appear: value "2" gives 2, a non-numeric value such as "x" falls back to 3, and a
        // missing action also gives 3.
        if (this.field.action != null && this.field.action.type.equals("threshold") && !this.field.action.value.isEmpty()) {

            try {
                final int minChars = Integer.parseInt(this.field.action.value);
                this.setThreshold(minChars);
            } catch (final NumberFormatException numberFormatException) {
                this.setThreshold(3);
            }

        } else {
            this.setThreshold(3);
        }

        JSONArray screenData;

        try {
            screenData = (JSONArray) viewController.screenData.data.get("screen_data");
            JSONObject screenDataElement = ((JSONObject) screenData.get(0));

            // Options load only when the first screen_data entry has a key named after the field.
            // Any failure here is logged and leaves the view without an adapter, so it acts as
            // free text and isValid returns true.
            if (screenDataElement.has(field.name)) {

                final ArrayList<String> monthDays = processAutocompleteData(field.params.contains("TDFieldOptionSortAlphabetically"));
                setAutocompleteFieldData(monthDays);
                final SortedArrayAdapter adapter = new SortedArrayAdapter(activity, R.layout.gardafen_spinner_dropdown_item, monthDays);
                this.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                filter = adapter.getFilter();
                // Runs the filter once on any text already present, so the adapter's shown list
                // starts in step with it.
                filter.filter(this.getText(), this);
            }

        } catch (final Exception e) {
            Logger.TDLogE(this, e.getMessage());
        }

        this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // With TalkBack on, this sends a focus event again half a second after a selection, so
            // the field's "Editing" announcement from sendAccessibilityEvent follows the choice.
            void reselectField() {
                if (ApiInstance.isTalkbackEnabled()) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }

            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                reselectField();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
                reselectField();
            }
        });

        // Reads the private popup field of AutoCompleteTextView and then the one inside
        // ListPopupWindow to reach the underlying PopupWindow.
        ListPopupWindow popupWindowList = (ListPopupWindow) ReflectionUtils.getPrivateField(AutoCompleteTextView.class,this,"mPopup");
        popupWindow = (PopupWindow) ReflectionUtils.getPrivateField(ListPopupWindow.class, popupWindowList, "mPopup");
        if (popupWindow != null) {
            // Dismissal makes the popup non-focusable again, so the next opening stays
            // non-focusable until the helper view is used; sendAccessibilityEventUnchecked depends
            // on this flag.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupWindow.setFocusable(false);
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Accessibility setup needs a parent, so it runs on attach rather than in the constructor.
        super.onAttachedToWindow();
        configureAccessibility();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Reports window focus as kept while the list is showing, so focus moving into a focusable
        // popup is not treated by the base class as ordinary focus loss.
        super.onWindowFocusChanged(hasWindowFocus || isPopupShowing());
    }

    private void configureAccessibility() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            // Reuses a helper view that the parent already holds under this id, so attaching again
            // does not add a second one.
            mockAccessibilityView = parent.findViewById(R.id.gardafen_mock_accessibility_view);
            if (mockAccessibilityView == null) {
                mockAccessibilityView = createAccessibilityView();
                parent.addView(mockAccessibilityView);
            }

            ViewCompat.setAccessibilityDelegate(mockAccessibilityView, new AccessibilityDelegateCompat() {
                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    // Any action on the helper view first makes the popup focusable so focus can
                    // enter the list. It then forwards the action to the first row when one
                    // exists.
                    if (popupWindow != null) {
                        popupWindow.setFocusable(true);
                        popupWindow.update();
                    }

                    if (firstPopupView != null) {
                        return firstPopupView.performAccessibilityAction(action, args);
                    }
                    return super.performAccessibilityAction(host, action, args);
                }

                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Places the helper view directly after this field in screen-reader traversal
                    // order.
                    info.setTraversalAfter(FormAutoCompleteEditTextView.this);
                }
            });
        }
    }

    private View createAccessibilityView() {
        View view = new View(getContext());
        // A 1x1 transparent view that starts GONE; showDropDown makes it visible so it can be
        // reached.
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        view.setId(R.id.gardafen_mock_accessibility_view);
        view.setFocusable(true);
        view.setVisibility(GONE);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        return view;
    }

    /**
     * This method calls FormAutoCompleteTextView's filter function against the
     * current input of the view.
     */
    public void filterField() {

        if (null != filter)
            filter.filter(this.getText(), this);

        // The original next-focus-forward id is captured only once, before showDropDown replaces
        // it with the first row's id, and dismissDropDown restores it. If it was never captured,
        // -1 (View.NO_ID) is restored, which clears the link.
        if (oldFocusId == -1) {
            this.oldFocusId = getNextFocusForwardId();
        }
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * Returns the option value mapped to the typed text, or the typed text itself
     * when no option matches.
     *
     * @return the mapped option value or the text typed by the user
     */
    @Override
    public Object getFieldValue() {
        // if there are some values in the map
        if (optionValuesMap.size() > 0 && optionValuesMap.containsKey(getText().toString())) {
            // The match is exact and case-sensitive: with a map entry "Gold" to "G1", typing
            // "Gold" returns "G1", while typing "gold" returns the text itself.
            return optionValuesMap.get(getText().toString());
        } else {
            // Returns the Editable rather than a String; callers use toString() when they need
            // plain text.
            return getText();
        }
    }

    @Override
    public int getBottomMargin() {
        return field.topMargin;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB
                && firstPopupView != null && isPopupShowing()) {

            // Tab while the list is open moves focus into the first row on key release; the event
            // is still dispatched at the end.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                firstPopupView.requestFocus();
            }

        } else if (this.vc != null && this.vc.onFieldKeyEvent(this.parentView, event)) {
            // if 'onFieldKeyEvent' is handled, stop propagation of key events.
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back deactivates the field, notifies any listener and marks the activity's keyboard
            // as closed.
            this.setActivated(false);

            if (this.deactivationListener != null) {
                this.deactivationListener.onDeactivate();
            }

            this.activity.keyboardOpen = false;
        }
        // Every path except the one the controller handles passes the event on through
        // dispatchKeyEvent.
        return super.dispatchKeyEvent(event);
    }

    public interface ActivationListener {
        public void onActivate();
    }

    public interface DeactivationListener {
        public void onDeactivate();
    }

    @Override
    public void sendAccessibilityEventUnchecked(final AccessibilityEvent event) {
        // When accessibility focus leaves the field while the popup is still non-focusable, the
        // list closes. Once the helper view has made the popup focusable, the list stays open.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            if (popupWindow != null && !popupWindow.isFocusable()) {
                dismissDropDown();
            }
        }

        super.sendAccessibilityEventUnchecked(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (field.params.contains("TDFieldOptionLocked")) {
            return false;
        }

        // The activation callback fires only for touches on an already focused field, not for the
        // touch that first gives it focus, because focus is checked before the base handling.
        if (this.activationListener != null && this.isFocused()) {
            this.activationListener.onActivate();
        }

        return super.onTouchEvent(event);
    }

    public void setOnActivatedListener(final ActivationListener activationListener) {
        this.activationListener = activationListener;
    }

    public void setOnDeactivatedListener(final DeactivationListener deactivationListener) {
        this.deactivationListener = deactivationListener;
    }

    @Nullable
    public List<String> getDropDownItems() {
        return dropDownItems;
    }

    // Code to trigger onNext functionality from keyboard on the auto-complete text field.
    @Override
    public void onEditorAction(final int actionCode) {
        // The Next action goes through the view controller before the default handling.
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            vc.onFieldNextAction(parentView);
        }
        super.onEditorAction(actionCode);
    }

    /**
     * Keeps the full option list and a separate filtered list; getCount and getItem read only the
     * filtered one, so the rows shown follow the last filter result. Row order is that of the list
     * passed in, which processAutocompleteData may have sorted.
     */
    private class SortedArrayAdapter extends ArrayAdapter<String> {

        List<String> list;
        List<String> originalList;
        Context context;
        int layoutResourceId;

        public SortedArrayAdapter(final Context context, final int layoutResourceId,
                                  final List<String> list) {

            super(context, layoutResourceId, list);

            // The shown list starts as a copy of all options, while originalList keeps the passed
            // list itself as the filter source.
            this.list = new ArrayList<String>(list);
            this.originalList = list;
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public Filter getFilter() {

            return new Filter() {

                @Override
                protected FilterResults performFiltering(final CharSequence charSequence) {

                    // Matching uses the view's current text, not the constraint argument. Both
                    // sides are lower-cased and the text may match anywhere inside an option.
                    final String mText = FormAutoCompleteEditTextView.this.getText().toString().toLowerCase();
                    final FilterResults filterResults = new FilterResults();
                    final List<String> filteredList = new ArrayList<String>();
                    final List<String> lowerCaseList = new ArrayList<>();

                    // Below the threshold no values are set, so publishResults stores null and
                    // getCount reports 0: with a threshold of 3, typing "go" shows no rows.
                    if (mText.length() >= FormAutoCompleteEditTextView.this.getThreshold()) {

                        for (final String item : originalList) {

                            // Duplicates are judged case-insensitively after trimming: "Gold " and
                            // "gold" both match "go", but only the first in list order is kept.
                            if (item.toLowerCase().contains(mText)
                                    && !lowerCaseList.contains(item.toLowerCase().trim())) { // No duplicates.

                                filteredList.add(item);
                                lowerCaseList.add(item.toLowerCase().trim());
                            }
                        }

                        filterResults.count = filteredList.size();
                        filterResults.values = filteredList;
                    }

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(final CharSequence charSequence, final FilterResults filterResults) {

                    list = (ArrayList<String>) filterResults.values;
                    SortedArrayAdapter.this.notifyDataSetChanged();
                }

            };
        }

        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {

            View listItem = super.getView(position, convertView, parent);

            // Keeps the most recent view built for position 0, which may be a recycled view, as
            // the focus target used by showDropDown, onKeyPreIme and the helper view.
            if (position == 0) {
                firstPopupView = listItem;
            }

            return listItem;
        }

        @Override
        public int getCount() {

            // A null list comes from a filter pass below the threshold.
            if (null == list)
                return 0;

            return list.size();
        }

        @Override
        public String getItem(final int position) {

            return list.get(position);
        }
    }

    /**
     * Reads the options for this field from the screen data, fills the
     * text-to-value map and returns the distinct option texts, optionally sorted.
     */
    public ArrayList<String> processAutocompleteData(boolean sortAlphabetically) {

        ArrayList<String> autocompleteItems = new ArrayList<String>();

        try {

            // A missing key or a malformed option raises JSONException, which is printed; the
            // items collected up to that point are kept.
            final JSONArray screenDataArray = (JSONArray) vc.screenData.data.get("screen_data");
            JSONObject screenDataElement = (JSONObject) screenDataArray.get(0);
            final JSONArray options = screenDataElement.getJSONArray(field.name);

            // The map is cleared first so a reload does not keep texts from earlier options.
            optionValuesMap.clear();

            for (int i = 0; i < options.length(); i++) {

                final JSONObject optionsObjectData = options.getJSONObject(i);
                final String value = optionsObjectData.getString("text");

                // The first option with a given text wins: texts "B", "a", "B" with values "1",
                // "2", "3" give the items B and a, and B maps to "1".
                if (!autocompleteItems.contains(value)) {

                    autocompleteItems.add(value);
                    optionValuesMap.put(value, optionsObjectData.getString("value"));
                }
            }

            if (sortAlphabetically) {

                // The sort ignores case, so the example above becomes a, B.
                Collections.sort(autocompleteItems, new Comparator<String>() {
                    @Override
                    public int compare(final String item1, final String item2) {

                        return item1.compareToIgnoreCase(item2);
                    }
                });
            }

        } catch (final JSONException e) {

            e.printStackTrace();
        }

        setAutocompleteFieldData(autocompleteItems);

        return autocompleteItems;
    }

    @Override
    public boolean isValid() {

        //No options or user did not select from options
        if (optionValuesMap.keySet().size() < 1)
            return true;

        // Valid only when the typed text exactly equals one option text; with no options, any text
        // is valid.
        return optionValuesMap.containsKey(this.getText().toString());
    }

    @Override
    public void setErrorStatus(boolean errorStatus) {
        this.parentView.setErrorStatus(errorStatus);
    }

    @Override
    public boolean isErrorStatus() {
        return this.parentView.isErrorStatus();
    }

    @Override
    public void setErrorMessage(@Nullable String errorMessage) {
        this.defaultFieldValidationHandler.setErrorMessage(errorMessage);
    }

    @Override
    public String getFieldErrorMessage() {

        final String fieldName = Misc.trimAsteriskFromStringEnd(getField().title);
        final boolean isOptional = getField().params.contains("TDFieldOptionIsOptional");

        // An empty value on a required field reports "missing" first. The options check runs only
        // when the field has TDFieldOptionValidateOptions.
        if (this.getFieldValue().toString().isEmpty() && !isOptional) {
            return ApiInstance.activityHelper.getLocalizedString("%s field is missing", fieldName);
        } else if (getField().params.contains("TDFieldOptionValidateOptions") && !this.isValid()) {
            return ApiInstance.activityHelper.getLocalizedString("Insurance plan not recognized. Please enter a recognized plan.");
        }

        return null;
    }

    @Override
    public void dismissDropDown() {

        if (popupWindow != null) {
            View contentView = popupWindow.getContentView();
            if (contentView != null) {
                contentView.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Closed"));
            }
        }

        if (mockAccessibilityView != null) {
            mockAccessibilityView.setVisibility(View.GONE);
        }

        super.dismissDropDown();
        isPopupOpenAnnounced = false;
        // Restores the next-focus targets captured in filterField.
        setNextFocus(oldFocusId);
    }

    @Override
    public void showDropDown() {
        // The base class opens the list first, so the popup content view exists before the
        // announcement.
        super.showDropDown();

        if (popupWindow != null) {
            View contentView = popupWindow.getContentView();
            if (contentView != null && !isPopupOpenAnnounced) {
                isPopupOpenAnnounced = true;
                contentView.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Open"));
            }
        }

        // While the list is open, down, right and forward focus lead into the first row, once a
        // row has been built.
        if (firstPopupView != null) {
            setNextFocus(firstPopupView.getId());
        }

        if (mockAccessibilityView != null) {
            mockAccessibilityView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Points every next-focus link this class uses at one id; the cluster link exists only from
     * API 26.
     */
    private void setNextFocus(int focusId) {
        setNextFocusDownId(focusId);
        setNextFocusRightId(focusId);
        setNextFocusForwardId(focusId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNextClusterForwardId(focusId);
        }
    }
    @Override
    public void sendAccessibilityEvent(final int eventType) {

        // The framework event is replaced by spoken text and never passed to the base class, so
        // nothing is sent with TalkBack off. For a title "Plan" and empty text, the localized
        // phrases form "Plan. Autocomplete. Current value: Blank. Double tap to activate."
        if (ApiInstance.isTalkbackEnabled()) {

            String valueString = ApiInstance.activityHelper.getLocalizedString("Current value:") + " " + ApiInstance.activityHelper.getLocalizedString("Blank.") + " ";
            if (getText() != null && getText().toString() != null && !getText().toString().isEmpty()) {
                valueString = ApiInstance.activityHelper.getLocalizedString("Current value:") + " " + getText().toString() + ". ";
            }

            // The accessibility-focus announcement is skipped during automated testing; a plain
            // focus event announces the editing hint instead.
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {

                if (field != null && this.field.title != null) {
                    announceForAccessibility(field.title + ". " + ApiInstance.activityHelper.getLocalizedString("Autocomplete.") + " " + valueString + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                } else {
                    announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Autocomplete.") + " " + valueString + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                }

            } else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {

                announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Autocomplete.") + " " + valueString + ApiInstance.activityHelper.getLocalizedString("Editing. Type to filter by text."));
            }
        }
    }

    /**
     * Stores the drop-down items, falling back to an empty list.
     */
    private void setAutocompleteFieldData(@Nullable ArrayList<String> autocompleteFieldData) {
        // A null argument gives an empty list, so getDropDownItems is non-null after any load.
        if (autocompleteFieldData != null) {
            dropDownItems = autocompleteFieldData;
        } else {
            dropDownItems = new ArrayList<>();
        }
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void onConfigurationChanged() {
        //No action needed.
    }

    @Override
    public void conditionalFieldAction() {
        //No conditional action
    }
}
