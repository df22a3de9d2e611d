/*
 * Builds a tappable row for a Field: a leading icon, a label, a trailing caret and a hidden
 * progress spinner, all inside a RelativeLayout, and attaches it to a parent through UIFactory
 * helpers. The constructor reads sizes, colors and font settings from field_data first, because
 * the icon, caret and label builders use them. The label is built last because it is positioned
 * right of the icon's id and left of the caret's id. Margins scale with ApiInstance.density and
 * are recomputed on configuration changes, taps go to field.clickActionListener, and the spinner
 * takes the caret's place while an activity indicator runs.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ButtonUtils;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import org.json.JSONObject;

public class IconButton extends RelativeLayout implements FieldValueHandler, IndicatorViewActions {

    // IconButton view creator
    public static String TYPE = "iconButton";

    /**
     * Always returns true; the button is placed at position fieldNumber in the parent before the
     * field-level layout params are applied.
     */
    public static boolean create(Context context, ViewGroup view, Field field, int fieldNumber) {
        IconButton iconButton = new IconButton(context, field);

        UIFactory.Helpers.addToRootView(iconButton, view, fieldNumber);

        UIFactory.Helpers.applyFieldLayoutParams(context, field);

        return true;
    }

    // IconButton

    private Context context;
    /**
     * The constructor stores this view in field.view so code that holds the Field can reach the
     * button.
     */
    private Field field;
    // app user assets
    private TextView label;
    private ImageView icon;
    public ImageView caret;
    private ProgressSpinner spinner;
    /**
     * Stays 0 when field.image is empty or names no drawable, and is applied to the icon again
     * each time the icon layout is refreshed.
     */
    private int iconResourceId;
    /**
     * Nullable so that a missing "iconColor" key means no tint at all.
     */
    private Integer iconColor;

    // Layout
    private LinearLayout.LayoutParams layoutParams;
    /**
     * In dp; it becomes the icon's minimum height, e.g. 80 at density 2 gives 160 px.
     */
    private final int DEFAULT_HEIGHT = 80;
    private int height = DEFAULT_HEIGHT;
    /**
     * In dp; getHorizontalPadding converts it for the icon margins, the caret's left margin and
     * the spinner's right margin.
     */
    private final int DEFAULT_H_PADDING = 10;
    private int hPadding = DEFAULT_H_PADDING;

    private RelativeLayout.LayoutParams caretLayoutParams;
    private RelativeLayout.LayoutParams labelLayoutParams;
    private RelativeLayout.LayoutParams iconLayoutParams;
    private RelativeLayout.LayoutParams spinnerLayoutParams;

    /**
     * The value -1 means "not set", and setTextSize then keeps the size of the bold base font.
     */
    private float fontSize = -1;
    /**
     * White doubles as "not set": setCaret replaces a white caret color with the brand primary
     * color, so an explicit white from field_data also ends up as the brand color.
     */
    private int caretColor = Color.WHITE;
    private String fontWeight = null;

    public IconButton(Context context, Field field) {
        super(context);

        this.context = context;
        this.field = field;

        // Track the view
        field.view = this;

        // Base layout is a LinearLayout
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); // width, height

        // Set the field data values
        setValues();

        // Build the UI

        // Set the leading icon

        setIcon();

        // Spinner

        setProgressSpinner();

        // Set the trailing caret

        setCaret();

        // Set the button label
        setLabel();

        // Set custom field color background
        setColor();

        // Runs after every child exists, because it refreshes the icon, label, caret and spinner
        // params as well as this view's own margins.
        applyLayoutParams();

        // With no clickActionListener the tap is consumed but does nothing.
        setOnClickListener(view -> {
            if (field.clickActionListener != null) {
                field.clickActionListener.onFieldClicked(field);
            }
        });
    }

    /**
     * Leaves every default in place when field_data is missing or is not a JSON object; keys that
     * are absent fall back to their defaults one by one.
     */
    private void setValues() {
        Object fieldData = field.data.get("field_data");
        if (fieldData == null || !(fieldData instanceof JSONObject)) {
            return;
        }
        JSONObject fieldDataObject = (JSONObject) fieldData;
        this.height = fieldDataObject.optInt("height", this.DEFAULT_HEIGHT);
        this.hPadding = fieldDataObject.optInt("hPadding", this.DEFAULT_H_PADDING);
        this.fontWeight = fieldDataObject.optString("fontWeight", null); // regular, light, medium, bold

        // iconColor is assigned only when the key is present, so its null default survives
        // otherwise.
        if(fieldDataObject.has("iconColor")) {
            iconColor = ColorUtils.colorForColorString(context, fieldDataObject.optString("iconColor"));
        }

        if (fieldDataObject.has("caretColor")) {
            caretColor = ColorUtils.colorForColorString(context, fieldDataObject.optString("caretColor"));
        }

        if (fieldDataObject.has("fontSize")) {
            fontSize = (float) fieldDataObject.optDouble("fontSize");
        }
    }

    /**
     * Falls back to white when field.color is empty; the chosen color goes into a state-list
     * background built by ButtonUtils.
     */
    private void setColor() {
        // default to the app User background color
        int bg = Color.WHITE;

        // Did the field specify a color?
        if (!field.color.isEmpty())
            bg = ColorUtils.colorForColorString(context, field.color);

        setBackground(ButtonUtils.createButtonAnimationStateList(bg, 0));
    }

    /**
     * When the action data asks for a HUD, through a boolean true or the integer 1, no caret is
     * created and caret stays null; setLabel, applyLayoutParams and both activity indicator
     * methods check for that null.
     */
    private void setCaret() {
        // skip setting the caret if the button's action is supposed to show a HUD
        if (field.action.data != null && (field.action.data.optBoolean("showHUD") || field.action.data.optInt("showHUD", 0) == 1)) {
            return;
        }

        caret = new ImageView(context);
        caret.setId(View.generateViewId());

        // leave the caret without an image if the field asks for none
        if (!field.params.contains("TDFieldOptionNoImage")) {
            caret.setImageResource(R.drawable.icn_carrot_fwd_12);
        }

        if (caretColor != Color.WHITE) {
            caret.setColorFilter(caretColor);
        } else {
            caret.setColorFilter(ColorUtils.brandPrimaryColor(context));
        }

        // Set the layout parameters
        caretLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the right edge and centered vertically; the spinner uses the same two rules,
        // so the two overlap.
        caretLayoutParams.addRule(CENTER_VERTICAL);
        caretLayoutParams.addRule(ALIGN_PARENT_RIGHT);

        setCaretLayoutParams();

        addView(caret);
    }

    // Add progress spinner for when the button will only show a HUD on click
    private void setProgressSpinner() {
        // Starts as GONE, so it takes no space until startActivityIndicatorView shows it.
        spinner = new ProgressSpinner(context);
        spinner.setId(View.generateViewId());

        // Set the layout parameters
        spinnerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        spinnerLayoutParams.addRule(CENTER_VERTICAL);

        spinner.setVisibility(View.GONE);

        setSpinnerLayoutParams();

        addView(spinner);
    }

    private void setSpinnerLayoutParams() {
        // The spinner is made square using a single dimension resource.
        int defaultSpinnerSize = getResources().getDimensionPixelSize (R.dimen.gardafen_general_spinner_size);

        spinnerLayoutParams.width = defaultSpinnerSize;
        spinnerLayoutParams.height = defaultSpinnerSize;

        // match the spacing to the caret
        spinnerLayoutParams.setMargins(0, 0, getHorizontalPadding(), 0);

        spinner.setLayoutParams(spinnerLayoutParams);
    }

    /**
     * The tint is set before any image, so it also applies to the drawable set later by
     * setIconLayoutParams.
     */
    private void setIcon() {

        icon = new ImageView(context);
        icon.setId(View.generateViewId());

        if (iconColor != null) {
            icon.setColorFilter(iconColor);
        }
        // Get the field icon asset
        if (!field.image.isEmpty()) {
            // The drawable name comes from field.image lowercased with hyphens replaced by
            // underscores, e.g. "Card-Gift" looks up "card_gift"; getIdentifier returns 0 when no
            // drawable has that name.
            int resourceId = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());

            if (resourceId != 0) {
                iconResourceId = resourceId;

                icon.setImageResource(resourceId);
            }

        }

        // Set the layout parameters
        iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(CENTER_VERTICAL);

        setIconLayoutParams();

        addView(icon);
    }

    /**
     * Converts hPadding from dp to px, e.g. 10 at density 2.5 gives 25.
     */
    private int getHorizontalPadding() {
        return Math.round(ApiInstance.density * hPadding);
    }

    private void setLabel() {

        label = new TextView(context);

        // Set the layout parameters
        labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(CENTER_VERTICAL);
        // MATCH_PARENT width is bounded by the icon on the left and, when it exists, the caret on
        // the right; without a caret the label runs to the parent's right edge.
        labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        if (caret != null) {
            labelLayoutParams.addRule(RelativeLayout.LEFT_OF, caret.getId());
        }

        // Text is black unless field.textColor is set.
        if (field.textColor.isEmpty()) {
            label.setTextColor(Color.BLACK);
        } else {
            label.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
        }

        setLabelLayoutParams();

        // Set label text
        label.setText(field.title);
        // The id has to exist before setLabelFor can link this button to the label for
        // accessibility.
        label.setId(View.generateViewId()); // id used to aid accessibility label relationships
        setLabelFor(label.getId());

        setTextSize();

        addView(label);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {
        // NO Conditional fields on an iconButton
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Object getFieldValue() {
        // Holds no value, so null is returned and setFieldValue ignores its argument.
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
        // no value to set
    }

    /**
     * Reapplies the font and every margin, since both depend on density values that a
     * configuration change can alter.
     */
    @Override
    public void onConfigurationChanged() {

        setTextSize();
        applyLayoutParams();
    }

    // Set view layout parameters from field and local attributes
    private void applyLayoutParams() {
        // Does nothing when layoutParams is still null.
        if (layoutParams == null) {
            return; // not ready yet
        }

        int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Footer fields and fields with TDFieldOptionEdgeToEdge drop the side margin entirely.
        if (field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")) {
            leftRightMargin = 0; // override and no margin
        }

        // adjust the field padding to device pixels
        layoutParams.setMargins(
                leftRightMargin + Math.round(field.padding.left * ApiInstance.density),
                Math.round(field.padding.top * ApiInstance.density) + field.topMargin, // apply any set field.topMargin too
                leftRightMargin + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density)
        );

        setLayoutParams(layoutParams);

        setIconLayoutParams();

        setLabelLayoutParams();

        // Spinner and caret params are refreshed only when a caret was created.
        if (caret != null) {
            setSpinnerLayoutParams();
            setCaretLayoutParams();
        }
    }

    private void setCaretLayoutParams() {
        int leftMargin = getHorizontalPadding();
        // The right margin is a fixed 15 dp, e.g. 45 px at density 3, while the left margin
        // follows hPadding.
        caretLayoutParams.setMargins(leftMargin, 0, Math.round(15f * ApiInstance.density), 0);
        caret.setLayoutParams(caretLayoutParams);
    }

    private void setIconLayoutParams() {
        icon.setMinimumHeight(Math.round(height * ApiInstance.density));

        // Setting the resource again after the minimum height changes sizes the asset to the view
        // size.
        icon.setImageResource(iconResourceId); // sizes the asset to the view size

        int leadMargin = getHorizontalPadding();
        iconLayoutParams.setMargins(leadMargin, 0, leadMargin, 0);
        icon.setLayoutParams(iconLayoutParams);
    }

    private void setLabelLayoutParams() {
        int topBottomMargins = getResources().getDimensionPixelSize(R.dimen.gardafen_general_label_vertical_margin);
        // Horizontal margins stay 0 because the icon's right margin already provides the gap
        // before the text.
        labelLayoutParams.setMargins(0, topBottomMargins, 0, topBottomMargins);
        label.setLayoutParams(labelLayoutParams);
    }

    /**
     * Starts from the bold font; fontSize is multiplied by ApiInstance.scaledDensity, e.g. 16 at
     * 2.0 gives 32. Only "medium" and "light" change the weight, and any other fontWeight value
     * keeps the bold font.
     */
    private void setTextSize() {
        TDFont parsedFont = TDFonts.boldFont();
        // set the size
        if (fontSize != -1) {
            parsedFont.setSize(fontSize * ApiInstance.scaledDensity);
        }

        // set the font weight
        if (fontWeight != null && !fontWeight.isEmpty()) {
            switch (fontWeight) {
                case "medium":
                    parsedFont.inMedium();
                    break;
                case "light":
                    parsedFont.inLight();
                    break;
            }
        }

        TDFont.setFont(label, parsedFont);
    }

    @Override
    public void startActivityIndicatorView() {
        // show the spinner and hide the caret
        if (caret == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the caret's space, so the label does not shift while
        // the spinner shows.
        caret.setVisibility(View.INVISIBLE); // use invisible so layout positioning is maintained
        // match the spinner color to the button color
        if (field != null) {
            spinner.setColorByFieldColor(field.color);
        }
        spinner.setVisibility(View.VISIBLE);
        // Lets screen readers announce that the button is busy.
        announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        // Does nothing without a caret, just as the start method does, and otherwise puts the
        // caret back and removes the spinner from layout.
        if (caret == null) {
            return;
        }
        caret.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button returns false without passing the event on, so it does not consume
        // touches and never reaches the click listener.
        if (!this.isEnabled()) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
