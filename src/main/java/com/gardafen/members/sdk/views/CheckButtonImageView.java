/*
 * Image view whose accessibility description announces checkbox state when TalkBack is on and
 * automated testing is off. Inside a FormCellWithCheckMultiple parent, the state phrase is
 * appended to the existing description. Anywhere else, the phrase replaces it. Null or empty
 * descriptions are returned unchanged.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.gardafen.members.sdk.ApiInstance;

public final class CheckButtonImageView extends ImageView {
    public CheckButtonImageView(Context context) {
        super(context);
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {
        // An unset or empty description gets no state phrase, so an unlabeled view stays
        // unlabeled.
        if (super.getContentDescription() != null && !super.getContentDescription().toString().isEmpty()) {
            String string = super.getContentDescription().toString();
            if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
                if (getParent() instanceof FormCellWithCheckMultiple) {
                    if (isSelected()) {
                        string += " checkbox, selected. Double tap to activate.";
                    } else {
                        string += " checkbox, not selected. Double tap to activate.";
                    }
                } else if (isSelected()) {
                    string = "checkbox, selected. Double tap to activate.";
                } else {
                    string = "checkbox, not selected. Double tap to activate.";
                }
            }
            return string;
        }

        return super.getContentDescription();
    }
}
