/*
 * Builds a collapsible section row: a tappable header with a title and an arrow sits above a
 * container of sub-row cells, one per entry in the section's row data, with a separator after
 * each. onMeasure forces the row's height to currentHeight. A ValueAnimator moves currentHeight
 * between the collapsed header height and expandedHeight, which is summed while the cells are
 * built. While expanded, the row registers a scroll listener on the nearest ScreenScrollView
 * ancestor, which translates the header so it stays at the top of the visible area until the
 * section's bottom pushes it up. Contracting removes that listener and resets the translation.
 */
package com.gardafen.members.sdk.views.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;

public final class SectionRowView extends TableRow {

    public SectionRowView(Context context) {
        super(context);
    }

    // Keeps the header pinned to the top of the scroll view while the expanded section scrolls past
    private ScrollChangeListener scrollChangeListener = new ScrollChangeListener() {
        @Override
        public void onScroll() {
            // header is null only when the constructor returned early on missing data, so there is
            // nothing to move.
            if (header == null){
                return;
            }
            // A collapsed row, or one that has found no scroll view, keeps its header in its
            // natural place.
            if (!isExpanded || screenScrollView == null){
                header.setTranslationY(0);
            } else {
                // Both positions are read in screen coordinates so they can be compared however
                // deeply this row is nested inside the scroll view.
                int[] location = new int[]{0, 0};
                getLocationOnScreen(location);
                int[] location2 = new int[]{0, 0};
                screenScrollView.getLocationOnScreen(location2);
                // True only while the row straddles the scroll view's top edge: the row's top is
                // at or above it and the row's bottom is at or below it.
                if (location[1] <= location2[1] && location[1] + currentHeight >= location2[1]){
                    // If the rest of the row below the scroll top still fits the whole header, the
                    // header moves down by the distance the row has scrolled out of view. For
                    // example, with the row top at 100, the scroll top at 300, currentHeight 600
                    // and headerHeight 56, 644 >= 300, so the header shifts by 200.
                    if (location[1] + currentHeight - headerHeight >= location2[1]) {
                        header.setTranslationY(location2[1] - location[1]);
                    } else {
                        // Otherwise the header stops at the row's bottom end, offset by
                        // currentHeight minus init_height.
                        header.setTranslationY(currentHeight - init_height);
                    }
                } else {
                    header.setTranslationY(0);
                }
            }
        }
    };
    /**
     * Duration in milliseconds of both the expand and the contract animations.
     */
    private static final int ANIM_DURATION = 250;

    private SectionTableRowData rowData;
    private ListViewController listViewController;
    public TextView headerLabel;
    private ImageView arrowImage;

    private boolean isAnimating;
    /**
     * Set only when an animation ends, or in the constructor, so a tap during an animation is also
     * rejected by the isAnimating guard.
     */
    private boolean isExpanded;

    /**
     * Height of the fully open row: init_height plus, for each added cell, its measured height and
     * one separator.
     */
    private int expandedHeight;
    /**
     * Static, so it is shared by every instance, and each constructor overwrites it with 55dp at
     * that context's density.
     */
    private static int init_height;
    /**
     * The height that onMeasure forces; the animators update it on every frame.
     */
    private int currentHeight;

    private float density;

    private Context context;
    /**
     * Index of this section in the list; each sub-row gets this plus its own position as its
     * index.
     */
    private int counter;

    private RelativeLayout header;
    /**
     * Label height plus the separator below it; the options container starts at this offset.
     */
    private int headerHeight;

    private LinearLayout showMoreViewsContainer;

