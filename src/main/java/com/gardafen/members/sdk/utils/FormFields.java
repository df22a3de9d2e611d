/*
 * Works out how much top margin a new field view should get inside a parent layout, and builds
 * ImageViews from drawable resource names. The margin comes from the view placed just before the
 * new field, which supplies its own bottom margin. A child tagged with container_key is looked
 * through to its last child, so spacing follows the nested group's final view. Drawable names are
 * normalized before they are looked up in the app package, and a name that doesn't resolve yields
 * null instead of a view.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.Container;
import com.gardafen.members.sdk.views.BarImageView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ChatBubble;
import com.gardafen.members.sdk.views.ChatPrompt;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.ListView;
import com.gardafen.members.sdk.views.SettingsButton;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

public final class FormFields {

    /**
     * fieldId acts as a child index: -1 means the previous field is the last existing child, and
     * any other value n means the child at n-1. A null parent or a Container parent gives 0.
     */
    public static int getFieldTopMargin(ViewGroup groupViewParent,
                                        int fieldId) {
        if (groupViewParent == null) {
            return 0;
        }
        if (groupViewParent instanceof Container) {
            return 0;
        }

        // An empty parent means the new field comes first, so it gets the context's top padding
        // instead of a neighbour's margin.
        if (groupViewParent.getChildCount() == 0) {
            return Misc.getTopPadding(groupViewParent.getContext());
        }

        View prevField;
        if (fieldId == -1) {
            prevField = groupViewParent.getChildAt(
                    groupViewParent.getChildCount() - 1);
        } else {
            // A fieldId of 0 gives index -1, and ViewGroup.getChildAt returns null for an
            // out-of-range index, so both cases fall through to the top padding below.
            prevField = groupViewParent.getChildAt(fieldId - 1);
        }
        if (prevField == null) {
            return Misc.getTopPadding(groupViewParent.getContext());
        }

        // A tagged wrapper group stands in for its last child. For example, a tagged group holding
        // a header and then a button yields the button's bottom margin. An empty tagged group is
        // checked as itself.
        if (prevField.getTag(R.id.container_key) != null &&
                (prevField instanceof ViewGroup)) {
            ViewGroup viewGroup = (ViewGroup) prevField;
            if (viewGroup.getChildCount() > 0) {
                prevField = viewGroup.getChildAt(viewGroup.getChildCount() - 1);
            }
        }

        // The type checks run in this order and the first match supplies the margin. A view that
        // matches none of them gives 0.
        if (prevField instanceof CallToActionButton) {
            if (prevField instanceof SettingsButton) {
                SettingsButton settingsButton = (SettingsButton) prevField;
                return settingsButton.getBottomMargin();
            } else {
                CallToActionButton callToActionButton =
                        (CallToActionButton) prevField;
                return callToActionButton.getBottomMargin();
            }
        } else if (prevField instanceof HeaderLabel) {
            HeaderLabel headerLabel = (HeaderLabel) prevField;
            return headerLabel.getBottomMargin();
        } else if (prevField instanceof ChatBubble) {
            ChatBubble chatBubble = (ChatBubble) prevField;
            return chatBubble.getBottomMargin();
        } else if (prevField instanceof ListView) {
            ListView listView = (ListView) prevField;
            return listView.getBottomMargin();
        } else if (prevField instanceof FormTextLabel) {
            FormTextLabel formTextLabel = (FormTextLabel) prevField;
            return formTextLabel.getBottomMargin();
        } else if (prevField instanceof FormTextLabelTextView) {
            FormTextLabelTextView formTextLabelTextView = (FormTextLabelTextView) prevField;
            return formTextLabelTextView.getBottomMargin();
        } else if (prevField instanceof FieldValueHandler) {
            FieldValueHandler fieldValueHandler = (FieldValueHandler) prevField;
            return fieldValueHandler.getBottomMargin();
        } else if (prevField instanceof ChatPrompt) {
            ChatPrompt chatPrompt = (ChatPrompt) prevField;
            return chatPrompt.getBottomMargin();
        }

        return 0;
    }

    /**
     * Bases the margin on the current last child, which suits a field that is about to be
     * appended.
     */
    public static int getFieldTopMargin(ViewGroup groupViewParent) {
        return getFieldTopMargin(groupViewParent, -1);
    }

    /**
     * Lower-cases the name and turns hyphens into underscores, so "Icon-Home" is looked up as
     * drawable "icon_home". getIdentifier returns 0 when no such drawable exists, and a null name
     * throws here.
     */
    public static int getResourceId(Context context,
                                    String resourceName) {
        resourceName = resourceName.toLowerCase();
        resourceName = resourceName.replace("-", "_");
        return context.getResources().getIdentifier(
                resourceName,
                "drawable",
                context.getPackageName());
    }

    public static ImageView getImageViewForResourceName(Context context,
                                                        String resourceName) {
        // A zero id means the name didn't resolve, so the caller gets null and must check for it
        // before adding the view.
        int resourceId = getResourceId(context, resourceName);
        if (resourceId != 0) {
            ImageView imageView =
                    new ImageView(context);
            ViewGroup.LayoutParams imageViewLayoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(imageViewLayoutParams);
            imageView.setImageResource(resourceId);
            return imageView;
        } else {
            return null;
        }
    }

    public static BarImageView getBarImageViewForResourceName(Context context,
                                                              Field field) {
        // Same lookup as above, but the name comes from field.image and the Field is handed to the
        // BarImageView.
        int resourceId = getResourceId(context, field.image);
        if (resourceId != 0) {
            BarImageView imageView = new BarImageView(context, field);
            ViewGroup.LayoutParams imageViewLayoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(imageViewLayoutParams);
            imageView.setImageResource(resourceId);
            return imageView;
        } else {
            return null;
        }
    }
}
