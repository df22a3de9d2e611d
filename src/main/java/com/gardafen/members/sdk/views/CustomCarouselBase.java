/*
 * Abstract vertical container that hosts a Carousel and a PageIndicatorView for a form Field. The
 * constructor sets margins from the field padding. Subclasses then call setUpCarousel with the
 * slide count, which builds the carousel, hands it createPages, and links the indicator in both
 * directions. The listener setters and removeCarouselAndIndicators act on the carousel, so they
 * need setUpCarousel to have run first with a nonzero count. The field holds no value.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public abstract class CustomCarouselBase extends LinearLayout implements FieldValueHandler {
    private Field field;
    private PageIndicatorView pageIndicatorView;
    protected Carousel carousel;
    protected Activity activity;
    public CustomCarouselBase(Activity activity, Field field) {
        super(activity);
        this.activity = activity;
        this.field = field;
        field.view = this;
        setOrientation(LinearLayout.VERTICAL);

        final float density = getResources().getDisplayMetrics().density;
        final ViewGroup.MarginLayoutParams carouselLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        final int leftMargin = Math.round(field.padding.left * density);
        // field.topMargin is added in pixels on top of the density-scaled top padding.
        final int topMargin = Math.round(field.padding.top * density) + field.topMargin;
        final int rightMargin = Math.round(field.padding.right * density);
        final int bottomMargin = Math.round(field.padding.bottom * density);

        carouselLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(carouselLayoutParams);
    }

    void setUpCarousel(int numSlides) {
        // With zero slides nothing is added, and carousel and pageIndicatorView stay unset.
        if (numSlides == 0) return;
        boolean autoScroll = field.params.contains("TDFieldOptionAutoScroll");
        // The auto-scroll option is passed for both boolean arguments; createPages is handed over
        // as this::createPages.
        carousel = new Carousel(activity, autoScroll, autoScroll, this::createPages);

        addView(carousel);

        pageIndicatorView = new PageIndicatorView(activity);
        final LayoutParams pageIndicatorLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pageIndicatorLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_margin);
        pageIndicatorLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        pageIndicatorView.setLayoutParams(pageIndicatorLayoutParams);
        // Accessibility actions on the indicator select the matching carousel page, so indicator
        // navigation moves the pages.
        pageIndicatorView.setAccessibilityEventListener(page -> {
            carousel.selectPage(page);
        });
        pageIndicatorView.setLabel( FieldUtils.getAccessibilityLabelOrName( field ) );
        pageIndicatorView.setPagesCount(numSlides);
        addView(pageIndicatorView);

        carousel.setPageIndicator(pageIndicatorView);
        // A single slide hides the indicator with GONE, so it takes no space.
        if (numSlides < 2) {
            pageIndicatorView.setVisibility(View.GONE);
        }
        // An empty color or "white" (any case) leaves the indicator's dot color unchanged.
        if (!field.color.isEmpty() && !field.color.equalsIgnoreCase("white")) {
            final int colorValue = ColorUtils.colorForColorString(activity, field.color);
            pageIndicatorView.setDotColor(colorValue);
        }
    }

    @NotNull
    abstract ArrayList<View> createPages();

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    /**
     * Detaches both views but keeps the references in the fields.
     */
    public void removeCarouselAndIndicators() {
        removeView(carousel);
        removeView(pageIndicatorView);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        carousel.setOnPositionChangedListener(listener);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        carousel.setOnScrollListener(listener);
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }


    public void setPageSwitchedListener(@Nullable Carousel.PageSwitchedListener pageSwitchedListener) {
        carousel.setPageSwitchedListener(pageSwitchedListener);
    }

    public interface OnPositionChangedListener {
        void onPositionChange(float position);
        void onRelease();
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public interface OnPageSwitchedListener {
        void onPageSwitched(int position);
    }

    /**
     * Null text or author is stored as an empty string, so readers of a page never see null.
     */
    public class CarouselPage {
        CharSequence text;
        CharSequence author;
        int textColor;

        CarouselPage(CharSequence text, CharSequence author, int textColor) {
            this.text = text == null ? "" : text;
            this.author = author  == null ? "" : author;
            this.textColor = textColor;
        }
    }
}
