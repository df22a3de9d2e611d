/*
 * A footer button that lays out an optional drawable icon and an optional bold label in one
 * horizontal row, built entirely in the constructor from a Field's options, name, image, colors
 * and title. The static create method builds the button and attaches it to a parent through the
 * UIFactory helpers. Clicks are forwarded to field.clickActionListener. onTouchEvent drives a
 * pressed look and fires the click on release, and setEnabled greys both parts. The label's
 * resting color is kept in labelColor so the press and disable states can restore it, and
 * onConfigurationChanged re-applies the font size and margins.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

public final class FooterIconButton extends LinearLayout implements FieldValueHandler {
    private ImageView icon;
    private FormTextLabelTextView labelView;
    private Field field;
    private Context context;
    public static String TYPE = "footerIconButton";
    /**
     * Resting label color: black unless the field's textColor is set. The pressed, disabled and
     * re-enabled states all return to it.
     */
    private int labelColor;

    protected LinearLayout.LayoutParams layoutParams;
    /**
     * The listener is read from the field at click time, not when the button is built, so a
     * listener attached to the field later still receives clicks.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(field.clickActionListener != null)
                field.clickActionListener.onFieldClicked(field);
        }
    };

    /**
     * Returns whatever addFieldWithParams reports. For ConstraintLayout parents, the field's
     * layout params are applied after the view has been added.
     */
    public static boolean create(Context ctx, ViewGroup viewGroup, Field f, int width) {
        FooterIconButton fB = new FooterIconButton(ctx, f);
        boolean wasFieldViewCreated = UIFactory.Helpers.addFieldWithParams(ctx, viewGroup, width, fB, f);
        if(viewGroup instanceof ConstraintLayout){
            UIFactory.Helpers.applyFieldLayoutParams(ctx, f);
        }
        return wasFieldViewCreated;
    }

    public FooterIconButton(Context ctx, Field f) {
        super(ctx);
        labelColor = Color.BLACK;
        context = ctx;
        field = f;
        // The first matching option wins, checked in the order center, right, left; with none of
        // them the gravity stays unset.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (f.params.contains("TDFieldOptionCenter")) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (f.params.contains("TDFieldOptionRight")) {
            layoutParams.gravity = Gravity.RIGHT;
        }else if (f.params.contains("TDFieldOptionLeft")) {
            layoutParams.gravity = Gravity.LEFT;
        }
        // Must run after field and layoutParams are assigned, because applyLayoutParams returns
        // early while either is null.
        applyLayoutParams();
        setGravity(Gravity.CENTER_VERTICAL);

        //add icon as first element of the layout
        if(f.name.equals("activateButton")) {
            // Two field names get fixed icons. Any other field looks up a drawable by its image
            // name, lowercased with hyphens turned into underscores, so "Star-Outline" becomes
            // "star_outline".
            addIconWithResource(R.drawable.icn_activate);
        } else if(f.name.equals("loginButton")) {
            addIconWithResource(R.drawable.icn_lock);
        } else {
            int res = ctx.getResources().getIdentifier(f.image.toLowerCase().replace("-","_"), "drawable", ctx.getPackageName());
            // getIdentifier returns 0 when no such drawable exists, and then the row is built
            // without an icon.
            if (res != 0) {
                addIconWithResource(res);
            }
        }

        // set the label's color
        if (!f.textColor.isEmpty()) {
            labelColor = ColorUtils.colorForColorString(ctx, f.textColor);
        }

        //add label, if present
        if(!f.title.isEmpty()) {
            labelView = new FormTextLabelTextView(ctx, f);
            labelView.setText(f.title);
            if(ApiInstance.isAutomatedTesting) labelView.setContentDescription("_FooterIconButton|" + f.title);

            //force the font size
            setTextSize();
            labelView.setPadding(getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_left_padding),
                    getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_top_padding), 0, 0);
            labelView.setDefaultKerning();
            // Clears any click listener on the label so that taps are handled by this container's
            // listener.
            labelView.setOnClickListener(null);

            addView(labelView);
            // MATCH_PARENT lets the label take the row width left over after the icon.
            LinearLayout.LayoutParams labelLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelView.setLayoutParams(labelLayoutParam);
            labelView.setTextColor(labelColor);
        }

        //now UI work is done, set it up to listen for clicks.
        setFocusable(true);
        // With descendants blocked, the icon and label cannot take focus, so the row is a single
        // focus target.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setContentDescription(labelView != null ? labelView.getContentDescription() : null);
        setOnClickListener(clickListener);
        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
        ViewCompat.setAccessibilityDelegate(this, new ActionableLabelAccessibilityDelegate(this, f, labelView));
        // set field view
        field.view = this;
    }

    private void applyLayoutParams() {
        if(field == null || layoutParams == null) {
            return;
        }

        //Default to adding normal margin. Footer fields get none.
        int xMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.isFooter()) {
            xMargin = 0;
        }

        //set top margin based on field spacer
        int topMargin = field.topMargin;

        // Field padding is in density-independent units, converted and rounded. Example:
        // padding.left 8 at density 2.0 gives 16 px plus xMargin. The bottom margin gets neither
        // xMargin nor topMargin.
        layoutParams.setMargins(xMargin + Math.round(field.padding.left * ApiInstance.density), topMargin + Math.round(field.padding.top * ApiInstance.density), xMargin + Math.round(field.padding.right * ApiInstance.density), Math.round(field.padding.bottom * ApiInstance.density));

        // adjust left and right margin for the chat style
        if (field.params.contains("TDFieldOptionStyleChat")) {
            // Chat style replaces the left and right margins computed above with sizes taken from
            // ChatBubble, dropping the field's horizontal padding.
            layoutParams.leftMargin = ChatBubble.getIconMargin() * 2 + ChatBubble.getIconSize();
            layoutParams.rightMargin = ChatBubble.getMarginLabel() * 2;
        }


        setLayoutParams(layoutParams);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-enabling restores labelColor and re-applies the tint. Disabling paints both the label
        // and the icon light grey.
        if (enabled) {
            if(labelView != null) {
                labelView.setTextColor(labelColor);
                labelView.setClickable(true);
            }
            if(icon != null) {
                setIconTint();
            }
        } else {
            if(labelView != null) {
                labelView.setTextColor(Color.LTGRAY);
                labelView.setClickable(false);
            }
            if(icon != null) {
                icon.setColorFilter(Color.LTGRAY);
            }
        }
    }

    public ImageView getIcon() {
        return icon;
    }

    private void addIconWithResource(int resource) {
        icon = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(iconParams);
        icon.setImageResource(resource);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setIconTint();
        addView(icon);
    }

    /**
     * Dereferences icon, so it may only be called once an icon exists. The internal callers
     * guarantee this, and an empty field color leaves the icon untinted.
     */
    public void setIconTint() {
        if (!field.color.isEmpty()) {
            int color = ColorUtils.colorForColorString(context, field.color);
            icon.setColorFilter(color);
        }
    }

    /**
     * Nothing to do here for this button.
     */
    @Override
    public void conditionalFieldAction() {

    }

    // Handles touches: shows the pressed state and performs a click on release
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, or while disabled, normal view touch handling applies.
        if (field.clickActionListener == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }

        // DOWN and MOVE show the pressed look; UP, CANCEL and any other action clear it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setPressedState(true);
        } else {
            setPressedState(false);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // callOnClick runs clickListener. Returning true for every action consumes the event,
            // so this view keeps receiving the rest of the gesture.
            callOnClick();
        }
        return true;
    }

    // Sets the states of colors on label and button for the case of a click event
    private void setPressedState(boolean pressedState) {
        if (pressedState) {
            // 0.55 alpha dims the icon while pressed, and the label switches to a highlight
            // derived from labelColor.
            if (icon != null) icon.setAlpha(0.55f);
            if (labelView != null) labelView.setTextColor(ColorUtils.getHighlightColor(labelColor));
        } else {
            if (icon != null) icon.setAlpha(1f);
            if (labelView != null) labelView.setTextColor(labelColor);
        }
    }

    private void setTextSize() {
        TDFont font = TDFonts.fieldBodyFont().inBold();
        // When limitFontScale reports true for this field, setFont is given the extra factor 1.2f.
        if(TDFont.limitFontScale(field)) {
            TDFont.setFont(labelView, font, 1.2f);
        } else {
            TDFont.setFont(labelView, font);
        }
    }

    @Override
    public int getBottomMargin() {
        // Reports no extra bottom spacing; vertical spacing comes only from the margins set in
        // applyLayoutParams.
        return 0;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Both the font and the margins depend on resources and density, so they are recomputed
        // after a configuration change.
        setTextSize();
        applyLayoutParams();
    }

    @Override
    public void setFieldValue(Object value){}

    @Override
    public Object getFieldValue(){return null;}
}
