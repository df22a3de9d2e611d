/*
 * Lays out one list row in a FrameLayout from a FieldOption: a fixed-width, right-aligned marker
 * (a bullet by default) and a text view offset to its right that renders the option's text and
 * links. updateLayout derives every width and margin from the fixed dp values in iconWidth and
 * listItemPadding. ListView calls it again after it changes the marker text or the font.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

final public class ListItemView extends FrameLayout {

    FormTextLabelTextView listItemIcon;
    FormTextLabelTextView listItemText;

    public ListItemView(@NonNull ActivityBase context, FieldOption option, IFieldControllerActions controller) {
        super(context);
        listItemIcon = new FormTextLabelTextView(getContext());
        listItemIcon.setText("\u2022");

        // The bullet or number is skipped by accessibility services, so only the item text is
        // read.
        listItemIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(listItemIcon);

        // Wraps the option's text and links in a new Field so FormTextLabelTextView can render
        // them with the controller.
        Field catTitle = new Field();
        catTitle.title = option.text;
        catTitle.links = option.links;
        listItemText = new FormTextLabelTextView(context,catTitle, controller);
        addView(listItemText);

        updateLayout();
    }


    public void updateLayout() {
        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The text starts after the marker plus the gap: (30 + 10) dp, e.g. 80 px at density 2.
        layoutParams.leftMargin = Math.round((float) (iconWidth() + listItemPadding()) * getResources().getDisplayMetrics().density);

        listItemText.setLayoutParams(layoutParams);

        //Icon Text layout
        FrameLayout.LayoutParams iconTextLayoutParams = new LayoutParams(
                Math.round(iconWidth() * (float) getResources().getDisplayMetrics().density),
                LayoutParams.WRAP_CONTENT);

        

        listItemIcon.setLayoutParams(iconTextLayoutParams);
        // Right gravity pushes the marker against the gap next to the text.
        listItemIcon.setGravity(Gravity.RIGHT);

        //Trim the right side of the bullet point so it sits closer to the text
        if (listItemIcon.getText().equals("\u2022")) {
            ViewGroup.LayoutParams existingLayoutParams = listItemIcon.getLayoutParams();

            existingLayoutParams.width -= Math.round(3.0f * getResources().getDisplayMetrics().density);
        }
    }

    public float iconWidth() {
        return 30;
    };

    public float listItemPadding() {
        return 10;
    };
}
