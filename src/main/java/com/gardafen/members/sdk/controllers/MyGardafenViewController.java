/*
 * Builds a home screen from stacked child screens and, as the user scrolls, animates a sticky
 * call-to-action button and a blurred title bar. setupScreenWithData creates the child controllers
 * first. A layout listener then waits until the top card has a height, builds the overlay views
 * and computes the scroll thresholds pos0 and pos1. onRootViewScrolled compares each scroll offset
 * with those thresholds and picks one of three states: the card image with the real button, a
 * transition where a copy of the button slides and fades into the bar, or a flat bar with the copy
 * pinned under it. The bar's source bitmap is kept in mainAct.imageToBlur and is rebuilt when the
 * content width or the configuration changes.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.Error;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.BlurredTitleBarView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.HomeScreenShadingContainer;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TitleBarMaskingImageView;

import java.util.HashMap;

/**
 * The top card is the child screen flagged TDScreenOptionIsTopCard, and the sticky button is its
 * field named requestConsultButton. During scrolling a copy of that button moves while the real
 * one is only hidden or shown.
 */
public final class MyGardafenViewController extends BaseViewController {

    public static final String NAME = "MyGardafenViewController";
    /**
     * Lives inside the top card's root view and is translated by the scroll offset in
     * onRootViewScrolled, so it stays at the top of the visible area while the card scrolls away.
     */
    private HomeScreenShadingContainer blurViewContainer;
    private BlurredTitleBarView blurViewBackground;
    private TitleBarMaskingImageView maskingView;
    /**
     * The layout listener returns early while this is null, so no button copy is made and no
     * thresholds are computed.
     */
    private BaseViewController topCardVC;
    private CallToActionButton stickyButton, stickyButtonShadow;
    /**
     * The two colors are the real button's, used to fade the copy. navBarBlurLevel remembers the
     * last blur level applied, so the blur view is updated only when the level changes.
     */
    private int stickyButtonColor, stickyButtonTextColor, navBarBlurLevel;
    /**
     * pos0 and pos1 are scroll offsets in pixels that bound the button transition. Below pos0 the
     * card shows normally; above pos1 the flat bar state is shown.
     */
    private float originalTopCardHeight, pos0, pos1;
    /**
     * Added to this controller's root view rather than to the top card, so it can stay visible
     * when the top card is hidden above pos1.
     */
    public FrameLayout companionContainer;
    private ImageView companionImageView;


