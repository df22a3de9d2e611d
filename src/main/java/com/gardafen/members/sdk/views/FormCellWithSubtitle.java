/*
 * Renders a form field as a tappable row. Its label shows the upper-cased title over an optional
 * subtitle, and a status dot on the right is drawn only while the field is active and has a title.
 * The active flag starts from the options: a selected option with value "N" makes the row
 * inactive. The label, the dot, the click guard and the status dialog all read this flag. A click
 * opens an options dialog with two radio choices, and picking one flips the flag, redraws the
 * label and dot, rewrites the options' selected flags and refreshes the accessibility delegate's
 * current option.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithSubtitleAccessibilityDelegate;

/**
 * 
 * Form cell showing a title and a subtitle.
 * Includes a green "dot" that marks the item as active.
 *
 */
public final class FormCellWithSubtitle extends FormCellBase 
{	
	public static String TYPE = "cellWithSubtitle";
	
	private final FormCellWithSubtitleAccessibilityDelegate accessibilityDelegate;
	private ImageView greenDot;
	private boolean isActive = true;

	/**
	 * Adds the new cell to rootView at index and applies the field's layout params only when the
	 * root is a ConstraintLayout. It returns true in every case.
	 */
	public static boolean create(MainActivity mainActivity, ViewGroup rootView, Field item, int index)
	{
		FormCellWithSubtitle cell = new FormCellWithSubtitle(mainActivity, item);
		UIFactory.Helpers.addToRootView(cell, rootView, index);
		if (rootView instanceof ConstraintLayout)
			UIFactory.Helpers.applyFieldLayoutParams(mainActivity, item);
		return true;
	}

	/**
	 * Order matters here: isActive is settled from the options before the label and dot are drawn,
	 * since both read it, and the accessibility delegate is created last.
	 */
	public FormCellWithSubtitle(MainActivity mainActivity, Field field)
	{
		super(mainActivity, field);

		// Check if condition is "active" or "past"
		for (FieldOption fop : field.options)
		if (fop.value.equals("N") && fop.selected)
			setActive(false);

		// Layout params must be in place before updateTitleLabel(), which casts them to
		// LinearLayout.LayoutParams when the field has a subtitle.
		setLayoutParams();

		addTitleLabel();
		updateTitleLabel();

		// Green dot
		greenDot = new ImageView(mainActivity);
		// The dot is a square of the dimension's size, vertically centred against the right edge
		// and inset from it by one dot width.
		int dotSize = getResources().getDimensionPixelSize( R.dimen.gardafen_cell_dot_size);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dotSize, dotSize);
		layoutParams.rightMargin = dotSize;
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		greenDot.setLayoutParams(layoutParams);
		addView(greenDot);
		updateGreenDot();
		
		addTopBorder();
		addBottomBorder();

		this.setOnClickListener(view -> {
                    // Clicks do nothing while editing is locked, that is for an inactive medicine
                    // field.
                    if (isEditStatusEnabled() == false){
                        return;
                    }
                    editStatus();
                });

