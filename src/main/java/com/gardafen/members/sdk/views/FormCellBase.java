/*
 * An abstract form row that lays out one Field as a RelativeLayout with a title label, top and
 * bottom separator lines, and margins derived from the field's padding and option flags. The
 * constructor links the Field back to this view, and subclasses then build their children.
 * setLayoutParams and addTitleLabel must run before addBottomBorder, because the bottom border
 * aligns to the title label's id. Focus changes recolor both separators through setHighlighted and
 * getBorderColor, using the screen's bar color while focused and gray otherwise.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public abstract class FormCellBase extends RelativeLayout implements FieldValueHandler {
    protected Field field;
    public ImageView checkButton;
    protected View topBorder, bottomBorder;
    protected TextView titleLabel;
    protected float density;
    protected MainActivity mainAct;

    public FormCellBase(MainActivity mainAct, Field field) {
        super(mainAct);
        // Screen density converts the dp values in field.padding to pixels; for example, 8 dp at
        // density 2 gives 16 px.
        density = mainAct.getResources().getDisplayMetrics().density;
        this.mainAct = mainAct;
        this.field = field;
        // Stores this view on the Field so code holding only the Field can reach the cell.
        this.field.view = this;
        // Below API 26 the text-field background drawable is applied to the whole row.
        if(Build.VERSION.SDK_INT < 26) {
            setBackgroundResource(R.drawable.gardafen_bg_text_field);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus always clears the highlight, but gaining focus highlights only outside
        // touch mode, as with keyboard or directional navigation.
        if(!gainFocus)
            setHighlighted(false);
        else if(!isInTouchMode())
            setHighlighted(true);
    }

    protected void addTopBorder() {
        topBorder = new View(mainAct);
        RelativeLayout.LayoutParams bvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        topBorder.setLayoutParams(bvlp);
        topBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(topBorder);
    }

    protected void addBottomBorder() {
        bottomBorder = new View(mainAct);
        bottomBorder.setId(R.id.cell_bottom_border);
        RelativeLayout.LayoutParams bvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        // Reads titleLabel's id, so addTitleLabel has to have run first; the line sits on the
        // title label's bottom edge.
        bvlp.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
        bottomBorder.setLayoutParams(bvlp);
        bottomBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(bottomBorder);
    }

    protected void setLayoutParams() {
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The bottom margin is the field's bottom padding in pixels less one separator thickness;
        // for example, 12 dp at density 2 is 24 px, minus a 1 px separator gives 23.
        int bottomPadding = (int) Math.round(field.padding.bottom * density) - getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

        if (field.params.contains("TDFieldOptionIndent")) {
            // An indented field gets twice the standard side margin on both sides.
            sidePadding *= 2;
        }

        //margin override for footer fields
        if(field.isFooter()) {
            sidePadding = 0;
        }

        //vertical spacing for conditional dropdown switches
        if(field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
            // Only the first switch in a conditional dropdown group gets a top margin, and only
            // when vertical padding is not skipped. field.topMargin is written here and read when
            // the margins are built below.
            if(field.params.contains("TDFieldOptionDropdownFirst") && !field.params.contains("TDFieldOptionSkipVerticalPadding")) {
                field.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
            }
            else {
                field.topMargin = 0;
            }
            // For conditional switches the bottom margin is a fixed vertical field margin instead
            // of the padding-based value.
            bottomPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
        }

        MarginLayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each horizontal margin is the side margin plus that side's padding; for example, a side
        // margin of 16 px and a left padding of 4 dp at density 2 give 24 px. The top margin adds
        // field.topMargin to the top padding.
        plp.setMargins(sidePadding + (int)Math.round(field.padding.left*density), (int) Math.round(field.padding.top*density) + field.topMargin, sidePadding + (int)Math.round(field.padding.right*density), bottomPadding);
        setLayoutParams(plp);
    }

    protected void addTitleLabel() {
        addTitleLabel(Color.BLACK);
    }

    protected void addTitleLabel(int textColor) {
        titleLabel = new TextView(mainAct);
        titleLabel.setMinimumHeight(mainAct.pixDimen(R.dimen.gardafen_cell_height));
        LayoutParams tlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (checkButton != null) {
            // The title stops at the check button only when a subclass created checkButton before
            // this call; otherwise it keeps a 20 dp gap on the right.
            tlp.addRule(RelativeLayout.LEFT_OF, checkButton.getId());
        } else {
            tlp.rightMargin = Math.round(density*20);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_title_padding);
        titleLabel.setPadding(padding, padding, padding, padding);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        // The borders and the check button align to this id, so it must be set before those views
        // are added.
        titleLabel.setId(R.id.cell_check_title_label);
        titleLabel.setLayoutParams(tlp);
        setTextSize();
        titleLabel.setTextColor(textColor);
        titleLabel.setGravity(Gravity.CENTER_VERTICAL);
        titleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        addView(titleLabel);

    }

    protected void setTextSize() {
        TDFont.setFont(titleLabel, TDFonts.fieldBodyFont());
    }

    @Override
    public int getBottomMargin() {
        int extraMargin = 0;
        // Only the field flagged as last gets extra space below it; every other field returns 0.
        if (field.params.contains("TDFieldOptionIsLast")) {
            extraMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding);
        }
        return extraMargin;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the title font so the text size follows configuration changes.
        setTextSize();
    }

    protected void setHighlighted(boolean highlighted) {
        int color = getBorderColor(highlighted);
        topBorder.setBackgroundColor(color);
        bottomBorder.setBackgroundColor(color);
    }

    /**
     * When highlighted, the screen's bar color is used, falling back to the light green resource
     * when the field or its screen is absent.
     */
    protected int getBorderColor(boolean highlighted) {
        int color;

        if(highlighted) {
            if(field == null || field.screen == null) {
                color = getResources().getColor(R.color.lightGreenColor);
            }
            else {
                color = ColorUtils.colorForColorString(mainAct, field.screen.barColor);
            }
        } else {
            color = getResources().getColor(R.color.secondaryGrayColor);
        }

        return color;
    }
}