    /**
     * The order of steps matters: headerHeight must be set before setHeaderView sizes the header,
     * and rowData, the controller and counter before setSubRows uses them. The header is added
     * after the options container, so it is the later child and is drawn over the sub-rows when it
     * is translated.
     */
    public SectionRowView(MainActivity c, SectionTableRowData sectionTableRowData, ListViewController lvc, LinearLayout list, int index) {
        super(c);

        density = getResources().getDisplayMetrics().density;
        init_height = Math.round(density * 55);
        currentHeight = init_height;
        expandedHeight = init_height;

        // With missing data the row stays an empty 55dp view with no header, sub-rows or click
        // handling, and performSetup is not called.
        if (sectionTableRowData == null || sectionTableRowData.rawData == null) {
            return;
        }

        context = c;


        /*Add the header height*/
        headerHeight = init_height + c.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

        rowData = sectionTableRowData;
        listViewController = lvc;
        showMoreViewsContainer = list;
        counter = index;

        rowView = this;

        setHeaderView(c);

        setSubRows();

        addView(header);

        performSetup();

        // A section that starts expanded opens at full height without animating, with the arrow
        // pointing up. No scroll listener is registered here; that happens only in expand.
        if (sectionTableRowData.expanded){
            isExpanded = true;
            currentHeight = expandedHeight;
            arrowImage.setRotation(0);
        }
    }

    private ScreenScrollView screenScrollView;
    /**
     * Walks the parent chain recursively and returns the first ScreenScrollView ancestor, or null
     * if there is none, for example when the row is not attached yet.
     */
    private ScreenScrollView getScreenScrollView(ViewParent viewParent){
        if (viewParent == null){
            return null;
        }
        if (viewParent instanceof ScreenScrollView){
            return (ScreenScrollView) viewParent;
        } else {
            return getScreenScrollView(viewParent.getParent());
        }
    }

    private void setHeaderView(Context c) {
        header = new RelativeLayout(c);
        // The header background is opaque so that sub-rows scrolling beneath the pinned header
        // stay hidden.
        header.setBackgroundColor(0xFFF8F8F8);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(headerParams);


        //Header main layout
        int pad = c.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The horizontal padding is applied to the whole row, not only to the header.
        setPadding(pad, 0, pad, 0);


        headerLabel = new TextView(c);
        TDFont.setFont(headerLabel, TDFonts.fieldTitleLabelFont());
        headerLabel.setMaxLines(3);
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The 70dp right padding keeps the text clear of the arrow drawn at the right edge.
        headerLabel.setPadding(Math.round(density * 10), 0, Math.round(density * 70), 0);

        RelativeLayout.LayoutParams namePriceLPs = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, init_height);
        headerLabel.setLayoutParams(namePriceLPs);
        headerLabel.setEllipsize(TextUtils.TruncateAt.END);
        headerLabel.setTextColor(0xFF000000);

        //set title texts
        headerLabel.setText(rowData.headerTitle);
        header.addView(headerLabel);


        arrowImage = new ImageView(c);
        arrowImage.setImageResource(R.drawable.icn_carrot_down);
        RelativeLayout.LayoutParams paramsArrow = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsArrow.rightMargin = Math.round(density * 20);
        paramsArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsArrow.topMargin = Math.round(density * 22);

        arrowImage.setLayoutParams(paramsArrow);
        // The arrow starts rotated by 180 degrees for the collapsed state; the animators turn it
        // to 0 when open and back again.
        arrowImage.setRotation(180);
        arrowImage.setColorFilter(0xFFBBBBBB);
        header.addView(arrowImage);

        // Each tap toggles the state; expand and contract both ignore taps while an animation
        // runs.
        header.setOnClickListener((v) -> {
            if (!isExpanded) {
                expand();
            } else {
                contract();
            }
        });

        //Separator
        View separator = new View(c);
        separator.setBackgroundColor(c.getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                c.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // Placed directly under the label, so the header's total height equals headerHeight.
        params.topMargin = init_height;
        separator.setLayoutParams(params);
        header.addView(separator);
    }