		// The delegate receives the edit-enabled flag as computed at this point, after the options
		// loop has set isActive.
		accessibilityDelegate = new FormCellWithSubtitleAccessibilityDelegate(this, field, titleLabel, isEditStatusEnabled());
		accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
		ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
	}

	/**
	 * During construction the delegate is still null, so only the flag changes; the delegate gets
	 * the edit state when it is created.
	 */
	private void setActive(boolean active) {
		isActive = active;
		if (accessibilityDelegate != null){
			accessibilityDelegate.setShouldAnnounceActionDescription(isEditStatusEnabled());
		}
	}

	private boolean isEditStatusEnabled() {
		// Editing is locked only for an inactive field whose params contain the medicine option.
		// An inactive non-medicine field gives false || true = true, while an inactive medicine
		// field gives false || false = false.
		return isActive || !field.params.contains("TDFieldOptionIsMedicine");
	}

	private String getCurrentSelectedOption() {
		// Falls back to the localized "Unknown status" when no option is selected. When several
		// are selected, the last one's text wins.
		String result = ApiInstance.activityHelper.getLocalizedString("Unknown status");
		for (FieldOption option : field.options) {
			if (option.selected){
				result = option.text;
			}
		}
		return result;
	}

	private void updateGreenDot()
	{
		// Without both an active state and a title, the dot turns transparent instead of being
		// removed, so the row keeps the dot's space.
		if (isActive && !field.title.isEmpty())
			greenDot.setImageResource(R.drawable.gardafen_circle_accessible_green);
		else
			greenDot.setImageResource(android.R.color.transparent);
	}

	/**
	 * Updates the title and subtitle text, their fonts and the label opacity.
	 */
	private void updateTitleLabel()
	{
		if (titleLabel == null) {
			return;
		}

		SpannableStringBuilder spannable = new SpannableStringBuilder(field.title.toUpperCase());

		// Set Typeface of title
		spannable.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Optionally, append the body (subtitle)
		if (!field.text.isEmpty())
		{
			// Example: title "aspirin" and text "10 mg, daily" give "ASPIRIN\n10 mg, daily", with
			// the subtitle span from 7 to 20. With an empty title, start is 0, the newline is
			// dropped and the span covers 0 to 12.
			int start = spannable.length();
			String text = "\n" + field.text;
			if (start == 0)
				text = text.replace("\n", "");
			spannable.append(text);
			spannable.setSpan(new CustomTypefaceSpan(TDFonts.formCellSubtitleFont().getTypeface()), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Height of layout
			LinearLayout.LayoutParams myLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
			// The cast above needs LinearLayout params. A subtitle-only row gets a fixed 40 dp
			// height scaled by density, and a titled row wraps its two lines. Rows without a
			// subtitle keep their height unchanged.
			if (field.title.isEmpty())
				myLayoutParams.height = Math.round(40 * density);
			else
				myLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		}

		// Dim when inactive or without title
		if (!isActive || field.title.isEmpty())
			titleLabel.setAlpha(0.5f);
		else
			titleLabel.setAlpha(1f);

		// Sets the base font for the whole label; the spans set above override it for the title
		// and subtitle ranges.
		TDFont.setFont(titleLabel, TDFonts.formCellSubtitleFont());
		titleLabel.setText(spannable);
	}
	
	private void editStatus()
	{
		// Rows without a title open no dialog.
		if (field.title.isEmpty()) {
			return;
		}

		String activeTitle = "";
		String pastTitle = "";

		// The option named "Y" supplies the active label, and any other option supplies the past
		// label, the last one winning. The dialog opens only when both labels are non-empty.
		for (FieldOption fieldOp : field.options)
        {
			if (fieldOp.name.equals("Y")) {
				activeTitle = fieldOp.text;
			} else {
				pastTitle = fieldOp.text;
			}
		}

		if (activeTitle.isEmpty() || pastTitle.isEmpty()) {
			return;
		}

		Dialog dialog = mainAct.createOptionsDialog();
		dialog.show();

		TextView titleView = dialog.findViewById(R.id.dialog_title);
		titleView.setText(editStatusTitle());

		TextView superTitleView = dialog.findViewById(R.id.dialog_super_title);
		String superTitle = editStatusSuperTitle();
		// The super-title appears only for allergy or medicine fields and only if the dialog
		// layout contains that view. Accessibility services announce it as a heading.
		if (superTitleView != null && superTitle != null){
			superTitleView.setVisibility(View.VISIBLE);
			superTitleView.setText(superTitle);
			ViewCompat.setAccessibilityDelegate(superTitleView, new AccessibilityDelegateCompat(){
				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
					super.onInitializeAccessibilityNodeInfo(host, info);
					info.setHeading(true);
				}
			});
		}

		// Cancel button call action for TextView
		TextView cancel = dialog.findViewById(R.id.dialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mainAct.dismissOptionsDialog();
            }
        });

		RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);

		// Add the two options as radiobuttons to the radiogroup
		final RadioButton pastButton = Misc.createRadioButton(mainAct);
		pastButton.setText(pastTitle);
		// The past choice is added first and drawn in red, so it sits above the active choice.
		pastButton.setTextColor(getResources().getColor(R.color.radio_button_red));

		radioGroup.addView(pastButton);

		final RadioButton activeButton = Misc.createRadioButton(mainAct);
		activeButton.setText(activeTitle);

		radioGroup.addView(activeButton);

		// With TalkBack on, selecting a radio button does not commit. An OK button, shown only
		// while a choice is checked, applies the checked choice and closes the dialog. Otherwise a
		// tap on either button commits at once. The preselection below runs after these listeners
		// are set: setChecked fires no click listener, so it commits nothing, but in TalkBack mode
		// the group's listener sees the check and shows OK at once.
		if (ApiInstance.isTalkbackEnabled()){
			TextView okButton = dialog.findViewById(R.id.dialog_ok);
			radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
				if (i != -1)
					okButton.setVisibility(View.VISIBLE);
				else
					okButton.setVisibility(View.GONE);
			});
			okButton.setOnClickListener(view -> {
				if (pastButton.isChecked())
					pastButtonClicked();
				else
					activeButtonClicked();
				mainAct.dismissOptionsDialog();
			});
		}else{
			// Set the callbacks for the radio buttons
			pastButton.setOnClickListener(view -> pastButtonClicked());

			activeButton.setOnClickListener(view -> activeButtonClicked());
		}

		// Set current field value as checked radiobutton
		if (isActive)
			activeButton.setChecked(true);
		else
			pastButton.setChecked(true);
	}

	/**
	 * Execute on past button clicked (from edit past status)
	 */
	private void pastButtonClicked()
	{
		// Set the new field value, ui and close
		isActive = false;
		// isActive changes first because the label and dot redraws read it. The options are
		// rewritten next, and the delegate's current option is set last, because
		// getCurrentSelectedOption reads the updated selected flags.
		updateTitleLabel();
		updateGreenDot();
		mainAct.dismissOptionsDialog();

		for (FieldOption opt : field.options)
		{
			if(opt.name.equals("Y"))
				opt.selected = false;
			if(opt.name.equals("N"))
				opt.selected = true;
		}
		accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
	}


	/**
	 * Execute on active button clicked (from edit past status)
	 */
	private void activeButtonClicked()
	{
		// Set the new field value, ui and close
		isActive = true;
		updateTitleLabel();
		updateGreenDot();
		mainAct.dismissOptionsDialog();

		// Same order as pastButtonClicked, but "Y" is selected and "N" cleared; options with other
		// names keep their flags.
		for (FieldOption opt : field.options)
		{
			if(opt.name.equals("Y"))
				opt.selected = true;
			if(opt.name.equals("N"))
				opt.selected = false;
		}

		accessibilityDelegate.setCurrentOption(getCurrentSelectedOption());
	}

	private String editStatusSuperTitle() {
		// Allergy is tested first, so a field carrying both options gets the allergy heading. Null
		// hides the super-title.
		if (field.params.contains("TDFieldOptionIsAllergy")){
			return ApiInstance.activityHelper.getLocalizedString("Update Allergy");
		}
		if (field.params.contains("TDFieldOptionIsMedicine")){
			return ApiInstance.activityHelper.getLocalizedString("Update Medication");
		}
		return null;
	}

	private String editStatusTitle(){
		String result = "";
		if (field.params.contains("TDFieldOptionIsAllergy")){
			result = field.title + "\n" + ApiInstance.activityHelper.getLocalizedString("Reaction") + ": " + field.text;
		}else{
			// Non-allergy text is read as "quantity, frequency": "10 mg, twice daily" yields
			// Quantity 10 mg and Frequency twice daily. Parts after the second are dropped, and
			// text without ", " leaves the dialog title empty.
			String[] splittedText = field.text.split(", ");
			if (splittedText.length > 1){
				result = field.title +
						"\n" + ApiInstance.activityHelper.getLocalizedString("Quantity") + ": " + splittedText[0] +
						"\n" + ApiInstance.activityHelper.getLocalizedString("Frequency") + ": " + splittedText[1];
			}
		}
		return result;
	}

	@Override
	public Object getFieldValue()
	{
		// Treatment fields with an action report the action's data. Otherwise the first selected
		// option's value is returned, unlike getCurrentSelectedOption, which keeps the last.
		if (field.params.contains("TDFieldOptionIsTreatment") && field.action != null){
			return field.action.data;
		}
		
		// Try to find the current selected option
		for (FieldOption fieldOp : field.options)
			if (fieldOp.selected == true)
				return fieldOp.value;
		// Reached when no option is selected.
		return "Y";
	}

	@Override
	public void setFieldValue( Object value ) {}

	@Override
	public void conditionalFieldAction() {}
}
