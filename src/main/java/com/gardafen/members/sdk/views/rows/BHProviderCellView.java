/*
 * Builds a list row for a provider from a ProviderTableRowData. The constructor stores its inputs,
 * inflates the provider row layout into rowView, tags the row with its data and then runs
 * performSetup. performSetup tints the capability icons and fills the provider views: location,
 * photo, languages, profile button, specialties, availability and the vpcp label. It then runs the
 * shared TableRow handlers, which wire clicks and colors and add the row to its container. Several
 * provider steps add RelativeLayout rules to the same sub-label view, so their order decides the
 * final layout. Views found during setup are kept in fields so onConfigurationChanged can reapply
 * fonts and text size to the ones that are visible.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TooltipManager;
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;

public final class BHProviderCellView extends TableRow {
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    /**
     * Row position received as rowCount; it is forwarded to handleBackgroundColor and
     * handleViewFinalizingTasks.
     */
    private int counter;
    /**
     * Stays null unless the data has a non-empty vpcpLabel, and both handleProviderImage and
     * handleProviderVpcpLabel use that null to skip the label entirely.
     */
    private TextView providerVpcpLabelView;
    private ImageView iconAcceptsVideo;
    private ImageView iconAcceptsPhone;
    private ImageView iconCanPrescribe;
    private TextView providerProfileButton;
    private TextView providerAvailableNow;
    private TextView providerLanguageView;
    private TextView providerLocationView;

    public BHProviderCellView(MainActivity mainActivity, TableRowData rowData, ListViewController listViewController, LinearLayout showMoreViewsContainer, int rowCount) {
        super(mainActivity);
        this.rowData = rowData;
        this.mainActivity = mainActivity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = rowCount;

        // initView must run before performSetup, because every setup step looks up child views
        // that only exist once the layout has been inflated and added.
        initView();

        // Stores the row data on the view under table_row_key, so code holding only the view can
        // read it back with getTag(R.id.table_row_key).
        setTag(R.id.table_row_key, this.rowData);


        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout's root layout params are not applied here;
        // the view is attached to this row by addView below.
        rowView = inflater.inflate(R.layout.gardafen_row_list_view_bh_provider, null);
        // Lets the inflated content mirror the pressed and selected state of this row, so
        // state-based drawables in the layout react to touches on the row.
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    @Override
    protected void performSetup() {
        // Runs before the null check so the icon fields are always assigned before
        // handleProviderCapabilities touches them.
        setIconsBHIcons();
        // The cast throws if rowData is some other row type; a null rowData passes the cast and
        // skips all provider steps, but the shared handlers below still run.
        final ProviderTableRowData data = (ProviderTableRowData) rowData;

        if (data != null) {
            // Must precede handleProviderImage, which reads providerVpcpLabelView to choose
            // whether the sub-label sits below the vpcp label or directly below the photo.
            initProviderVpcpLabel(data.vpcpLabel);
            handleProviderCapabilities(data);
            handleProviderLocation(data);
            handleProviderImage(data);
            handleProviderLanguage(data);
            handleProfileButton(data);
            // Can set rowData.showCarrot and rowData.enabled to false, and it runs before the
            // shared handlers below, so they receive rowData with those flags already changed.
            handleProviderSpecialties(data);
            // Runs after handleProviderImage; both add a BELOW rule to the sub-label params, and
            // addRule replaces the earlier anchor for the same verb, so with availableNow set the
            // sub-label ends up below the availability label.
            handleProviderAvailability(data);
            handleProviderVpcpLabel(data);
        }

        this.setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSublabel(rowData);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        // Runs last, after all content, rules and colors have been applied.
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    /**
     * All three icons get the brand primary color; their visibility comes from the layout and from
     * handleProviderCapabilities.
     */
    private void setIconsBHIcons() {
        int primaryColor = ColorUtils.brandPrimaryColor(mainActivity);
        iconAcceptsVideo = (ImageView) rowView.findViewById(R.id.bh_row_accepts_video);
        iconAcceptsVideo.setColorFilter(primaryColor);

        iconAcceptsPhone = (ImageView) rowView.findViewById(R.id.bh_row_accepts_phone);
        iconAcceptsPhone.setColorFilter(primaryColor);

        iconCanPrescribe = (ImageView) rowView.findViewById(R.id.bh_row_can_prescribe);
        iconCanPrescribe.setColorFilter(primaryColor);
    }

    private void handleProfileButton(final ProviderTableRowData data) {
        int primaryColor = ColorUtils.brandPrimaryColor(mainActivity);
        providerProfileButton = (TextView) this.findViewById(R.id.bh_row_profile);
        providerProfileButton.setTextColor(primaryColor);
        providerProfileButton.setText(ApiInstance.activityHelper.getLocalizedString("Profile"));
        String profileAccessibilityLabel = createProviderProfileAccessibilityLabel(data);
        // Screen readers hear "Profile for <name>" instead of the bare visible text "Profile".
        setAccessibilityDelegate(providerProfileButton, profileAccessibilityLabel);
        // Separate from the row's own click listener; tapping the button opens the detail view for
        // the row's raw JSON.
        providerProfileButton.setOnClickListener(v -> listViewController.openDetailView(rowData.rawData));
    }

    private String createProviderProfileAccessibilityLabel(ProviderTableRowData data) {
        return StringUtils.localizedOrDefault("Profile for %s", data.nameLabel);
    }

    /**
     * Sets the accessibility delegate to announce the accessibilityLabel.
     *
     * @param view               The view to set the delegate to.
     * @param accessibilityLabel Dynamic label that describes the provider profile click.
     */
    private void setAccessibilityDelegate(final TextView view, final String accessibilityLabel) {
        ViewCompat.setAccessibilityDelegate(view, createAccessibilityDelegate(view, accessibilityLabel));
    }

    /**
     * Returns the default TDTextAccessibilityDelegate.
     *
     * @param view,               The view to create the delegate for.
     * @param accessibilityLabel, Dynamic label that describes the provider profile click.
     * @return A TDTextAccessibilityDelegate.
     */
    private AccessibilityDelegateCompat createAccessibilityDelegate(final TextView view, final String accessibilityLabel) {
        // view::hasOnClickListeners is passed as a method reference, so the delegate checks
        // clickability each time it asks rather than once at creation; the title is fixed to the
        // given label.
        return new TDTextAccessibilityDelegate(view, view::hasOnClickListeners) {
            @Override
            @NonNull
            protected String getLocalizedTitle() {
                return accessibilityLabel;
            }
        };
    }

    private void handleProviderCapabilities(ProviderTableRowData data) {
        // Only makes icons visible and never hides them here, so icons without a true flag keep
        // the visibility set in the layout.
        if (data.bhAcceptsVideo) {
            iconAcceptsVideo.setVisibility(View.VISIBLE);
        }

        if (data.bhCanPrescribe) {
            iconCanPrescribe.setVisibility(View.VISIBLE);
        }
    }

    private void handleProviderAvailability(ProviderTableRowData data) {
        if (!TextUtils.isEmpty(data.availableNow)) {
            CustomTypefaceSpan fontSpan = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());
            // The whole localized availability text is covered by a bold typeface span and a black
            // color span, from 0 to its full length.
            SpannableStringBuilder builder = new SpannableStringBuilder(ApiInstance.activityHelper.getLocalizedString(data.availableNow));
            builder.setSpan(fontSpan, 0, builder.length(), 0);
            builder.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "black")), 0, builder.length(), 0);
            providerAvailableNow = (TextView) this.findViewById(R.id.availability_label);
            providerAvailableNow.setText(builder);
            // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
            // it a second time.
            providerAvailableNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.tdfont_small_body_size));
            providerAvailableNow.setVisibility(View.VISIBLE);
            TextView providerSpecialtyView = (TextView) this.findViewById(R.id.common_row_sub_label);
            RelativeLayout.LayoutParams providerSubLabelLayoutParams = (RelativeLayout.LayoutParams) providerSpecialtyView.getLayoutParams();
            // Edits the sub-label's existing params object in place to place the specialties under
            // the availability text.
            providerSubLabelLayoutParams.addRule(RelativeLayout.BELOW, providerAvailableNow.getId());
        }
    }

    private void handleProviderSpecialties(ProviderTableRowData data) {
        // A null or empty sub-label leaves the sub-label view as the layout and shared handlers
        // set it.
        if (data.subLabel != null && !data.subLabel.toString().isEmpty()) {
            String subLabel = data.subLabel.toString().trim();

            if (data.bhNotAcceptingNewPatients) {
                // Example: sub-label "Therapy" with the flag set becomes the localized "Not
                // accepting new patients", a blank line, then "Therapy".
                subLabel = ApiInstance.activityHelper.getLocalizedString("Not accepting new patients") + "\n\n" + subLabel;
            }

            SpannableStringBuilder builder = new SpannableStringBuilder(ApiInstance.activityHelper.getLocalizedString(subLabel));
            Misc.applyBoldToPrefix(builder, subLabel);

            String strNotAcceptingNewPatients = ApiInstance.activityHelper.getLocalizedString("Not accepting new patients");
            // The notice is found by searching the text for the localized phrase, so it also
            // matches when the specialties text itself contains the phrase, not only when the flag
            // prepended it.
            int startPosition = subLabel.indexOf(strNotAcceptingNewPatients);
            if (startPosition != -1) {
                // The whole text first gets the not-accepting color, then the phrase range gets
                // black and bold spans on top so the notice stands out.
                builder.setSpan(new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text)), 0, subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "black")), startPosition, startPosition + strNotAcceptingNewPatients.length(), 0);
                builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), startPosition, startPosition + strNotAcceptingNewPatients.length(), 0);
                // A row showing the notice hides its carrot and is marked disabled.
                rowData.showCarrot = false;
                rowData.enabled = false;
            }

            TextView providerSpecialtyView = (TextView) this.findViewById(R.id.common_row_sub_label);
            providerSpecialtyView.setText(builder);
        }
    }

    private void handleProviderImage(ProviderTableRowData data) {
        if (data.profileImage != null && !data.profileImage.isEmpty()) {
            TextView providerSpecialtyView = (TextView) this.findViewById(R.id.common_row_sub_label);
            TextView providerLanguageView = (TextView) this.findViewById(R.id.bh_row_language);
            TextView providerLocationView = (TextView) this.findViewById(R.id.bh_row_location);
            WebImageView providerImageView = (WebImageView) this.findViewById(R.id.bh_row_provider_image);

            // When a photo exists, the location view is made visible even if
            // handleProviderLocation had set it INVISIBLE for an empty location.
            providerLocationView.setVisibility(View.VISIBLE);

            providerImageView.setVisibility(View.VISIBLE);
            providerImageView.loadImageWithUrl(data.profileImage, false);
            if (!TextUtils.isEmpty(data.availableNow)) {
                // A 2-wide green border marks a provider who has availability text.
                providerImageView.setBorder("green", 2);
            }
            RelativeLayout.LayoutParams providerVpcpLayoutParams = null;
            if (providerVpcpLabelView != null) {
                providerVpcpLayoutParams = (RelativeLayout.LayoutParams) providerVpcpLabelView.getLayoutParams();
            }
            RelativeLayout.LayoutParams providerSubLabelLayoutParams = (RelativeLayout.LayoutParams) providerSpecialtyView.getLayoutParams();
            // Phones (neither tablet flag set) stack content under the photo: the vpcp label goes
            // below the photo and the sub-label below that label, or the sub-label goes below the
            // photo when there is no label.
            if (!listViewController.activity.getResources().getBoolean(R.bool.isSmallTablet) && !listViewController.activity.getResources().getBoolean(R.bool.isLargeTablet)) {
                if (providerVpcpLayoutParams != null) {
                    providerVpcpLayoutParams.addRule(RelativeLayout.BELOW, providerImageView.getId());
                    providerSubLabelLayoutParams.addRule(RelativeLayout.BELOW, providerVpcpLabelView.getId());
                } else {
                    providerSubLabelLayoutParams.addRule(RelativeLayout.BELOW, providerImageView.getId());
                }
            } else {
                // Tablets place the vpcp label, sub-label and languages to the right of the photo
                // instead.
                if (providerVpcpLayoutParams != null) {
                    providerVpcpLayoutParams.addRule(RelativeLayout.RIGHT_OF, providerImageView.getId());
                }
                providerSubLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, providerImageView.getId());
                RelativeLayout.LayoutParams providerLanguageLayoutParams = (RelativeLayout.LayoutParams) providerLanguageView.getLayoutParams();
                providerLanguageLayoutParams.addRule(RelativeLayout.RIGHT_OF, providerImageView.getId());
                RelativeLayout.LayoutParams providerImageLayoutParams = (RelativeLayout.LayoutParams) providerImageView.getLayoutParams();
                // 20 dp converted to pixels; for example, density 2.0 gives a 40 px bottom margin.
                providerImageLayoutParams.bottomMargin = Math.round(20 * ApiInstance.density);
            }
        } else {
            // Without a photo the image view is removed from layout and the name aligns to the
            // parent's left edge to take its space.
            WebImageView providerImageView = (WebImageView) this.findViewById(R.id.bh_row_provider_image);
            if (providerImageView != null) {
                providerImageView.setVisibility(View.GONE);
            }
            TDTextView providerNameView = (TDTextView) this.findViewById(R.id.common_row_name_label);
            if (providerNameView != null) {
                RelativeLayout.LayoutParams providerNameLayoutParams = (RelativeLayout.LayoutParams) providerNameView.getLayoutParams();
                providerNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }
    }

    private void handleProviderLocation(ProviderTableRowData data) {
        // Looked up unconditionally so the field is set for onConfigurationChanged, which checks
        // visibility before restyling.
        providerLocationView = (TextView) this.findViewById(R.id.bh_row_location);
        if (data.locationSubtitle != null && !data.locationSubtitle.isEmpty()) {
            providerLocationView.setVisibility(View.VISIBLE);
            providerLocationView.setText(data.locationSubtitle);
            TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());
            if (data.bhNotAcceptingNewPatients) {
                // Uses the same not-accepting color as the specialties text.
                providerLocationView.setTextColor(mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
            }
        } else {
            // INVISIBLE keeps the view in the layout so anchors relative to it stay valid, and
            // zero padding shrinks the space it takes.
            providerLocationView.setVisibility(View.INVISIBLE);
            providerLocationView.setPadding(0, 0, 0, 0);
        }
    }

    private void handleProviderLanguage(final ProviderTableRowData data) {
        if (data.graySubtitle != null && !data.graySubtitle.isEmpty()) {
            providerLanguageView = (TextView) this.findViewById(R.id.bh_row_language);
            providerLanguageView.setVisibility(View.VISIBLE);
            // Example: graySubtitle "English, Spanish" shows "Languages: English, Spanish"; the
            // bold span is set over the prefix length before the languages are appended.
            SpannableStringBuilder builder = new SpannableStringBuilder(ApiInstance.activityHelper.getLocalizedString("Languages: "));
            CustomTypefaceSpan fontSpan = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());
            builder.setSpan(fontSpan, 0, builder.length(), 0);
            builder.append(data.graySubtitle);
            providerLanguageView.setText(builder);
            TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());
        }
    }

    private void initProviderVpcpLabel(String vpcpLabel) {
        if (vpcpLabel != null && !vpcpLabel.isEmpty()) {
            // Only looks the view up; the text, tint and click behavior are applied later in
            // handleProviderVpcpLabel, after the photo layout has used this field.
            providerVpcpLabelView = (TextView) this.findViewById(R.id.bh_row_vpcp_label);
        }
    }

    private void handleProviderVpcpLabel(ProviderTableRowData data) {
        if (providerVpcpLabelView != null) {
            providerVpcpLabelView.setVisibility(View.VISIBLE);
            providerVpcpLabelView.setText(data.vpcpLabel);
            // SRC_IN replaces the compound drawables' colors with the secondary gray while keeping
            // their shape.
            TextViewCompat.setCompoundDrawableTintMode(providerVpcpLabelView, PorterDuff.Mode.SRC_IN);
            TextViewCompat.setCompoundDrawableTintList(providerVpcpLabelView, ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.secondaryGrayColor)));
            String tooltipContent = data.vpcpTooltip;
            if (tooltipContent != null && !tooltipContent.isEmpty()) {
                // With TalkBack on, the tooltip text is announced instead of shown
                TooltipManager toolTipManager = new TooltipManager(mainActivity, null);
                providerVpcpLabelView.setOnClickListener(v -> {
                    if (ApiInstance.isTalkbackEnabled()) {
                        announceForAccessibility(tooltipContent);
                    } else {
                        // Skips the call while a tooltip is already showing, so repeated taps do
                        // not stack tooltips.
                        if (!toolTipManager.isTooltipShowing()) {
                            toolTipManager.showToolTip(providerVpcpLabelView, tooltipContent, false, true);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void handleBackgroundColorSpecialCases(ListViewController listViewController, TableRowData rowData) {
        // Only rows flagged as not accepting new patients get the messageCellGray background on
        // rowView; other rows are left unchanged by this override.
        if (rowData instanceof ProviderTableRowData) {
            ProviderTableRowData data = (ProviderTableRowData) rowData;
            if (data.bhNotAcceptingNewPatients) {
                int bgColorToUse = ColorUtils.colorForColorString(listViewController.activity, "messageCellGray");
                rowView.setBackground(this.getBgDrawable(bgColorToUse));
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies fonts only to views that setup found and made visible; the availability size
        // is re-read because the dimension resource can differ after a configuration change.
        super.onConfigurationChanged();
        if (providerLanguageView != null && providerLanguageView.getVisibility() == View.VISIBLE) {
            TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());
        }
        if (providerLocationView != null && providerLocationView.getVisibility() == View.VISIBLE) {
            TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());
        }
        if (providerProfileButton != null && providerProfileButton.getVisibility() == View.VISIBLE) {
            TDFont.setFont(providerProfileButton, TDFonts.fieldBodyFont().inBold());
        }
        if (providerAvailableNow != null && providerAvailableNow.getVisibility() == View.VISIBLE) {
            providerAvailableNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.tdfont_small_body_size));
        }
    }
}
