/*
 * Builds a collapsible filter section row: a header with the filter title and a summary of the
 * chosen options, and below it a list of checkable options read from the row's raw JSON under
 * "filter_options". Tapping the header animates currentHeight between the header height and the
 * full expanded height, and onMeasure forces the row to that height. Checking an option writes
 * "selected" back into that option's cell_data JSON, then rebuilds the header summary from the
 * same JSON. While the row is expanded, a scroll listener keeps the header pinned to the top of
 * the enclosing ScreenScrollView. The constructor builds the header before the options because
 * option setup writes to headerLabel.
 */
package com.gardafen.members.sdk.views.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.FilterViewController;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TintableCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom row view used by the Filter list view.
 */
public final class FilterRowView extends TableRow {

    /**
     * The main header view.
     */
    private RelativeLayout header;

    /**
     * Vertical list made of a top spacer, one FrameLayout per option and a bottom spacer; its
     * topMargin of headerHeight places it below the header.
     */
    private LinearLayout optionsContainer;

    /**
     * Static pixel sizes converted from dp. Each constructor recomputes them, and every instance
     * shares the latest values.
     */
    private static int init_height, option_row_height, option_row_v_padding;

    public TextView headerLabel;

    /**
     * Set by the constructor only when the raw data contains a "filter_super_header" key.
     */
    public boolean hasSuperHeader = false;

    /**
     * Header height in pixels: the label height (init_height) plus the separator thickness.
     */
    private int headerHeight;

    /**
     * Option containers keyed by option title. A repeated title replaces the earlier entry.
     */
    public HashMap<String, View> optionsMap = new HashMap<>();

    private ImageView arrowImage;

    /**
     * Row index passed on to the background-colour and finalizing handlers in performSetup.
     */
    private int counter;

    private ListViewController listViewController;

    private FilterTableRowData rowData;

    private static final int ANIM_DURATION = 250;

    private Context context;

    /**
     * isExpanded changes only when an animation ends. isAnimating blocks a new expand or contract
     * while one is running.
     */
    private boolean isExpanded, isAnimating;

    /**
     * Screen density used to turn dp values into pixels; reading resources here works because the
     * field initializer runs after super(context).
     */
    private float density = getResources().getDisplayMetrics().density;

    private ScreenScrollView screenScrollView;

    private LinearLayout showMoreViewsContainer;

    /**
     * currentHeight is the height onMeasure forces on the row. expandedHeight is the header height
     * plus the option rows and the two spacers, summed in setFilterOptions.
     */
    private int currentHeight, expandedHeight;

    /**
     * Titles taken from rowData that should start checked, even when their cell_data does not mark
     * them selected.
     */
    private ArrayList<String> selectedFilter;

    /**
     * Width seen at the last layout; onLayout compares against it to spot width changes.
     */
    private int width;

    /**
     * Walks up the parent chain recursively and returns the first ScreenScrollView ancestor, or
     * null if the chain ends without one.
     */
    private ScreenScrollView getScreenScrollView(ViewParent parent) {
        if (parent == null) {
            return null;
        } else if (parent instanceof ScreenScrollView) {
            return (ScreenScrollView) parent;
        } else {
            return getScreenScrollView(parent.getParent());
        }
    }

    /**
     * Reapplies the body font to the header label and to the title of each option row. Spacers are
     * plain Views and fail the FrameLayout check, so they are skipped.
     */
    private void setTextSize() {
        if (headerLabel != null) {
            TDFont.setFont(headerLabel, TDFonts.fieldBodyFont());
        }
        // optionsContainer is still null when this is first called from setHeaderView, so only the
        // header label is styled at that point.
        if (optionsContainer != null) {
            for (int i = 0; i < optionsContainer.getChildCount(); i++) {
                View child = optionsContainer.getChildAt(i);
                if (child instanceof FrameLayout) {
                    FrameLayout frameLayout = (FrameLayout) child;
                    // The title TextView is the first child added to each option FrameLayout; the
                    // checkbox comes second.
                    View firstChild = frameLayout.getChildAt(0);
                    if (firstChild instanceof TextView) {
                        TDFont.setFont((TextView) firstChild, TDFonts.fieldBodyFont());
                    }
                }
            }
        }
    }

