/*
 * Renders a check cell that, once checked, holds a list of free-text response rows, each
 * optionally paired with a relationship dropdown, and turns them into one string value. The
 * constructor splits the incoming field text on "|" into rows, and under the family-history option
 * splits each row on "/" into text and relationship, then clears that text. Rows sit in a
 * ConstraintLayout, each chained under the previous one, and addedFields keeps them in the same
 * order; each row's view tags hold its remove button and its dropdown. Checking the box adds a
 * first row, unchecking removes all rows, and "Add new" appends a row only when every existing row
 * validates. getFieldValue rebuilds the same pipe-and-slash format.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IFieldValidationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldContainerAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.RemoveButtonAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithCheckMultipleAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel;
import com.gardafen.members.sdk.views.form.text.utils.FormTextFieldContainerUtil;
import com.gardafen.ui.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

/**
 * Acts as its own validation handler: isValid checks the rows, while the error flag and message
 * calls are forwarded to a DefaultFieldValidationHandler for the same field.
 */
public final class FormCellWithCheckMultiple extends FormCellWithCheck implements IFieldValidationHandler {
    public static  String TYPE = "cellWithCheckMultiple";
    /**
     * Letter spacing shared by row titles and remove-button labels.
     */
    static final float SUB_LABEL_LETTER_SPACING = 0.01f;

    private BaseViewController controller;
    /**
     * Rows in on-screen order, top to bottom; each row's top constraint points at the previous
     * entry's id, so list order and layout must be changed together.
     */
    private List<FormTextFieldContainer> addedFields = new ArrayList<>();
    private final DefaultFieldValidationHandler defaultFieldValidationHandler;

    private final ConstraintLayout fieldsContainer;
    private FormTextLabel addButton;
    /**
     * Start and end margin of the rows container, and the end margin of the add button.
     */
    private int horizontalMargin;
    /**
     * Gap between a relationship dropdown and the text field to its right.
     */
    private int innerSideMargin;
    /**
     * Separator under the add button; shown only when the field has TDFieldOptionIsLast and at
     * least one row exists.
     */
    private View lastViewBorder;

