/*
 * Shows a horizontal row of round dots, one per page, each colored between silver and an active
 * color by a per-page status from 0 to 1. setPagesCount rebuilds the dots and a status array in
 * which only the first page is fully active. onPageScrolled swaps in new statuses and redraws.
 * Each dot gets an accessibility delegate built with its index and the current label, and passes
 * accessibility click events to an optional listener with its page index. The measured size comes
 * from the dot size, padding and margin, not from the children.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.accessibility.PageIndicatorAccessibilityDelegate;

import java.util.ArrayList;
import java.util.List;

public final class PageIndicatorView extends LinearLayout {
    private int pagesCount = 1;

    private int currentPage = 0;

    private int dotSize;

    private int activeColor=0;

    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * context here.
     */
    private final int passiveColor= ContextCompat.getColor(getContext(), R.color.silver);

    private int dotMargin;

    private int dotPadding;

    private final List<AppCompatImageView> indicators = new ArrayList<>();

    private String label;

    public PageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Per-page blend weights, 0 for the passive color and 1 for the active one. invalidateDots
     * reads one entry per page, so any array passed in must hold at least pagesCount entries.
     */
    float[] statuses;

    /**
     * Call setLabel before this, because the label reaches each dot's accessibility delegate only
     * when the dots are created here. With zero pages the array is empty and no dot is made.
     */
    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
        statuses = new float[pagesCount];
        if (pagesCount > 0) {
            statuses[0] = 1f;
        }
        initIndicatorView();
        invalidateDots();
    }

    private void init(Context context) {
        dotSize = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_size);
        activeColor = ContextCompat.getColor(context, R.color.lightBlueColor);
        dotMargin = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_margin);
        dotPadding = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_padding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each dot takes dotSize plus padding on both sides, with dotMargin between neighbours;
        // size 8, padding 4, margin 6 and three pages give 16*3 + 2*6 = 60 by 16 pixels.
        int measureWidth = (dotSize+2*dotPadding)*pagesCount+(pagesCount-1)*dotMargin;
        int measureHeight = dotSize+2*dotPadding;
        setMeasuredDimension(measureWidth,measureHeight);
    }

    public void onPageScrolled(float[] statuses) {
        this.statuses = statuses;

        invalidateDots();
    }

    /**
     * Takes a color value, not a resource id, and redraws at once, so setPagesCount must already
     * have built the dots and the statuses.
     */
    public void setDotColor(int colorID) {
        this.activeColor = colorID;
        invalidateDots();
    }

    /**
     * Clears both the child views and the list, so positions in indicators match page indexes.
     */
    private void initIndicatorView() {
        removeAllViews();
        indicators.clear();

        for (int i=0;i<pagesCount;i++) {
            AppCompatImageView indicator = createIndicator(i);

            ViewCompat.setAccessibilityDelegate(indicator, new PageIndicatorAccessibilityDelegate(indicator, this, i, label));
            indicators.add(indicator);
            addView(indicator);
        }
    }

    private void invalidateDots() {
        for (int i=0;i<pagesCount;i++) {
            int color = ColorUtils.blendColor(passiveColor,activeColor,statuses[i]);
            GradientDrawable gradientDrawable = createDotDrawable(color);
            indicators.get(i).setImageDrawable(gradientDrawable);
        }
    }

    /**
     * Only stored for callers; the dot colors depend on statuses, not on this value.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAccessibilityEventListener(@Nullable AccessibilityEventListener accessibilityEventListener) {
        this.accessibilityEventListener = accessibilityEventListener;
    }

    private AppCompatImageView createIndicator(final int pageIndex) {
        // The listener field is read as each event arrives, so a listener set after the dots exist
        // still takes effect.
        AppCompatImageView indicator = new AppCompatImageView(getContext()) {
            @Override
            public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(event);

                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                    && accessibilityEventListener !=null) {
                    accessibilityEventListener.onClick(pageIndex);
                }
            }
        };

        MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(dotMargin);
        indicator.setLayoutParams(layoutParams);
        indicator.setPadding(dotPadding,dotPadding,dotPadding,dotPadding);
        indicator.setClickable(true);
        return indicator;
    }

    /**
     * A new oval drawable is made on every redraw, sized to dotSize so the view's padding
     * surrounds it.
     */
    private GradientDrawable createDotDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setSize(dotSize,dotSize);
        return drawable;
    }

    private @Nullable AccessibilityEventListener accessibilityEventListener;

    interface AccessibilityEventListener {
        void onClick(int pageIndex);
    }
}