    @Override
    public void setupScreenWithData(final Screen screen) {
        super.setupScreenWithData(screen);

        // Without footer fields, drop the footer and bottom padding
        if (screenData.footerFields.size() == 0) {
            // The override of setScreenItemsContainerBottomPadding below zeroes all four paddings
            // of the items container, not only the bottom.
            footerItemsContainer.setPadding(0, 0, 0, 0);
            setScreenItemsContainerBottomPadding();
        }

        // Must run before the listener below fires, because the listener reads topCardVC and its
        // fields.
        setupChildScreens();

        // don't let view overscroll
        rootScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Runs on every layout pass until the top card has a nonzero height. Only after that does
        // the listener remove itself. The containers are created and added to the view tree only
        // on the first pass after each setup, since a setup gives the top card a new root view.
        rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // The flag belongs to each listener, so every call to setupScreenWithData builds a
            // fresh set of overlay views on its own first layout pass.
            private boolean containersAdded;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!containersAdded) {
                    containersAdded = true;
                    blurViewContainer = new HomeScreenShadingContainer(mainAct);
                    ViewGroup.LayoutParams container = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    blurViewContainer.setLayoutParams(container);
                    companionContainer = new FrameLayout(mainAct);
                    companionContainer.setVisibility(View.INVISIBLE);
                    companionImageView = new ImageView(mainAct);
                    companionImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The image is as tall as the blur start margin and is shifted up by that
                    // margin minus the navigation bar height, so its bottom lines up with the
                    // bottom of the bar. With a 300 px margin and a 150 px bar, it is 300 px tall
                    // and moved up 150 px.
                    companionImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin)));
                    int offset = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin) - mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
                    companionImageView.setTranslationY(-offset);
                    companionContainer.addView(companionImageView);
                    // Each add is skipped when its target root is missing, which leaves that
                    // container detached.
                    if (topCardVC != null && topCardVC.rootView != null) {
                        ((ViewGroup) topCardVC.rootView).addView(blurViewContainer);
                    }
                    if (rootView != null) {
                        ((ViewGroup) rootView).addView(companionContainer);
                    }
                    // Clearing the container and dropping blurViewBackground makes the check below
                    // create a new blur view for this container.
                    blurViewContainer.removeAllViews();
                    // Stays transparent until the first scroll, when onRootViewScrolled sets its
                    // alpha to 1.
                    blurViewContainer.setAlpha(0);
                    maskingView = new TitleBarMaskingImageView(mainAct);
                    blurViewContainer.addView(maskingView);
                    blurViewBackground = null;
                }


                // While there is no top card, the listener stays registered and returns here on
                // every layout pass.
                if (topCardVC == null)
                    return;
                if (topCardVC.backgroundImage != null && blurViewBackground == null) {
                    blurViewBackground = new BlurredTitleBarView(mainAct);
                    blurViewBackground.setSource(topCardVC.backgroundImage);
                    blurViewBackground.setCompanionImageView(companionImageView);
                    blurViewContainer.addView(blurViewBackground);
                }
                int h = topCardVC.rootView.getHeight();
                // A zero height means the top card has not been laid out yet, so the next layout
                // pass tries again.
                if (h != 0) {
                    originalTopCardHeight = topCardVC.rootView.getHeight();

                    //create button shadow
                    for (Field f : topCardVC.screenData.fields) {
                        // Every matching field is handled, so if several share this name the last
                        // one becomes stickyButton, and each one adds its own copy to the
                        // container.
                        if (f.name.equals("requestConsultButton") && f.view != null && f.view instanceof CallToActionButton) {
                            stickyButton = (CallToActionButton) f.view;
                            stickyButtonColor = stickyButton.getBgColor();
                            stickyButtonTextColor = ColorUtils.colorForColorString(mainAct, f.textColor);

                            // The copy is built from the same Field, so it carries the same label
                            // and icon.
                            stickyButtonShadow = new CallToActionButton(mainAct, f);

                            blurViewContainer.addView(stickyButtonShadow);


                            FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    stickyButton.getHeight());

                            buttonLayoutParams.rightMargin = buttonLayoutParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
                            buttonLayoutParams.topMargin = 0;
                            // This fixed dimension replaces the measured height passed to the
                            // constructor above.
                            buttonLayoutParams.height = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_height);
                            stickyButtonShadow.setLayoutParams(buttonLayoutParams);
                            if (stickyButtonShadow.getLabel() != null) {
                                RelativeLayout.LayoutParams labeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                labeLayout.leftMargin = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_padding);
                                labeLayout.addRule(RelativeLayout.CENTER_VERTICAL);

                                stickyButtonShadow.getLabel().setLayoutParams(labeLayout);
                            }
                            // Hidden until the scroll offset enters the transition range.
                            stickyButtonShadow.setVisibility(View.INVISIBLE);
                        }
                    }

                    // With a card image, the bitmap is captured from it. Otherwise the masking
                    // view reuses whatever bitmap the activity already holds in imageToBlur, which
                    // may be null.
                    if (topCardVC.backgroundImage != null) {
                        setUpTitleBarMaskingBitmap();
                    } else {
                        maskingView.setBitmap(mainAct.imageToBlur);
                    }


                    rootScrollView.removeOnLayoutChangeListener(this);
                }

                // scroll range over which the sticky button shadow transitions into the title bar
                pos1 = originalTopCardHeight - mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height) - mainAct.pixDimen(R.dimen.gardafen_general_separator);
                if (stickyButton != null) {
                    // pos1 is worked out from whatever originalTopCardHeight last held. pos0 is
                    // pos1 minus the button height minus the gap between the button's bottom
                    // (getBottom, relative to its parent) and the card height. Example: an 800 px
                    // card, a 150 px bar and a 2 px separator give pos1 = 648; a 120 px button
                    // with its bottom at 760 gives pos0 = 648 − 120 − 40 = 488.
                    pos0 = pos1 - stickyButton.getHeight() - (originalTopCardHeight - stickyButton.getBottom());
                }
            }
        });

        navigationController.setTitleText(screen.title, screen.barColor);
        navigationController.setProgressBarBackground(0, null);
        navigationController.progressBarShade.setVisibility(View.INVISIBLE);


        // Every scroll change runs the three-state layout in onRootViewScrolled.
        rootScrollView.setOnScrollChangeListener(new ScrollChangeListener() {
            @Override
            public void onScroll() {
                onRootViewScrolled();
            }
        });


        // A change in content width makes the captured card bitmap stale, so it is rebuilt and the
        // scroll is reset to the top.
        mainAct.setOnContentWidthChangedListener(i -> titleBarSourceChanged());
        // Installed here and again in onActivityResumed, so that mainAct.postPinRunnable refers to
        // this controller's title.
        addAccessibilityPostPinAction();
    }

    /**
     * Clears the activity's stored bitmap and resource id before recapturing, so a bitmap taken at
     * the old size is not reused. The bitmap is recycled only if it is not already recycled.
     */
    private void titleBarSourceChanged() {
        if (topCardVC != null)
            topCardVC.backgroundImageResource = 0;
        mainAct.myGardafenImageId = -1;

        if (mainAct.imageToBlur != null && ! mainAct.imageToBlur.isRecycled()) {
            mainAct.imageToBlur.recycle();
        }
        mainAct.imageToBlur = null;
        setUpTitleBarMaskingBitmap();
        rootScrollView.scrollTo(0, 0);
    }

    /**
     * Captures the top card's background image as rendered, through its drawing cache, into
     * mainAct.imageToBlur and hands it to the masking view. The copy is made before the cache is
     * disabled, because disabling the drawing cache discards the cached bitmap. If the cache comes
     * back null, nothing is stored and the cache stays enabled.
     */
    private void setUpTitleBarMaskingBitmap() {
        if ( topCardVC == null || topCardVC.backgroundImage == null ) return;
        topCardVC.backgroundImage.setDrawingCacheEnabled(true);
        topCardVC.backgroundImage.buildDrawingCache();
        Bitmap bmp = topCardVC.backgroundImage.getDrawingCache();
        if (bmp != null) {
            mainAct.imageToBlur = bmp.copy(bmp.getConfig(), false);
            maskingView.setBitmap(mainAct.imageToBlur);
            topCardVC.backgroundImage.setDrawingCacheEnabled(false);
            // Records which resource the stored bitmap came from; titleBarSourceChanged resets
            // this id to -1.
            mainAct.myGardafenImageId = topCardVC.backgroundImageResource;
        }
    }


    /**
     * A scroll offset exactly equal to pos0 falls into the transition branch with progress 0.
     */
    private void onRootViewScrolled() {
        blurViewContainer.setAlpha(1);
        blurViewContainer.setVisibility(View.VISIBLE);
        blurViewContainer.setTranslationX(0);
        // Matching the translation to the scroll offset cancels the card's movement, which pins
        // the container to the top.
        blurViewContainer.setTranslationY(rootScrollView.getScrollY());

        // Without a button copy, only the pinning above happens, and the masking view is not
        // redrawn.
        if (stickyButtonShadow == null)
            return;

        if (rootScrollView.getScrollY() < pos0 || rootScrollView.getScrollY() > pos1) {

            // Inside the outer branch this test is true only above pos1. The copy moves into
            // companionContainer because the top card, which holds blurViewContainer, is hidden in
            // this state.
            if (rootScrollView.getScrollY() > pos0) { //present only the color layer, no blur
                companionContainer.setVisibility(View.VISIBLE);

                if (topCardVC != null && topCardVC.rootView != null) {
                    topCardVC.rootView.setVisibility(View.INVISIBLE);
                }
                if (stickyButtonShadow.getParent() == blurViewContainer) {
                    blurViewContainer.removeView(stickyButtonShadow);
                    companionContainer.addView(stickyButtonShadow);
                }
                navigationController.hideTitle(false);
                stickyButton.setVisibility(View.INVISIBLE);
                stickyButtonShadow.setVisibility(View.VISIBLE);
                if (blurViewBackground != null) {
                    blurViewBackground.setBlurLevel(blurViewBackground.getMaxBlurLevel());
                    blurViewBackground.setVisibility(View.VISIBLE);
                    // Uses the same offset as the companion image, so the fully blurred view lines
                    // up with the bar.
                    blurViewBackground.setTranslationY(-mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin) + mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height));
                }
                maskingView.setVisibility(View.GONE);
                stickyButtonShadow.setBackgroundColor(Color.TRANSPARENT);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
                // The copy is flattened into the bar: 4 dp top margin, no side margins, a
                // transparent background and a white label and icon.
                params.topMargin = Math.round(4 * ApiInstance.density);
                params.leftMargin = 0;
                params.rightMargin = 0;
                stickyButtonShadow.setLayoutParams(params);

                stickyButtonShadow.getLabel().setTranslationY(0);
                stickyButtonShadow.getIcon().setTranslationY(0);
                stickyButtonShadow.getLabel().setTextColor(Color.WHITE);
                stickyButtonShadow.getIcon().setColorFilter(Color.WHITE);

            } else if (rootScrollView.getScrollY() <= pos0) { //present only the image
                // Reverses the state above: the copy goes back into blurViewContainer, the real
                // button and the title show, and the masking view replaces the blur.
                companionContainer.setVisibility(View.INVISIBLE);
                if (topCardVC != null && topCardVC.rootView != null) {
                    topCardVC.rootView.setVisibility(View.VISIBLE);
                }
                if (stickyButtonShadow.getParent() == companionContainer) {
                    companionContainer.removeView(stickyButtonShadow);
                    blurViewContainer.addView(stickyButtonShadow);
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
                params.topMargin = 0;
                params.bottomMargin = 0;
                stickyButtonShadow.setLayoutParams(params);
                navigationController.showTitle(false);
                stickyButton.setVisibility(View.VISIBLE);
                stickyButtonShadow.setVisibility(View.INVISIBLE);
                if (blurViewBackground != null) {
                    blurViewBackground.setVisibility(View.INVISIBLE);
                }
                maskingView.setVisibility(View.VISIBLE);

            }
        } else {   //present the blur magic
            companionContainer.setVisibility(View.INVISIBLE);
            if (topCardVC != null && topCardVC.rootView != null) {
                topCardVC.rootView.setVisibility(View.VISIBLE);
            }
            if (stickyButtonShadow.getParent() == companionContainer) {
                companionContainer.removeView(stickyButtonShadow);
                blurViewContainer.addView(stickyButtonShadow);
            }
            navigationController.hideTitle(false);
            stickyButton.setVisibility(View.INVISIBLE);
            stickyButtonShadow.setVisibility(View.VISIBLE);

            // progress runs from 0 at pos0 to 1 at pos1. With pos0 = 488 and pos1 = 648, a scroll
            // offset of 568 gives 0.5.
            float progress = (rootScrollView.getScrollY() - pos0) / (pos1 - pos0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
            int offset = Math.round(mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding) * progress);
            // Since the container is pinned, subtracting scrollY moves the copy up one pixel per
            // pixel scrolled, like the real content. The offset adds up to
            // gardafen_card_screen_max_bottom_padding by progress 1.
            params.topMargin = -rootScrollView.getScrollY() + (int) pos0 + stickyButton.getHeight() + offset;

            params.rightMargin = params.leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
            // Both side margins shrink from the full horizontal margin toward zero. With a 48 px
            // margin and progress 0.5, each becomes 24 px.
            params.rightMargin = (params.leftMargin -= Math.round(mainAct.getResources().getDimension(R.dimen.gardafen_general_horizontal_margin) * progress));
            stickyButtonShadow.setLayoutParams(params);

            // The background alpha fades from the button's own alpha to 0. An opaque button at
            // progress 0.5 gets round(0.5 × 255) = 128.
            int alpha = Math.round((1.0f - progress) * Color.alpha(stickyButtonColor));
            int color = Color.argb(alpha, Color.red(stickyButtonColor), Color.green(stickyButtonColor), Color.blue(stickyButtonColor));
            stickyButtonShadow.setBackgroundColor(color);

            // The label and icon sink by up to 5 dp, and their color comes from
            // ColorUtils.blendColor applied to the button text color and white, with progress as
            // the weight.
            final float maxTranslateY = 5 * ApiInstance.density;
            stickyButtonShadow.getLabel().setTranslationY(maxTranslateY * progress);
            stickyButtonShadow.getIcon().setTranslationY(maxTranslateY * progress);
            int textColor = ColorUtils.blendColor(stickyButtonTextColor, Color.WHITE, progress);
            stickyButtonShadow.getLabel().setTextColor(textColor);
            stickyButtonShadow.getIcon().setColorFilter(textColor);


            // This is how far the card's bottom edge still is from the top of the scroll view;
            // blurring starts once it drops below the blur start margin.
            int cardVisibleBottomWithoutTransitionOffset = topCardVC.rootView.getHeight() - rootScrollView.getScrollY();
            if (cardVisibleBottomWithoutTransitionOffset < mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin)) {
                // t is negative here: it is how far past the margin the card has scrolled, and the
                // blur view is shifted up by it.
                float t = cardVisibleBottomWithoutTransitionOffset - mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin);

                // There is one level per 3 dp past the margin, with a minimum of 1, and the view
                // receives the level minus 1. Example: at density 2, t = −30 px is 15 dp, which
                // gives level 5 and blur 4.
                int newNavBarBlurLevel = (int) Math.floor(-t / ApiInstance.density / 3.0f);
                if (newNavBarBlurLevel < 1)
                    newNavBarBlurLevel = 1;
                // navBarBlurLevel starts at 0, so the first entry into this range always applies a
                // level.
                if (navBarBlurLevel != newNavBarBlurLevel) {
                    navBarBlurLevel = newNavBarBlurLevel;
                    if (blurViewBackground != null) {
                        blurViewBackground.setBlurLevel(navBarBlurLevel - 1);
                        blurViewBackground.setVisibility(View.VISIBLE);
                    }
                    maskingView.setVisibility(View.GONE);
                }
                if (blurViewBackground != null) {
                    blurViewBackground.setTranslationY(t);
                }

            } else {
                // The card bottom is still below the margin, so only the masking image shows.
                if (blurViewBackground != null) {
                    blurViewBackground.setVisibility(View.INVISIBLE);
                }
                maskingView.setVisibility(View.VISIBLE);
            }
        }

        // Runs for all three states with the current scroll offset.
        maskingView.redraw(rootScrollView.getScrollY());
    }

    /**
     * Rebuilds the child stack in order from screenData.childScreens, dropping earlier views and
     * controllers first. Each child gets its own inflated container and a separator unless it is
     * first. Its controller is looked up in mainAct.viewControllers by osController, shares this
     * screen's navigation controller, URL request and response, and sets the container's
     * background color.
     */
    public void setupChildScreens() {
        // remove previous stuff
        screenItemsContainer.removeAllViews();
        childVC.clear();

        for (int i = 0; i < screenData.childScreens.size(); i++) {
            Screen screen = screenData.childScreens.get(i);

            FrameLayout mainContainer = (FrameLayout) mainAct.getLayoutInflater().inflate(R.layout.gardafen_child_screen,
                    screenItemsContainer, false);
            if (ApiInstance.isAutomatedTesting) {
                mainContainer.setContentDescription(mainAct.getString(R.string.testing_root_view));
            }
            screenItemsContainer.addView(mainContainer);

            // add divider between child screen
            if (i != 0) {
                addChildScreenSeparator(mainContainer);
            }

            // get the view controller for screen
            BaseViewController vc = mainAct.viewControllers.get(screen.osController);

            childVC.add(vc);

            vc.setNavigationController(navigationController, mainContainer);
            vc.urlRequest = urlRequest;
            vc.urlResponse = urlResponse;
            vc.setupScreenWithData(screen);

            mainContainer.setBackgroundColor(vc.backgroundColor);

            // A child flagged with this option becomes topCardVC. If several are flagged, the last
            // one wins, and its last requestConsultButton field becomes stickyButton.
            if (vc.screenData.params.contains("TDScreenOptionIsTopCard")) {
                topCardVC = vc;
                // A blur view left from an earlier layout pass is pointed at the new card image.
                if (blurViewBackground != null && topCardVC.backgroundImage != null)
                    blurViewBackground.setSource(topCardVC.backgroundImage);
                for (Field f : topCardVC.screenData.fields) {
                    if (f.name.equals("requestConsultButton") && f.view != null && f.view instanceof CallToActionButton) {
                        stickyButton = (CallToActionButton) f.view;
                    }
                }
            }

            if (i == 0) {
                // Applies to the first child only: 90 dp of top padding when its screen has a
                // title, −25 dp when the title is empty, with its bottom padding kept. At density
                // 3 that is 270 px or −75 px.
                int extraTopPadding = vc.screenData.title.isEmpty() ? -25 : 90;
                extraTopPadding = Math.round(extraTopPadding * ApiInstance.density);
                vc.screenItemsContainer.setPadding(0, extraTopPadding, 0, vc.screenItemsContainer.getPaddingBottom());
            }
        }
    }

    /**
     * Adds a separator-height light gray line to the child's own items container, before that
     * child's controller setup runs.
     */
    private void addChildScreenSeparator(FrameLayout mainContainer){

        View divider = new View(mainAct);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mainAct.pixDimen(R.dimen.gardafen_general_separator));
        divider.setLayoutParams(params);
        divider.setBackgroundColor(mainAct.getResources().getColor(R.color.lightGrayColor));
        // find the screen items container for the child screen
        ViewGroup container = (ViewGroup) mainContainer.findViewById(R.id.gardafen_screen_items_container);
        container.addView(divider);
    }

    @Override
    public void onStartPopTransition() {
        // Passes true here, while the scroll handling in this class always passes false.
        navigationController.hideTitle(true);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        // Stops the pull-to-refresh spinner before the base handling runs; the failure path does
        // the same.
        swipeRefresh.setRefreshing(false);
        super.actionSuccessCompletion(response);
    }

    @Override
    public void actionFailureCompletion(Error error) {
        swipeRefresh.setRefreshing(false);
        super.actionFailureCompletion(error);
    }

    @Override
    public void onStart(@NonNull ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
        super.onStart(activityType, data);
        // Uses the same threshold as the scroll handler: the title shows at or above pos0 and is
        // hidden once scrolled past it.
        if (rootScrollView.getScrollY() <= pos0) {
            navigationController.showTitle(false);
        } else {
            navigationController.hideTitle(false);
        }

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshEnabled(true);
            swipeRefresh.setBackgroundDark();

            // Pulling to refresh reruns the screen action, whose completion lands in the two
            // overrides above and ends the refresh.
            swipeRefresh.setOnRefreshListener(this::screenActionRequested);
        }

        // Title focus is requested only when no auth overlay or video consult is showing, this
        // controller is on top and actions are allowed.
        boolean callTitleFocus = !mainAct.isAuthOverlayShowing() &&
                !ApiInstance.videoConsultRunning &&
                ( navigationController.getTopController() == this ) &&
                !navigationController.isActionDisallowed();
        if ( callTitleFocus ) {

            navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            // A second event is sent if the first did not leave the title focused.
            if ( ! navigationController.progressBarTitle.isFocused() ) {
                navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

            }

        }
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // After a configuration change the captured card bitmap is stale, so it is rebuilt just as
        // for a width change.
        titleBarSourceChanged();
    }

    private void addAccessibilityPostPinAction(){
        // Skipped during automated testing. Otherwise the runnable replaces whatever
        // mainAct.postPinRunnable held and focuses this controller's title, sending the event
        // again if focus did not take.
        if ( !ApiInstance.isAutomatedTesting ) {
            mainAct.postPinRunnable = new Runnable() {
                @Override
                public void run() {
                    navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                    if ( ! navigationController.progressBarTitle.isFocused() ) {
                        navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            };
        }
    }

    @Override
    public void onActivityResumed(){
        super.onActivityResumed();

        // Reinstalled on resume so the runnable again belongs to this controller.
        addAccessibilityPostPinAction();
    }

    @Override
    public void setScreenItemsContainerBottomPadding() {
        // Zeroes all four paddings of this controller's items container, not only the bottom.
        screenItemsContainer.setPadding(0,0,0,0);
    }

}