    /**
     * Builds the cell and inserts it into rootView at field_idx; extra layout params are applied
     * only when the root is a ConstraintLayout. Always returns true.
     */
    public static boolean create(MainActivity act, ViewGroup rootView, Field field, int field_idx, BaseViewController ctrler) {
        FormCellWithCheckMultiple target = new FormCellWithCheckMultiple(act, ctrler,field);
        UIFactory.Helpers.addToRootView(target, rootView, field_idx);
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(act, field);
        }
        return true;
    }

    /**
     * Order matters: the rows container, the add button and the separator are added and chained by
     * id before any rows are restored, because restoring rows toggles the add button and the
     * separator.
     */
    public FormCellWithCheckMultiple(MainActivity act, BaseViewController ctrller, Field field) {
        super(act, field);
        controller = ctrller;

        horizontalMargin = act.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        innerSideMargin = act.pixDimen(R.dimen.gardafen_cell_inner_side_margin);

        defaultFieldValidationHandler = new DefaultFieldValidationHandler(field);

        // The "Add new" label is itself a Field rendered by FormTextLabel; its click handler calls
        // addResponseField.
        final String addNewString = ApiInstance.activityHelper.getLocalizedString("Add new");
        Field addNewField = new Field();
        addNewField.params.add("TDFieldOptionBold");
        addNewField.params.add("TDFieldOptionAdjustIcon");
        addNewField.name = "addNewResponse";
        addNewField.title = addNewString;
        // Joins the two strings with a space, e.g. "Add new" and a title of "Allergies" give "Add
        // new Allergies".
        addNewField.accessibilityLabel = createAccessibilityText(addNewString, field.title);
        addNewField.type = "text";
        // Only the branch where Misc.isGardafen returns true also sets textColor.
        if (Misc.isGardafen(ApiInstance.getContext())) {
            addNewField.color = "purple";
            addNewField.textColor = "purple";
        } else {
            addNewField.color = "green";
        }
        addNewField.image = "icn-add-white";
        addNewField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                addResponseField();
            }
        };

        // Add container to contain text fields
        fieldsContainer = new ConstraintLayout(getContext());
        // A generated id is needed because the add button is placed BELOW this container by id.
        fieldsContainer.setId(View.generateViewId());
        addView(fieldsContainer);
        // Runs after addView, so the container already has the layout params that
        // initFieldsContainerRules casts and edits.
        initFieldsContainerRules();

        addButton = new FormTextLabel(act, addNewField);
        // Hidden until at least one row exists; handleAddNewButton switches it.
        addButton.setVisibility(View.GONE);
        addButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addButton.setFocusable(true);
        addView(addButton);
        initAddButtonRules();

        // Must follow addView(addButton): it gives the button its fixed id, which the separator's
        // BELOW rule then uses.
        addLastViewBorder();

        // Rows are restored from the stored text before the next line clears it, so a later cell
        // built from the same Field object starts with no rows.
        setUpResponseFields(field.text);

        field.text = "";

        updateTitleLabel();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The cell itself is the accessibility node; the check button and title are hidden from
        // accessibility and passed to the cell's delegate.
        checkButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setAccessibilityDelegate(this, new FormCellWithCheckMultipleAccessibilityDelegate(this, field, this.titleLabel, this.checkButton));
    }

    private void initFieldsContainerRules() {
        // Places the rows container full width under bottomBorder, inset by horizontalMargin on
        // both sides.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fieldsContainer.getLayoutParams();

        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.BELOW, bottomBorder.getId());
        params.leftMargin = params.rightMargin = horizontalMargin;
    }

    private void initAddButtonRules() {
        // Right-aligns the add button under the rows container, with the text-field bottom padding
        // above and below it.
        int innerTopBottomMargin = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
        params.rightMargin = horizontalMargin;
        params.bottomMargin = innerTopBottomMargin;
        params.topMargin = innerTopBottomMargin;
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.BELOW, fieldsContainer.getId());
    }

    private void addLastViewBorder() {
        int BUTTON_ID = R.id.cell_multi_add_button_key;
        addButton.setId(BUTTON_ID);
        lastViewBorder = new View(mainAct);
        // Full width and one separator dimension tall, directly under the add button; INVISIBLE
        // keeps its space in the layout while it is not drawn.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        rlp.addRule(RelativeLayout.BELOW, addButton.getId());
        lastViewBorder.setLayoutParams(rlp);
        lastViewBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        lastViewBorder.setVisibility(View.INVISIBLE);
        addView(lastViewBorder);
    }

    /**
     * Appends an empty row, focuses it and opens the soft keyboard. Nothing is added while any
     * existing row or its dropdown fails isValid, which also marks those rows with their error
     * messages.
     */
    private void addResponseField() {
        if (!isValid())
            return;

        // Going from one row to two, the first row gets its remove button; rows added later get
        // theirs inside addResponseFieldWithValue.
        if (addedFields.size() == 1) {
            removeButtonForField(addedFields.get(0));
        }
        // Passing index 0 means rows added by the user get no numbered accessibility description
        // in familyTextFieldWithValue.
        FormTextFieldContainer newField = addResponseFieldWithValue("", 0);
        View newEditText = newField.getEditText();
        if (newEditText != null) {
            newEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager)mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(newEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        handleAddNewButton();
    }

    /**
     * Shows a remove button for the row, reusing the one stored in the row's tag if it was built
     * before; otherwise it builds the button once and stores it.
     */
    private void removeButtonForField(FormTextFieldContainer field) {
        int REMOVE_BTN = R.id.cell_multi_remove_button_key;

        // A stored button is only shown again; removeResponseField hides it rather than destroying
        // it when one row is left.
        if (field.getTag(REMOVE_BTN) != null) {
            ((View) field.getTag(REMOVE_BTN)).setVisibility(View.VISIBLE);
            return;
        }
        final String removeString = ApiInstance.activityHelper.getLocalizedString("Remove");
        Field removeField = new Field();
        removeField.params.add("TDFieldOptionBold");
        removeField.params.add("TDFieldOptionAdjustIcon");
        removeField.name = "remove_field";
        removeField.title = removeString;
        // Reads "Remove" plus the row's text at creation time, e.g. "Remove Aspirin"; the label is
        // not refreshed if the text changes later.
        removeField.accessibilityLabel = createAccessibilityText(removeString, field.getText());
        removeField.type = "text";
        removeField.color = "red";
        removeField.image = "icn-close-white";
        removeField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field _field) {
                removeResponseField(field);
            }
        };

        FormTextLabel removeButton = new FormTextLabel(mainAct, removeField);
        setAccessibilityDelegate(removeButton, field, removeString, removeField);

        removeButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        removeButton.setFocusable(true);
        TDFont.setFont(removeButton.label, TDFonts.boldFontLocked());
        removeButton.label.setLetterSpacing(SUB_LABEL_LETTER_SPACING);

        // Going to override default field behaviour and move things around
        RelativeLayout relLayout = new RelativeLayout(mainAct);
        relLayout.setId(R.id.gardafen_cell_multiple_relative_layout);
        relLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        removeButton.setFocusable(true);

        removeButton.setLayoutParams(btnParams);

        relLayout.addView(removeButton);

        field.addView(relLayout, 0);
        // Stored on the row so later calls reuse it and removeResponseField can hide it.
        field.setTag(REMOVE_BTN, removeButton);
        // Tells accessibility services to visit the remove button after the row itself.
        AccessibilityUtils.onInitializeAccessibilityNodeInfo(
                removeButton,
                (v, info) -> {
                    info.setTraversalAfter(field);
                    return Unit.INSTANCE;
                }
        );

        // Move the title next to the remove button and hide the helper text
        if (field.getTitleView() != null) {
            View helperTextView = field.getHelperTextView();
            if (helperTextView != null) helperTextView.setVisibility(View.GONE);
            // The title must be detached from the row before it is added to relLayout, because a
            // view can have only one parent.
            field.removeView(field.getTitleView());
            relLayout.addView(field.getTitleView());
        }

    }

    private void setAccessibilityDelegate(final FormTextLabel removeButton, final FormTextFieldContainer field, final String removeString, final Field removeField) {
        ViewCompat.setAccessibilityDelegate(
                removeButton,
                createAccessibilityDelegate(removeButton, field, removeString, removeField)
        );
    }

    private AccessibilityDelegateCompat createAccessibilityDelegate(final FormTextLabel removeButton, final FormTextFieldContainer field, final String removeString, final Field removeField) {
        // The delegate is built from the button, its row, the localized "Remove" string and the
        // button's Field.
        return new RemoveButtonAccessibilityDelegate(removeButton, field, removeString, removeField);
    }

    /**
     * Removes a row and its relationship dropdown, moves focus to the add button, repairs the
     * vertical chain and hides the remove button of a sole remaining row.
     */
    private void removeResponseField(FormTextFieldContainer field) {
        Misc.hideSoftKeyboard(mainAct);

        // Views are removed only if they are still in the container; the list cleanup below runs
        // either way.
        if (fieldsContainer.indexOfChild(field) != -1) {
            fieldsContainer.removeView(field);

            removeFamilyField(field);

            addButton.requestFocus();
        }

        // Re-anchor the field that followed the removed one
        int idx = addedFields.indexOf(field);
        if (idx != -1) {
            addedFields.remove(idx);
            // For rows A, B, C, removing B (idx 1) leaves C at idx 1, which is pinned under A.
            // Removing A (idx 0) pins B to the parent top, with topToBottom cleared so the two
            // rules don't conflict. A dropdown follows its row because it is pinned to the row's
            // top.
            if (idx < addedFields.size()) {
                View v = addedFields.get(idx);
                ConstraintLayout.LayoutParams fLp = (ConstraintLayout.LayoutParams) v.getLayoutParams();
                if (idx == 0) {
                    fLp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    fLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    fLp.topToBottom = addedFields.get(idx - 1).getId();
                }
                v.setLayoutParams(fLp);
            }
        }

        // With one row left, its remove button is hidden; that last row is cleared only by
        // unchecking the box.
        FormTextFieldContainer firstField = addedFields.size() == 1 ? addedFields.get(0) : null;
        if (firstField != null) {
            FormTextLabel removeButton = (FormTextLabel) firstField.getTag(R.id.cell_multi_remove_button_key);
            if (removeButton != null) {
                removeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes the relationship dropdown stored in the row's tag, if there is one and it is still
     * attached.
     */
    private void removeFamilyField(FormTextFieldContainer field) {
        Object possiblyFamilyField = field.getTag(R.id.cell_multi_family_field_key);

        if (possiblyFamilyField instanceof FormTextFieldContainer) {
            FormTextFieldContainer familyField = (FormTextFieldContainer) possiblyFamilyField;
            if (fieldsContainer.indexOfChild(familyField) != -1) {
                fieldsContainer.removeView(familyField);
            }
        }
    }

    @Override
    public boolean isValid() {
        checkButton.isSelected();

        // Checks every row and its dropdown without stopping at the first failure, so every
        // invalid input shows an error at once. The message is the row's own explanation, or
        // failing that "%s field is missing" with the row title.
        boolean valid = true;
        for (FormTextFieldContainer field : addedFields) {
            if (!field.isValid()) {
                String error = FormTextFieldContainerUtil.getErrorExplanation(field);
                if (error == null) {
                    error = trimAsteriskAndGetFieldErrorMessage(field.getTitle());
                }
                field.setFormStatus(new FormTextFieldContainer.FormStatus.Error(error));
                valid = false;
            }

            final Object possiblyFamilyField = field.getTag(R.id.cell_multi_family_field_key);
            if (possiblyFamilyField instanceof FormTextFieldContainer) {
                final FormTextFieldContainer potentialFamilyField = (FormTextFieldContainer) possiblyFamilyField;
                if (!potentialFamilyField.isValid()) {
                    String error = FormTextFieldContainerUtil.getErrorExplanation(potentialFamilyField);
                    if (error == null) {
                        error = trimAsteriskAndGetFieldErrorMessage(potentialFamilyField.getTitle());
                    }
                    potentialFamilyField.setFormStatus(new FormTextFieldContainer.FormStatus.Error(error));
                    valid = false;
                }
            }
        }
        return valid;
    }

    @Override
    public void setErrorStatus(boolean error) {
        // The error flag and message live in the default handler, apart from the per-row statuses
        // that isValid sets.
        defaultFieldValidationHandler.setErrorStatus(error);
    }

    @Override
    public boolean isErrorStatus() {
        return defaultFieldValidationHandler.isErrorStatus();
    }

    @Override
    public void setErrorMessage(@Nullable String errorMessage) {
        defaultFieldValidationHandler.setErrorMessage(errorMessage);
    }

    @Nullable
    @Override
    public String getFieldErrorMessage() {
        // Puts this cell's own title, after Misc.trimAsteriskFromStringEnd, into the localized "%s
        // field is missing" message.
        String title = Misc.trimAsteriskFromStringEnd(getField().title);
        return getFieldErrorMessage(title);
    }

    private String trimAsteriskAndGetFieldErrorMessage(String title) {
        title = Misc.trimAsteriskFromStringEnd(title);
        return getFieldErrorMessage(title);
    }

    private String getFieldErrorMessage(String title) {
        return ApiInstance.activityHelper.getLocalizedString("%s field is missing", title);
    }

    /**
     * Restores saved rows. Empty text leaves the box unchecked with no rows; otherwise the box is
     * checked and each "|"-separated part becomes a row.
     */
    private void setUpResponseFields(String value) {
        if (value.isEmpty()) return;

        checkButton.setSelected(true);
        checkButton.setImageResource(R.drawable.icn_ok);
        addCheckedTestingTag("checked");

        // split drops trailing empty strings, so "a|b|" gives two rows, while "a||b" keeps an
        // empty middle row.
        String[] responses = value.split("\\|");
        for (int i = 0; i < responses.length; i++) {
            addResponseFieldWithValue(responses[i], i);
        }
        handleAddNewButton();
        // Rows after the first already got remove buttons as they were added; the first row gets
        // one only when there are two or more rows.
        if (addedFields.size() > 1) {
            removeButtonForField(addedFields.get(0));
        }
    }

    /**
     * The add button tracks whether any rows exist; the separator changes only for fields with
     * TDFieldOptionIsLast and otherwise stays INVISIBLE.
     */
    private void handleAddNewButton() {
        if (addedFields.size() == 0) {
            addButton.setVisibility(View.GONE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastViewBorder.setVisibility(View.INVISIBLE);
            }
        } else {
            addButton.setVisibility(View.VISIBLE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastViewBorder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates one row, adds it to the container, chains it under the previous row and appends it
     * to addedFields. Under family history, non-empty text is split on "/": "Asthma/Mother" gives
     * text "Asthma" and relationship "Mother"; any other part count takes the first part as the
     * relationship and leaves the text empty.
     */
    private FormTextFieldContainer addResponseFieldWithValue(String text, int index) {
        String relationshipText = "";
        if (field.params.contains("TDFieldOptionIsFamilyHistory") && !text.isEmpty()) {
            final String[] vals = text.split("\\/");
            if (vals.length == 2) {
                relationshipText = vals[1];
                text = vals[0];
            } else if (vals.length > 0) {
                relationshipText = vals[0];
                text = "";
            }
        }

        FormTextFieldContainer newField = FormTextFieldContainer.createWithSeparateField(mainAct, text, field.placeholder, controller);
        if (newField.getTitleView() != null) {
            setRegularFontLocked(newField.getTitleView());
            newField.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            View helperTextView = newField.getHelperTextView();
            if (helperTextView != null) helperTextView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        if (ApiInstance.isAutomatedTesting ) {
            // The test id counts children already in the container: without dropdowns rows get 0,
            // 1, 2; with them 0, 2, 4, because each earlier row also added a dropdown.
            newField.getEditText().setContentDescription(field.name + "_addedField_" + fieldsContainer.getChildCount());
        }
        newField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        fieldsContainer.addView(newField);

        // Width 0 with the start and end constraints set below makes the row fill the space
        // between them.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.topMargin = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);

        View yearLabel = null;
        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            yearLabel = familyTextFieldWithValue(relationshipText, index);
            yearLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            fieldsContainer.addView(yearLabel);
            // The dropdown takes one third of the container width and shares the row's top; the
            // row then starts innerSideMargin after it.
            ConstraintLayout.LayoutParams yearLp = new ConstraintLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            yearLp.topToTop = newField.getId();
            yearLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            yearLp.matchConstraintPercentWidth = 1 / 3f;
            yearLabel.setLayoutParams(yearLp);

            newField.setTag(R.id.cell_multi_family_field_key, yearLabel);
        }

        // Chains under the last existing row, or pins to the container top for the first row.
        if (addedFields.size() > 0) {
            lp.topToBottom = addedFields.get(addedFields.size() - 1).getId();
        } else {
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        if (yearLabel != null) {
            lp.setMarginStart(innerSideMargin);
            lp.startToEnd = yearLabel.getId();
        } else {
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        newField.setLayoutParams(lp);

        // Every row but the first gets a remove button straight away.
        if (addedFields.size() != 0) {
            removeButtonForField(newField);
        }

        if (newField.getEditText() != null) {
            newField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Appended last, so the size checks above still see only the earlier rows.
        addedFields.add(newField);
        return newField;
    }

    private String createAccessibilityText(String textToDescribe, String fieldTitle) {
        return String.format("%s %s", textToDescribe, fieldTitle);
    }

    /**
     * Shared styling for row titles: locked regular font, the sub-label spacing and a single line.
     */
    static void setRegularFontLocked(TextView tv) {
        TDFont.setFont(tv, TDFonts.regularFontLocked());
        tv.setLetterSpacing(SUB_LABEL_LETTER_SPACING);
        tv.setLines(1);
    }

    /**
     * Builds the relationship dropdown for a row. Each option shows the localized text of the
     * cell's option and keeps the raw text as its value, and the stored relationship is matched
     * against that raw text to preselect it.
     */
    private FormTextFieldContainer familyTextFieldWithValue(String text, int index) {
        Field fld = new Field();
        fld.name = "additionalRelationship";
        fld.type = "formTextField";
        fld.title = ApiInstance.activityHelper.getLocalizedString("Relationship *");
        fld.accessibilityLabel = ApiInstance.activityHelper.getLocalizedString("Relationship Required");

        for (int i = 0; i < field.options.size(); ++i ) {
            FieldOption opt = new FieldOption();
            opt.text = ApiInstance.activityHelper.getLocalizedString(field.options.get(i).text);
            opt.value = field.options.get(i).text;
            fld.options.add(opt);
        }

        FormTextFieldContainer view = FormTextFieldContainer.newInstance(mainAct, fld, null);

        if(view.getTitleView() != null) {
            setRegularFontLocked(view.getTitleView());
            view.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            View helperTextView = view.getHelperTextView();
            if (helperTextView != null) helperTextView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        // Updating some spacings
        if (view.getDownArrow() != null && view.getDropDown() != null && view.getErrorView() != null) {
            FrameLayout.LayoutParams dawLp = (FrameLayout.LayoutParams) view.getDownArrow().getLayoutParams();
            // The arrow's left margin is removed, and the same amount is taken off the error
            // view's margin, not going below 0, and off the status container's width; e.g. a 16 px
            // arrow margin with a 10 px error margin leaves the error margin at 0.
            int excessLeftMargin = dawLp.leftMargin;
            dawLp.leftMargin = 0;
            LinearLayout.LayoutParams errorLp = (LinearLayout.LayoutParams) view.getErrorView().getLayoutParams();
            errorLp.leftMargin = Math.max(0, errorLp.leftMargin - excessLeftMargin);
            ((LinearLayout.LayoutParams)view.getStatusContainer().getLayoutParams()).width -= excessLeftMargin;
            view.getDropDown().setPadding(NumberUtils.dpToPx(8), 0, 0, 0);
        }

        // Set appropriate dropdown value
        for (int i = 0; i < field.options.size(); i++) {
            // The first option whose raw text equals the stored relationship is selected; an
            // unmatched value leaves the dropdown's default selection.
            String target = field.options.get(i).text;
            if (target.equals(text)) {
                view.setDropdownSelection(i);
                break;
            }
        }

        AccessibilityDelegateCompat delegate = ViewCompat.getAccessibilityDelegate(view);
        // Restored rows after the first get their 1-based position as extra description, e.g.
        // index 1 gives "2"; rows added by the user pass 0 and get none.
        if (delegate instanceof FormTextFieldContainerAccessibilityDelegate && index > 0) {
            ((FormTextFieldContainerAccessibilityDelegate) delegate).setAdditionalDescription(String.valueOf(index + 1));
        }

        return view;
    }

    @Override
    protected void toggleButtonSelection() {
        // After the base toggle, an empty list gets a first row and a non-empty list is cleared.
        // With no rows, isValid has nothing to check, so the first row is always added.
        super.toggleButtonSelection();

        if (addedFields.size() == 0) {
            addResponseField();
        } else {
            removeAllResponseFields();
        }
    }

    /**
     * Clears the responses and unchecks the button if any exist, otherwise toggles the selection.
     */
    @Override
    protected void toggleButtonSelectionWithOptions() {
        if (addedFields.size() == 0) {
            toggleButtonSelection();
        } else {
            removeAllResponseFields();
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
        }
    }

    private void removeAllResponseFields() {
        // Clears every row and dropdown at once and hides the add button.
        Misc.hideSoftKeyboard(mainAct);

        fieldsContainer.removeAllViews();
        addedFields.clear();
        addButton.setVisibility(View.GONE);
    }

    @Override
    public HashMap<String, Object> getFieldValue() {
        // An option with empty text is marked selected when the box is unchecked. When the box is
        // checked, the first option with non-empty text is selected and the loop stops. All
        // options are cleared first, so only the current state's choice stays selected.
        for (FieldOption option : field.options) {
            option.selected = false;
        }
        for (FieldOption option : field.options) {
            if (option.text.isEmpty()) {
                if (!checkButton.isSelected()) {
                    option.selected = true;
                }
            } else if (checkButton.isSelected()) {
                option.selected = true;
                break;
            }
        }
        HashMap<String, Object> hMap = super.getFieldValue();
        // Rows are joined with "|", each followed by "/" and its dropdown value under the
        // family-history option, e.g. "Asthma/Mother|Diabetes/Father"; setUpResponseFields parses
        // this same format.
        String value = "";
        for (int i = 0; i < addedFields.size(); i++) {
            FormTextFieldContainer f = addedFields.get(i);

            if (i != 0) {
                value += "|";
            }
            String familyFieldValue = "";
            if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                Object possiblyFamilyValue = f.getTag(R.id.cell_multi_family_field_key);

                if (possiblyFamilyValue != null && possiblyFamilyValue instanceof FormTextFieldContainer) {
                    familyFieldValue = "/" + ((FormTextFieldContainer) possiblyFamilyValue).getFieldValue();
                }
            }
            value += f.getFieldValue() + familyFieldValue;
        }

        // The key swaps "_ids" for "s", e.g. "condition_ids" becomes "conditions"; a name without
        // "_ids" is used unchanged.
        hMap.put(field.name.replace("_ids", "s"), value);
        return hMap;
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // Passes configuration changes on to every FieldValueHandler found among the descendants.
        applyConfigurationChanged(this);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When ApiInstance.isTalkbackEnabled() is true and this cell holds accessibility focus,
        // every touch is kept by the cell and not passed to its rows or buttons; otherwise normal
        // dispatch applies.
        if(!ApiInstance.isTalkbackEnabled() || !this.isAccessibilityFocused()){
            return super.onInterceptTouchEvent(ev);
        }
        return true;
    }

    private void applyConfigurationChanged(ViewGroup viewGroup) {
        // Depth-first walk: a FieldValueHandler is notified and its own children are not visited,
        // while other ViewGroups are searched further.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof FieldValueHandler) {
                ((FieldValueHandler) view).onConfigurationChanged();
            } else if (view instanceof ViewGroup) {
                applyConfigurationChanged((ViewGroup) view);
            }
        }
    }
}