    /**
     * Builds "filter_header" in black, then a space and the secondary text in the brand colour,
     * both in the body font. For example, a header "Type" with secondary "All" gives "Type All",
     * with 0..4 black and 4..8 in the brand colour. A null or empty secondary leaves only the
     * header part.
     */
    public void setSecondaryText(String secondary, TextView secondaryLabel){
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // optString yields an empty string when the key is absent, so the spans then cover a
        // zero-length range.
        String headerFilter = rowData.rawData.optString("filter_header");
        spannableStringBuilder.append(headerFilter);
        spannableStringBuilder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, headerFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(0xFF000000), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (secondary != null && !secondary.isEmpty()) {
            String text = " " +  secondary;
            spannableStringBuilder.append(text);
            spannableStringBuilder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), spannableStringBuilder.length() - text.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(detailColor()), spannableStringBuilder.length() - text.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        secondaryLabel.setText(spannableStringBuilder);
    };


    private int detailColor() {
        return getResources().getColor(R.color.brandPurpleColor);
    }

    /**
     * Chooses the cell class from the row data's type and, for message cells, from the current
     * screen's name. It returns null when no view is made.
     */
    private TableRow addNextCell(TableRowData rowDataRow, TableRowData nextRow, int index) {

        TableRow view = null;
        if(rowDataRow == null)
            return null;

        if(rowDataRow instanceof FilterTableRowData) {
            FilterTableRowData currentFilterRow = (FilterTableRowData) rowDataRow;
            view = new FilterRowView(MainActivity.mainActivity, currentFilterRow, this.listViewController, this.showMoreViewsContainer, index);
            // Links the data back to its view and registers it with the controller, so the
            // controller can reach every filter row.
            currentFilterRow.filterRowView = (FilterRowView)view;

            this.listViewController.filterRows.add(currentFilterRow);

            if(((FilterRowView)view).hasSuperHeader) {
                // The header cell is built here but neither returned nor added to the options
                // container by this method.
                new FilterHeaderCellView(MainActivity.mainActivity, currentFilterRow, this.listViewController, this.showMoreViewsContainer, index);
            }
        }
        else if(rowDataRow instanceof ProviderTableRowData) {
            view = new BHProviderCellView(MainActivity.mainActivity, rowDataRow, this.listViewController, this.showMoreViewsContainer, index);
        }
        else {
            if (rowDataRow.useMessageCell) {
                // Screens other than these two names produce no view for a message cell, so the
                // row is skipped.
                if (listViewController.screenData.name.equals("MessageCenter")) {
                    view = new MessageCenterInboxCellView(MainActivity.mainActivity, rowDataRow, listViewController, showMoreViewsContainer, index, false);
                } else if (listViewController.screenData.name.equals("MessageCenterDetail")) {
                    view = new MessageDetailGenericCellView(MainActivity.mainActivity, rowDataRow, listViewController, showMoreViewsContainer, index);
                    listViewController.checkExpandOrCollapseRow(view, rowDataRow);
                }
            } else if (rowDataRow.useMessageHeaderExtraCell || (rowDataRow.subLabelLower != null && !rowDataRow.subLabelLower.toString().isEmpty())){
                // This cell needs the following row to decide its extra-options flag, so it is not
                // created for the section's last row. checkExpandOrCollapseRow is still called,
                // with a null view.
                if (nextRow != null) {
                    view = new MessageHeaderExtraOptionsCellView(MainActivity.mainActivity, rowDataRow, listViewController, showMoreViewsContainer, index, listViewController.isExtraOptionsCell(nextRow));
                }
                listViewController.checkExpandOrCollapseRow(view, rowDataRow);
            } else {
                view = new CommonCellView(MainActivity.mainActivity, rowDataRow, listViewController, showMoreViewsContainer, index);
                listViewController.checkExpandOrCollapseRow(view, rowDataRow);
            }
        }

        if (view != null) {
            Logger.TDLogI(this, "Adding row of type: " + view.getClass().getSimpleName());
            return view;
        } else {
            return null;
        }

    }

    private LinearLayout optionsContainer;

