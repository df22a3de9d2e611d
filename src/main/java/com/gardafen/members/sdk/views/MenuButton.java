/*
 * Builds a fixed-height menu row for a Field: a hidden colored bar on the left, an optional tinted
 * icon, a title label, an optional hidden badge on the right, and thin separators. The constructor
 * links the field to this view and resolves the field color. It then adds the children in an order
 * that matters, because the label anchors to the icon's generated id. Taps are forwarded to the
 * field's click listener, and setActive shows or hides the left bar. As a FieldValueHandler the
 * row holds no value, and configuration changes reapply the font, height and margins.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.MenuButtonAccessibilityDelegate;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

public final class MenuButton extends RelativeLayout implements FieldValueHandler {
	public static String TYPE = "menuButton";
	protected LinearLayout.LayoutParams layoutParams;
	private Context context;
	private View leftBar;
	private ImageView icon;
	private int iconViewId = -1;
	private TextView label;
	private Field field;
	private int fieldColor;
	private FormTextLabelTextView newMessageIndicator;

	/**
	 * Builds the row, inserts it into rootView at insertIndex, and for a ConstraintLayout root
	 * also applies the field's layout params; it returns true on every path.
	 */
	public static boolean create(Context context, ViewGroup rootView, Field field, int insertIndex) {
		MenuButton menuButton = new MenuButton(context, field);

		UIFactory.Helpers.addToRootView(menuButton, rootView, insertIndex);

		if (rootView instanceof ConstraintLayout) {
			UIFactory.Helpers.applyFieldLayoutParams(context, field);
		}

		return true;
	}

	public MenuButton(Context context, final Field field) {
		super(context);

		this.context = context;
		this.field = field;

		field.view = this;

		// Resolved before the bar and icon are built, since both are colored with it.
		fieldColor = ColorUtils.colorForColorString(context, field.color);

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		applyLayoutParams();

		setBackgroundResource(R.drawable.gardafen_menu_button);

		// setIcon must run before setLabel, because the label places itself RIGHT_OF the id
		// generated in setIcon and falls back to a plain left margin when there is no icon.
		setLeftBar();
		setIcon();
		setLabel();
		setNewMessageIndicator();
		// A top separator is always added; a bottom one only when the field carries the last-item
		// option.
		addView(getSeparatorView(ALIGN_PARENT_TOP));

		if (field.params.contains("TDFieldOptionIsLast")) {
			addView(getSeparatorView(ALIGN_PARENT_BOTTOM));
		}

		setOnClickListener(v -> {
			if (field.clickActionListener != null) {
				field.clickActionListener.onFieldClicked(field);
			}
		});

		// newMessageIndicator is still null here when the field lacks the new-message option, and
		// the delegate receives it as is.
		ViewCompat.setAccessibilityDelegate(this, new MenuButtonAccessibilityDelegate(this, field, newMessageIndicator, leftBar));
	}

	private void setNewMessageIndicator() {
		// Without this option no badge is created, and getNewMessageIndicator then returns null.
		if (!field.params.contains("TDFieldOptionNewMessageIndicator")) {
			return;
		}

		newMessageIndicator = new FormTextLabelTextView(context);
		int size = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_new_message_indicator_size);
		LayoutParams layoutParams = new LayoutParams(size, size);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		layoutParams.addRule(CENTER_VERTICAL);
		layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_text_view_bottom_padding);
		newMessageIndicator.setLayoutParams(layoutParams);
		newMessageIndicator.setBackgroundResource(R.drawable.gardafen_textview_circle_design);
		newMessageIndicator.setVisibility(GONE);
		newMessageIndicator.setGravity(Gravity.CENTER);
		addView(newMessageIndicator);
	}

	public FormTextLabelTextView getNewMessageIndicator() {
		return newMessageIndicator;
	}

	private void setIcon() {
		int imageId = Misc.getImageResourceId(context, field.image);

		// A zero id means no drawable matched field.image, so the row gets no icon and iconViewId
		// stays -1.
		if (imageId == 0) {
			return;
		}

		icon = new ImageView(context);
		icon.setImageResource(imageId);
		icon.setColorFilter(fieldColor);

		// 25 dp in pixels, e.g. a density of 2 gives a 50 by 50 pixel icon.
		int size = Math.round(25 * getResources().getDisplayMetrics().density);

		LayoutParams layoutParams = new LayoutParams(size, size);
		layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(CENTER_VERTICAL);

		icon.setLayoutParams(layoutParams);

		iconViewId = View.generateViewId();
		icon.setId(iconViewId);

		addView(icon);
	}

	/**
	 * Builds a line across the row, inset by the button padding on both sides and as thick as the
	 * general separator, pinned to the parent edge named by alignment.
	 */
	private View getSeparatorView(int alignment) {
		View view = new View(context);
		view.setBackgroundColor(getResources().getColor(R.color.menu_separator));

		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
		layoutParams.rightMargin = layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
		layoutParams.addRule(alignment);

		view.setLayoutParams(layoutParams);

		return view;
	}


	private void setLabel() {
		label = new TextView(context);
		if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
			label.setText(field.title.toUpperCase());
		} else {
			label.setText(field.title);
		}

		setTextSize();

		label.setTextColor(Color.BLACK);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(CENTER_VERTICAL);

		if (iconViewId != -1) {
			// A 12 dp gap after the icon, e.g. 36 pixels at density 3.
			layoutParams.leftMargin = Math.round(12 * getResources().getDisplayMetrics().density);
			layoutParams.addRule(RIGHT_OF, iconViewId);
		} else {
			layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
		}

		label.setLayoutParams(layoutParams);
		label.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));

		addView(label);
	}

	/**
	 * Applies the full call-to-action font to the label, not just a size; onConfigurationChanged
	 * calls it again.
	 */
	private void setTextSize() {
		TDFont.setFont(label, TDFonts.callToActionButtonFont());
	}

	private void setLeftBar() {
		leftBar = new View(context);

		LayoutParams layoutParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_bar_width), LayoutParams.MATCH_PARENT);

		int separatorSize = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
		// Margins equal to the separator thickness keep the full-height bar from covering the top
		// and bottom separator lines.
		layoutParams.topMargin = layoutParams.bottomMargin = separatorSize;

		layoutParams.addRule(ALIGN_PARENT_LEFT);

		leftBar.setLayoutParams(layoutParams);

		leftBar.setBackgroundColor(fieldColor);
		// INVISIBLE rather than GONE keeps the bar's space, so nothing shifts when setActive
		// toggles it.
		leftBar.setVisibility(INVISIBLE);
		addView(leftBar);
	}

	@Override
	public Field getField() {
		return field;
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	@Override
	public void conditionalFieldAction() {

	}

	/**
	 * A menu row holds no value, so reads return null and setFieldValue ignores its argument.
	 */
	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public void setFieldValue(Object object) {
	}

	@Override
	public void onConfigurationChanged() {
		setTextSize();
		applyLayoutParams();
	}

	/**
	 * Height always comes from the menu button dimension. Margins are field.padding scaled by
	 * ApiInstance.density, with field.topMargin added unscaled to the top; padding 8 on each side,
	 * density 2 and topMargin 10 give margins of 16, 26, 16 and 16 pixels.
	 */
	private void applyLayoutParams() {
		layoutParams.height = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_height);

		layoutParams.setMargins(
				Math.round(field.padding.left * ApiInstance.density),
				Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
				Math.round(field.padding.right * ApiInstance.density),
				Math.round(field.padding.bottom * ApiInstance.density));

		setLayoutParams(layoutParams);
	}

	public void setActive(boolean active) {
		leftBar.setVisibility(active ? VISIBLE : INVISIBLE);
	}
}