    /**
     * Create each of the required views to display the header information for this section
     */
    private void setHeaderView(Context context) {

        // Container for the header items
        header = new RelativeLayout(context);
        // The header gets an opaque background so options do not show through it when it is
        // translated over them while pinned.
        header.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(headerLayoutParams);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The padding goes on the row itself, not the header, so the header and the options share
        // the same horizontal inset.
        setPadding(margin, 0, margin, 0);

        headerLabel = new TextView(context);
        setTextSize();
        headerLabel.setMaxLines(3);
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The wide right padding keeps the label text clear of the arrow, which is aligned to the
        // header's right edge.
        headerLabel.setPadding(Math.round(10 * density), 0, Math.round(70 * density), 0);

        // Specify the layout parameters for this view (1st TextView)
        RelativeLayout.LayoutParams headerTextLayoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, init_height);

        headerLabel.setLayoutParams(headerTextLayoutParams);
        headerLabel.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(headerLabel);

        // Puts the plain title text in place and sets the initial content description, with
        // nothing selected yet.
        setSecondaryText("", headerLabel);

        arrowImage = new ImageView(context);
        arrowImage.setImageResource(R.drawable.icn_carrot_down);
        RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowLayoutParams.rightMargin = Math.round(20 * density);
        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLayoutParams.topMargin = Math.round(22 * density);
        arrowImage.setLayoutParams(arrowLayoutParams);
        // Rotation 180 marks the collapsed state. expand animates it to 0, and contract animates
        // it back to 180.
        arrowImage.setRotation(180);
        arrowImage.setColorFilter(0xffbbbbbb);
        header.addView(arrowImage);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isExpanded still holds the old state here because the animations flip it only on
                // completion. The content description that setSecondaryText built is therefore
                // patched by swapping its expand/collapse hint.
                if (!isExpanded) {
                    expand();
                    if (!ApiInstance.isAutomatedTesting) {
                        FilterRowView.this.header.setContentDescription(FilterRowView.this.header.getContentDescription().toString().replace("expand", "collapse"));
                    }
                } else {
                    contract();
                    if (!ApiInstance.isAutomatedTesting) {
                        FilterRowView.this.header.setContentDescription(FilterRowView.this.header.getContentDescription().toString().replace("collapse", "expand"));
                    }
                }
            }
        });

        // Separator below the header label.
        View topSeparator = new View(context);
        topSeparator.setBackgroundColor(context.getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams separatorLayout = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT,
                        context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));

        // Placing the separator at init_height puts it right under the label, which is why
        // headerHeight adds the separator thickness.
        separatorLayout.topMargin = init_height;
        topSeparator.setLayoutParams(separatorLayout);
        header.addView(topSeparator);

    }

    /**
     * Method used to replace the subheading text next to the title if any of it's options are
     * selected.
     */
    public void setSecondaryText(String selectedText, TextView textView) {

        // Builds the label as the filter header followed by the optional selected text, with a
        // separate font and colour span on each part. Example: header "Status" and selection "(2)"
        // show "Status (2)", with " (2)" in the detail colour.
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        String filterHeader = rowData.rawData.optString("filter_header");
        spanTxt.append(filterHeader);
        int start = 0;

        spanTxt.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), start, start + filterHeader.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Black colour across the whole text so far, which at this point is only the header part.
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanTxt.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String contentDescription;
        contentDescription = ApiInstance.activityHelper.getLocalizedString("%s filter header.", filterHeader) + " ";

        // A leading space separates the summary from the title. Spans on the summary are placed by
        // counting back selectedText.length() from the end of the builder.
        if (selectedText != null && !selectedText.isEmpty()) {
            selectedText = " " + selectedText;
            spanTxt.append(selectedText);
            spanTxt.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), spanTxt.length() - selectedText.length(), spanTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new ForegroundColorSpan(detailColor()), spanTxt.length() - selectedText.length()
                    , spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentDescription += ApiInstance.activityHelper.getLocalizedString("Currently selected: %s", selectedText);
        } else {
            contentDescription += ApiInstance.activityHelper.getLocalizedString("Nothing selected");
        }

        // The hint follows isExpanded as currently stored. During a header tap it is still the old
        // value, and the click handler corrects it afterwards.
        if (isExpanded) {
            contentDescription += ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to collapse.");
        } else {
            contentDescription += ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to expand.");
        }

        if (!ApiInstance.isAutomatedTesting) {
            header.setContentDescription(contentDescription);
        }

        textView.setText(spanTxt);
    }

    private int detailColor() {
        return getResources().getColor(R.color.brandPurpleColor);
    }

    /**
     * Creates the options container and one checkable row per option object, adding each row's
     * height to expandedHeight as it goes. If "filter_options" is absent, the empty container is
     * still added and expandedHeight stays at init_height.
     */
    private void setFilterOptions() {

        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = headerHeight;
        optionsContainer.setLayoutParams(containerParams);
        optionsContainer.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
        addView(optionsContainer);

        JSONArray filterOptions = rowData.rawData.optJSONArray("filter_options");
        if (filterOptions == null) {
            return;
        }

        // Accounts for the top and bottom spacers. Example at density 2: init_height 110 plus 2 ×
        // 26 plus 3 options × 90 gives an expanded height of 432.
        expandedHeight += option_row_v_padding * 2;

        View upperSpacer = new View(context);
        upperSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, option_row_v_padding));
        optionsContainer.addView(upperSpacer);

        for (int i = 0; i < filterOptions.length(); i++) {
            JSONObject optionObject = filterOptions.optJSONObject(i);

            // Non-object entries get no row and add no height.
            if (optionObject != null) {
                int row_padding = 0;
                int text_padding;
                FrameLayout filterContainer = new FrameLayout(context);
                filterContainer.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, option_row_height));
                text_padding = Math.round(25 * density);
                filterContainer.setPadding(text_padding, row_padding, 0, 0);
                filterContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); // Important so that the whole container gets announced for accessibility

                JSONObject cellData = optionObject.optJSONObject("cell_data");
                String title = cellData == null ? "" : cellData.optString("title");
                // Held in a one-element array so the anonymous click listener below can change it.
                // Java requires captured locals to be effectively final.
                final boolean[] isSelected = {cellData != null && cellData.optBoolean("selected")};

                // Check to see if there is an array of selected filter options and if the array
                // contains the options of this row
                if (!title.isEmpty() && selectedFilter != null && selectedFilter.contains(title)) {
                    isSelected[0] = true;
                }

                final TextView filterTitle = new TextView(context);
                FrameLayout.LayoutParams filterTitleParams = new FrameLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                filterTitleParams.gravity = Gravity.CENTER_VERTICAL;
                filterTitle.setLayoutParams(filterTitleParams);
                filterTitle.setPadding(Math.round(47.5f * density), 0, Math.round(8 * density), 0);
                filterTitle.setText(title);
                filterTitle.setGravity(Gravity.CENTER_VERTICAL);
                filterTitle.setTextColor(Color.BLACK);
                filterTitle.setLines(2);
                TDFont.setFont(filterTitle, TDFonts.fieldBodyFont());
                filterTitle.setEllipsize(TextUtils.TruncateAt.END);
                filterContainer.addView(filterTitle);

                // The checkbox is not clickable, so taps reach the container's listener; the
                // listener drives the checkbox through performClick.
                final TintableCheckBox filterCheckView = new TintableCheckBox(context, null);
                filterCheckView.setClickable(false);

                if (isSelected[0]) {
                    filterCheckView.setChecked(true);
                    filterTitle.setTextColor(detailColor());
                    // Writes a pre-selection from selectedFilter back into the JSON, so the header
                    // summary recomputed on the next line counts it.
                    updateCellData(cellData, true);
                    setSecondaryText(headerSecondaryTextForSection(), headerLabel);
                    if (!ApiInstance.isAutomatedTesting) {
                        filterContainer.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) + " " + ApiInstance.activityHelper.getLocalizedString("Checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                    }
                }

                if (!ApiInstance.isAutomatedTesting && !filterCheckView.isChecked()) {
                    filterContainer.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) + " " + ApiInstance.activityHelper.getLocalizedString("Not checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                }

                filterContainer.addView(filterCheckView);
                // The layout params are read only after addView, because addView supplies
                // FrameLayout params when the checkbox has none.
                FrameLayout.LayoutParams checkBoxParams = (FrameLayout.LayoutParams) filterCheckView.getLayoutParams();
                checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

                filterContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checked state after performClick decides the new selection, the
                        // title colour and the spoken description.
                        filterCheckView.performClick();

                        if (filterCheckView.isChecked()) {
                            isSelected[0] = true;
                            filterTitle.setTextColor(detailColor());
                            if (!ApiInstance.isAutomatedTesting) {
                                filterContainer.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) + " " + ApiInstance.activityHelper.getLocalizedString("Checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                            }
                        } else {
                            isSelected[0] = false;
                            filterTitle.setTextColor(Color.BLACK);
                            if (!ApiInstance.isAutomatedTesting) {
                                filterContainer.setContentDescription(ApiInstance.activityHelper.getLocalizedString("%s, checkbox.", title) + " " + ApiInstance.activityHelper.getLocalizedString("Not checked.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
                            }
                        }

                        // The JSON is updated first, because headerSecondaryTextForSection reads
                        // the selection back from rowData.rawData.
                        updateCellData(cellData, isSelected[0]);
                        setSecondaryText(headerSecondaryTextForSection(), headerLabel);

                        // Only a FilterViewController gets the title and header label for its
                        // duplicate-option check. Other controllers are left out.
                        if (listViewController instanceof FilterViewController) {
                            FilterViewController filterVC = (FilterViewController) listViewController;
                            filterVC.checkDuplicateOptions(title, headerLabel);
                        }
                    }
                });

                optionsContainer.addView(filterContainer);

                // Only rows actually added increase the expanded height.
                expandedHeight += option_row_height;

                optionsMap.put(title, filterContainer);
            }
        }

        View filterOptionsSpacer = new View(context);
        filterOptionsSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, option_row_v_padding));
        optionsContainer.addView(filterOptionsSpacer);
    }

    /**
     * Replaces the "selected" flag in place, so the change is visible to anything holding the same
     * rawData. A null cellData throws inside the try; the exception is caught and its stack trace
     * printed.
     */
    private static void updateCellData(JSONObject cellData, boolean shouldSelect) {
        try {
            cellData.remove("selected");
            cellData.put("selected", shouldSelect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Summarizes the selection by comparing the selected titles with the count of options that
     * have cell_data. Example with 4 such options: 4 selected gives "(All)", 1 gives that title in
     * brackets, 3 gives "(3)", and 0 gives an empty string.
     */
    private String headerSecondaryTextForSection() {
        if (rowData.rawData == null) {
            return "";
        }

        String secondaryText = "";

        JSONArray options = rowData.rawData.optJSONArray("filter_options");
        if (options == null) {
            return secondaryText;
        }

        Pair<ArrayList<String>, Integer> options_ret =
                getSelectedOptions(options, "title");
        // If no option has cell_data, both counts are 0 and this branch yields "(All)". The same
        // happens if a selected option has an empty title, because that option counts toward the
        // total but not toward the list.
        if (options_ret.first.size() == options_ret.second) {
            secondaryText = "(" + ApiInstance.activityHelper.getLocalizedString("All") + ")";
        } else if (options_ret.first.size() == 1) {
            secondaryText = "(" + options_ret.first.get(0) + ")";
        } else if (options_ret.first.size() > 1) {
            secondaryText = "(" + options_ret.first.size() + ")";
        }
        return secondaryText;
    }

    /**
     * Looks into options JSON array and returns the selected options together with the number
     * of options that have cell data.
     *
     * @param options filter options array.
     * @param key     key of the value collected from each selected option.
     */
    public static Pair<ArrayList<String>, Integer> getSelectedOptions(JSONArray options, String key) {
        // Counts every option object that has a cell_data object, whether selected or not.
        int visibleItemsCount = 0;
        ArrayList<String> selectedItems = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject dObj = options.optJSONObject(i);
            if (dObj != null) {
                JSONObject cellData = dObj.optJSONObject("cell_data");
                if (cellData != null) {
                    visibleItemsCount++;
                    boolean selected = cellData.optBoolean("selected");
                    if (selected) {
                        String data = cellData.optString(key);
                        // A selected option whose value under key is empty is left out of the list
                        // but still counted above.
                        if (!data.isEmpty()) {
                            selectedItems.add(data);
                        }
                    }
                }
            }
        }
        return new Pair<>(selectedItems, visibleItemsCount);
    }

    /**
     * Constructor for this view.
     */
    public FilterRowView(final MainActivity context, final FilterTableRowData rowData, final ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter) {
        super(context);

        // The sizes are computed before the null check, so even a row without data collapses to
        // init_height in onMeasure.
        init_height = Math.round(55 * density);
        option_row_height = Math.round(45 * density);
        option_row_v_padding = Math.round(13 * density);

        currentHeight = init_height;
        expandedHeight = init_height;

        // With no data, the method returns before any child views or listeners are created.
        if (rowData == null || rowData.rawData == null) {
            return;
        }

        this.context = context;
        selectedFilter = rowData.selectedFilter;
        headerHeight = init_height + context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        this.rowData = rowData;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        // rowView is a field of the TableRow base, pointed at this row before performSetup runs
        // the base handlers.
        rowView = this;

        // setHeaderView has to come first because setFilterOptions writes to headerLabel. The
        // header is added after the options container, so it follows it in child order.
        setHeaderView(context);
        setFilterOptions();
        addView(header);
        performSetup();

        if (this.rowData.rawData.has("filter_super_header")) {
            hasSuperHeader = true;
        }
    }

    /**
     * Override the onMeasure method to make sure our view is set to the correct height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height the parent offers is ignored. The animations change currentHeight and then
        // call requestLayout to resize the row.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Expands the view with a height animation.
     */
    private void expand() {
        // Also ignored while a contract animation is running, so only one animation runs at a
        // time.
        if (isExpanded || isAnimating) {
            return;
        }

        // The scroll view is looked up once on the first expand and kept for later use.
        if (this.screenScrollView == null) {
            this.screenScrollView = getScreenScrollView(getParent());
        }

        if (this.screenScrollView != null) {
            // The pinning listener is active only while the row is open or opening; contract
            // removes it when it finishes.
            this.screenScrollView.addOnScrollChangeListener(scrollChangeListener);
        }

        // Animates from the collapsed height to the summed expanded height over ANIM_DURATION
        // milliseconds, rotating the arrow from 180 to 0 degrees.
        ValueAnimator heightAnimation = ValueAnimator.ofFloat(init_height, expandedHeight);
        heightAnimation.setDuration(ANIM_DURATION);

        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                arrowImage.setRotation(180 - animation.getAnimatedFraction() * 180);
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            }
        });

        isAnimating = true;
        heightAnimation.start();
        heightAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isExpanded = true;
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Contracts the view with a height animation.
     */
    private void contract() {
        if (!isExpanded || isAnimating) {
            return;
        }

        // Mirror of expand: animates the height back to init_height and rotates the arrow from 0
        // to 180.
        ValueAnimator heightAnimation = ValueAnimator.ofFloat(expandedHeight, init_height);
        heightAnimation.setDuration(ANIM_DURATION);
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                arrowImage.setRotation(animation.getAnimatedFraction() * 180);
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            }
        });

        isAnimating = true;
        heightAnimation.start();

        heightAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isExpanded = false;
                isAnimating = false;
                // Clears any pinning offset so the collapsed header sits back at the top of the
                // row.
                header.setTranslationY(0);

                if (screenScrollView != null) {
                    screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Pins the header to the top of the scroll view while the row straddles it, then lets the
     * header ride at the row's bottom as the row leaves. Example: scroll top 200, currentHeight
     * 300, headerHeight 56, init_height 55. A row top of 150 gives an offset of 50. A row top of
     * -80 has its bottom at 220, and 220 - 56 = 164 is below 200, so the offset becomes 300 - 55 =
     * 245.
     */
    private ScrollChangeListener scrollChangeListener = new ScrollChangeListener() {
        @Override
        public void onScroll() {

            // A call arriving after collapse just resets the offset.
            if (!isExpanded) {
                header.setTranslationY(0);
                return;
            }

            int[] rowViewLocation = {0, 0};
            getLocationOnScreen(rowViewLocation);

            int[] scrollViewLocation = {0, 0};
            screenScrollView.getLocationOnScreen(scrollViewLocation);

            // This checks whether the row's top is at or above the scroll view's top while its
            // bottom is still at or below it; otherwise no offset applies.
            if (rowViewLocation[1] <= scrollViewLocation[1] && rowViewLocation[1] + currentHeight >= scrollViewLocation[1]) {
                // This checks whether there is still room for the full header between the scroll
                // view's top and the row's bottom.
                if (rowViewLocation[1] + currentHeight - headerHeight >= scrollViewLocation[1]) {
                    header.setTranslationY(scrollViewLocation[1] - rowViewLocation[1]);
                } else {
                    header.setTranslationY(currentHeight - init_height);
                }
            } else {
                header.setTranslationY(0);
            }
        }
    };

    /**
     * Re-applies the sticky header position when the width of the view changes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A width change can rewrap text and move the row, so the pin offset is recomputed. The
        // first layout, with width still 0, only records the width.
        int currentWidth = getWidth();
        if (currentWidth != width) {
            if (width != 0 && screenScrollView != null) {
                scrollChangeListener.onScroll();
            }
            width = currentWidth;
        }
    }

    /**
     * Method in charge of the initial set up of all the different sub-views within this row view.
     */
    @Override
    protected void performSetup() {
        // Runs the shared TableRow handlers in a fixed order, passing the row data, the
        // controller, the counter and the show-more container supplied to the constructor.
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleBranding(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSenderNameLabel(rowData);
        handleSublabel(rowData);
        handleMessageThreadBadge(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    /**
     * Handles Accessibility Font Size Settings changes.
     */
    @Override
    public void onConfigurationChanged() {
        // Reapplies fonts after the base handling, so a changed accessibility text size reaches
        // the header and the option titles.
        super.onConfigurationChanged();
        setTextSize();
    }
}