    /**
     * Builds the sub-rows in data order and adds each one to the container below the header, with
     * a separator after it, while adding their heights into expandedHeight.
     */
    private void setSubRows() {
        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams paramsOptionsContainer = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsOptionsContainer.topMargin = headerHeight;
        optionsContainer.setLayoutParams(paramsOptionsContainer);
        addView(optionsContainer);

        if (rowData.rowData.size() > 0){
            for (int i = 0; i < rowData.rowData.size(); i++) {
                View v = null;
                // Every entry except the last gets its successor as nextRow; the last gets null.
                if (i + 1 != rowData.rowData.size()) {
                    v = addNextCell(rowData.rowData.get(i), rowData.rowData.get(i + 1), i + counter);
                } else {
                    v = addNextCell(rowData.rowData.get(i), null, i + counter);
                }
                // A null cell adds no separator and no height.
                if (v == null) {
                    continue;
                }
                optionsContainer.addView(v);

                View separator = listViewController.getSeparatorView(false, false);
                optionsContainer.addView(separator);

                expandedHeight += getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

                // Measured at the top controller's width with an unspecified height to get the
                // cell's natural height before layout. If the width is 0 because no controller is
                // reachable, the measured heights may not match the real ones.
                v.measure(MeasureSpec.makeMeasureSpec(getRootVCWidth(), View.MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                expandedHeight += v.getMeasuredHeight();
            }
        }
    }

    private int width;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by an exact currentHeight, which is how the
        // animation resizes the row and clips the sub-rows while collapsed.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Returns 0 if any link from the controller to the top controller is null.
     */
    private int getRootVCWidth(){
        if (this.listViewController == null || this.listViewController.navigationController == null || this.listViewController.navigationController.getTopController() == null){
            return 0;
        }
        return this.listViewController.navigationController.getTopController().width;
    }

    private void expand() {
        if (!isExpanded && !isAnimating) {
            // The scroll view is looked up on the first expand, when the row is attached, and kept
            // for later toggles.
            if (screenScrollView == null){
                screenScrollView = getScreenScrollView(getParent());
            }
            if (screenScrollView != null) {
                screenScrollView.addOnScrollChangeListener(scrollChangeListener);
            }
            // Animates from the collapsed to the full height while the arrow turns from 180 to 0
            // degrees, requesting a new layout on every frame so onMeasure picks up currentHeight.
            ValueAnimator textAnimator = ValueAnimator.ofFloat(init_height, expandedHeight);
            textAnimator.setDuration(ANIM_DURATION);
            textAnimator.addUpdateListener(animation -> {
                arrowImage.setRotation(180 - animation.getAnimatedFraction() * 180);
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            });
            // Set before start so taps during the animation are ignored until onAnimationEnd
            // clears it.
            isAnimating = true;
            textAnimator.start();
            textAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isExpanded = true;
                    isAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    private void contract() {
        if (isExpanded && !isAnimating) {
            // The reverse of expand: the height shrinks back to init_height while the arrow turns
            // from 0 to 180 degrees.
            ValueAnimator textAnimator = ValueAnimator.ofFloat(expandedHeight, init_height);
            textAnimator.setDuration(ANIM_DURATION);
            textAnimator.addUpdateListener(animation -> {
                arrowImage.setRotation(180* animation.getAnimatedFraction());
                currentHeight = Math.round((float) animation.getAnimatedValue());
                requestLayout();
            });
            isAnimating = true;
            textAnimator.start();
            textAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isExpanded = false;
                    isAnimating = false;
                    // Resets the pin offset and unregisters the listener only once the row is
                    // fully collapsed, so the header stays pinned while it shrinks.
                    header.setTranslationY(0);
                    if (screenScrollView != null){
                        screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // On the first layout width is still 0, so the width is only recorded. A later width
        // change reruns the pinning calculation so the header offset matches the new geometry.
        int currentWidth = getWidth();
        if (width != currentWidth){
            if (width != 0){
                scrollChangeListener.onScroll();
            }

            width = currentWidth;

        }
    }

    @Override
    protected void performSetup() {

        //Handle row clicks
        setRowClickListener(listViewController, rowData, this);

        handleBackgroundColor(listViewController, rowData, counter);

        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);

    }
}
