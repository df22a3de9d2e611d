/*
 * Hosts one stack of screen controllers inside a layout it inflates into a parent view, and drives
 * everything that moves between those screens: the staggered per-view push and pop animations, the
 * swipe-back drag, the menu drag on home screens, modal screens and web page modals, and the
 * navigation bar's buttons, progress indicator and colours. Each screen transition is reduced to
 * one number, transitionAnimValue, swept between 0 and 100; setExitingViews and setEnteringViews
 * tag every animated view with a ViewTransition window on that scale, and the refresh methods turn
 * the current value into translations, alphas, bar colours and button positions. A modal gets a
 * child NavigationController in the modal placeholder whose parentNavController points back here,
 * so several calls recurse down through presentedViewController or up through the parent. The
 * isAnimating and isDragged flags, with the global user-interaction switch, stop a second push or
 * pop from starting while one is running.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.BiometricsViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.controllers.MessageRoomViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.QuickBloxViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.healthassistant.HealthAssistantViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.navigationBar.NavigationBarConfig;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenActivityTypeKt;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.TDAccessibilityDelegate;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.NavBarOverlayLayout;
import com.gardafen.members.sdk.views.TDImageButton;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * If we want to have a screen transition (push/pop) we need to use the same controller.  A modal
 * screen is a different navigation controller though because of its self-contained navbar, nesting,
 * etc..
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public final class NavigationController implements TouchEvent.TouchEventHandler {

    // Fade time in milliseconds for the title's show and hide animations.
    private static final int PROGRESS_BAR_TITLE_ANIM_DURATION = 250;

    // Shade alpha used when the screen asks for a divider; the shade is then left untinted and
    // only faintly visible.
    private static final float PROGRESS_BAR_SHADE_SEMI_TRANSPARENT = 0.1f;

    // Shade alpha used when there is no divider; the shade is then tinted to the bar colour, so it
    // reads as part of the bar.
    private static final float PROGRESS_BAR_SHADE_OPAQUE = 1.0f;

    // Slide time in milliseconds for modal screens and web page modals moving up into or down out
    // of the modal placeholder.
    private static final int MODAL_SCREEN_ANIM_DURATION = 250;

    // Slack on the 0..100 transition scale around each view's window in
    // refreshViewsInPushTransition and at the start of the nav bar colour blend, so a view whose
    // window edge falls between two animation frames is still driven to its end state.
    private final float REFRESHING_VIEWS_OVER_MARGIN = 1.5f;

    // Hex form of the identity hash, used to tell nested controllers apart in the log lines this
    // class writes.
    public String id;

    // The host activity; mainAct below is the same object when the host is a MainActivity, and
    // stays null otherwise.
    public ActivityBase activity;

    private MainActivity mainAct;

    // Same object as this, kept so the anonymous touch listener can write velocity and pass this
    // controller to TouchEvent without qualifying the outer class.
    private NavigationController thisNavController = this;

    // Set only on controllers created by showModalScreen and null for the top-level one;
    // getNavigationLevel counts these links and the close button and refresh paths branch on it.
    private NavigationController parentNavController;

    // Controller shown as a modal over this stack, or null. showingModalScreen reports its being
    // non-null; it is set before the slide-in starts and cleared before the slide-out starts, so
    // calls made during a hide already see no modal.
    public BaseViewController presentedViewController;

    private View rootView;

    private RelativeLayout rootContentContainer;

    private FrameLayout screenPlaceholder;

    private FrameLayout modalScreenPlaceholder;

    public OAuthWebView oAuthWebView;

    private View contentShade;

    private RelativeLayout progressBar;

    public ImageView progressBarShade;

    private TDImageButton menuButton;

    public ImageView menuButtonNewMessagesIndicator;

    private TDImageButton backButton;

    private TDImageButton closeButton;

    private TDImageButton closeButtonType2;

    // Screens in push order, with peek() as the visible one. Many methods call peek() or get(size
    // - 2) without a size check, so they need at least one, or two, entries to be present.
    public Stack<BaseViewController> controllers = new Stack<>();

    private int normalHorizontalMargin;

    private int progressBarActiveMargin;

    private View progressBarIndicator;

    private LinearLayout progressBarIndicatorContainer;

    public TextView progressBarTitle;

    private ImageView navBarLogo;

    private NavBarOverlayLayout navBarOverlayLayout;

    private RelativeLayout.LayoutParams progressBarDefaultParams;

    // Animator of the title fade; kept so a new fade can cancel one that is still running.
    private ValueAnimator progressBarTitleAnim;

    // Narrow strip, or full width after expandGestureOverlay, whose touch listener drives the menu
    // drag and the swipe-back gesture.
    public View gestureOverlay;

    // True while a push, pop or post-drag settle animation runs; push, pop and both gesture paths
    // refuse to start while it is set.
    public boolean isAnimating;

    // Position of the current transition on a 0..100 scale. Push runs it up to 100, where the new
    // screen is fully in; pop runs it from 100 down to 0, where the old top screen is gone. 100 is
    // also the value used to lay out an unanimated push in its final state.
    float transitionAnimValue = 100;

    // Length in milliseconds of a full 0..100 sweep, set by calcTransitionDuration; the settle
    // after a swipe uses a share of it proportional to the distance left.
    long transitionDuration;

    // Sum of stagger steps and per-view animation lengths for all views in the transition, in
    // abstract frames; the view setup methods divide frame counts by it to get fractions of the
    // 0..100 scale.
    private int totalFrames;

    // Parsed navigation_bar_config of the screen last passed to setProgressBar, or null; it
    // decides the title font, right-button icon and action, and button descriptions.
    private NavigationBarConfig navigationBarConfig;

    private Interpolator decelerateInterpolator = new DecelerateInterpolator();

    private Interpolator accelerateInterpolator = new AccelerateInterpolator();

    private Interpolator progressBarInterpolator = new AccelerateDecelerateInterpolator();

    // Negative pixel offset that slides the left-side buttons out of view; right-side buttons use
    // its negation to slide out the other way. A button translation of 0 means the button is
    // shown.
    private int buttonOffScreenTranslateDistance;

    // Distance in pixels each view travels while it fades in or out during a transition.
    private float animDistance;

    public boolean isAuthOverlay = false;

    // True from ACTION_DOWN of a swipe-back until the drag settles; push and pop return early
    // while it is set.
    private boolean isDragged;

    // Views of the screen coming into view in the current transition, in the order the controller
    // lists them, each tagged with a ViewTransition.
    ArrayList<View> enteringViews;

    // Views of the screen leaving in the current transition, tagged the same way; reversed before
    // tagging when the top screen has progress 0.
    ArrayList<View> exitingViews;

    // The entering and exiting views together, plus any home-screen companion container, so the
    // refresh loops walk one list.
    private ArrayList<View> viewsInTransition = new ArrayList<>();

    // One-shot flag per push: once the last exiting view is done, the old screen's items are
    // hidden and this stops it happening again.
    private boolean exitingTransitionsCompleted;

    // Fraction of the scale already taken by the exiting views' stagger, handed from
    // setExitingViews to setEnteringViews so entering views start after the exiting ones.
    private float lastDelayPlusDuration;

    // End of the last exiting view's window; refreshViewsInPushTransition hides the old screen's
    // items once the value passes it.
    private float lastExitingViewTransitionEnd;

    // X position of the ACTION_DOWN that started a menu drag on a home screen.
    private float menuDragStartPos;

    private int menuWidth;

    // Half of this is the threshold, in pixels, that decides on a slow release whether the menu
    // closes or opens.
    private float menuWidthPlusOvershoot;

    // Largest screen placeholder height seen so far, kept by getScreenPlaceholderHeight.
    private int screenPlaceholderHeight;

    // Recent touch events that TouchEvent.calculateGestureVelocity reads; trimmed through the
    // removeEventsOverLimit callback.
    private LinkedList<TouchEvent> touchEvents = new LinkedList<>();

    // Last non-null velocity reported for the menu drag; above 10 opens and below -10 closes on
    // release.
    private float velocity;

    // Field values kept per screen name for screens that carry TDScreenOptionSaveFieldValues,
    // written when such a screen is popped.
    public HashMap<String, HashMap> savedFieldValues = new HashMap<>();

    // Values sent to the progress status listener, each clamped to 0..1: [0] modal nesting level,
    // [1] filled fraction of the progress indicator, [2] how far the back button is shown, [3] how
    // far a close button is shown.
    private float[] status = new float[4];

    // These last-seen values start at -1 so the first status update is very likely to register a
    // change and report all four slots.
    private float lastBackButtonPosition = -1;

    private float lastCloseButtonPosition = -1;

    private float lastCloseButtonNewPosition = -1;

    private float lastProgressBarIndicatorWeight = -1;

    // Current weight of the progress indicator view, written by refreshProgressBar and read by the
    // status update.
    private float progressBarIndicatorWeight;

    // Copies of the back and close buttons made by createSnapshot, read back by revertChanges.
    private TDImageButton backButtonDefault;

    private TDImageButton closeButtonDefault;


    /**
     * Instantiate Sub Views for Nav Controller
     * @param activity the hosting activity
     * @param parentRootLayout Parent Root View
     */
    public NavigationController(ActivityBase activity, ViewGroup parentRootLayout) {

        // mainAct stays null for other hosts; many paths below call through mainAct, so those
        // paths need a MainActivity host.
        if (activity instanceof MainActivity) {
            mainAct = (MainActivity) activity;
        }

        this.activity = activity;

        id = Integer.toHexString(hashCode());

        // Inflated without attaching so it gets layout params from the parent; it is added to the
        // parent explicitly once the sub-views are looked up.
        rootView = activity.getLayoutInflater().inflate(R.layout.gardafen_navigation_controller, parentRootLayout, false);
        rootContentContainer = rootView.findViewById(R.id.gardafen_id_root_content_relative_layout);
        // Under automated testing, fixed content descriptions are set so tests can find these
        // views.
        if (ApiInstance.isAutomatedTesting) {
            rootContentContainer.setContentDescription(mainAct.getResources().getString(R.string.testing_root_content_frame_layout));
        }
        screenPlaceholder = rootView.findViewById(R.id.screen_placeholder);
        modalScreenPlaceholder = rootView.findViewById(R.id.modal_screen_placeholder);
        contentShade = rootView.findViewById(R.id.content_shade);

        // prevent clicks from going to elements under the modal
        contentShade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The shade gets an empty click listener as well as the consuming touch listener, so it
        // reports itself as clickable while doing nothing.
        contentShade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The shade is hidden from accessibility services and from keyboard focus, so it cannot be
        // reached behind a modal.
        contentShade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        contentShade.setFocusable(false);

        progressBar = rootView.findViewById(R.id.progress_bar);
        // When the header is configured hidden, the bar takes zero height and is gone, so screens
        // get the space.
        if (Gardafen.hideGardafenHeader()) {
            progressBar.getLayoutParams().height = 0;
            progressBar.setVisibility(View.GONE);
        }

        if (ApiInstance.isAutomatedTesting) {
            progressBar.setContentDescription(mainAct.getString(R.string.testing_progress_bar));
        }

        progressBarShade = rootView.findViewById(R.id.progress_bar_shade);
        menuButton = rootView.findViewById(R.id.progress_bar_menu_button);
        backButton = rootView.findViewById(R.id.progress_bar_back_button);
        closeButton = rootView.findViewById(R.id.progress_bar_close_button);
        closeButtonType2 = rootView.findViewById(R.id.progress_bar_close_button_type2);
        progressBarIndicator = rootView.findViewById(R.id.progress_bar_indicator);
        progressBarIndicatorContainer = rootView.findViewById(R.id.progress_bar_indicator_container);
        menuButtonNewMessagesIndicator = rootView.findViewById(R.id.menu_button_new_message_indicator);
        progressBarTitle = rootView.findViewById(R.id.progress_bar_title);
        navBarLogo = rootView.findViewById(R.id.gardafen_id_nav_bar_logo);
        navBarOverlayLayout = rootView.findViewById(R.id.gardafen_id_nav_bar_overlay);

        // The title uses the app's default letter spacing.
        progressBarTitle.setLetterSpacing(Misc.getDefaultLetterSpacing(activity));

        parentRootLayout.addView(rootView);

        // The gesture overlay is wired first; setDimensionValues must run before any touch or
        // transition code reads menuWidth, animDistance or the margins.
        setGestureOverlay();
        setDimensionValues();

        // The menu button gets a fixed test label under automated testing and a localised spoken
        // label with the shared delegate otherwise.
        if (ApiInstance.isAutomatedTesting && menuButton != null) {
            menuButton.setContentDescription("_button_menu");
        } else if (menuButton != null) {
            menuButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Menu Button. Double tap to open menu."));
            menuButton.setAccessibilityDelegate(new TDAccessibilityDelegate());
        }

        // The menu button works only in the full app; in SDK mode it is hidden.
        if (!Misc.isSdk()) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap that lands while the menu is being dragged is ignored, so ending a
                    // drag does not also toggle the menu.
                    if (mainAct.menuHandler.isMenuDragged()) {
                        return;
                    }

                    // Open menu closes; closed menu opens, and the menu background is refreshed
                    // only when showMenu reports success.
                    if (mainAct.menuHandler.isMenuOpen()) {
                        mainAct.menuHandler.hideMenu(null);
                    } else if (mainAct.menuHandler.showMenu()) {
                        mainAct.updateMenuBackground();
                    }
                }
            });
        } else {
            menuButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that closes the soft keyboard does nothing else.
                if (Misc.hideSoftKeyboard(mainAct)) {
                    return;
                }

                // With one screen the top controller is not asked; popScreen then returns early
                // unless that single screen is a message room.
                if (controllers.size() <= 1 || controllers.peek().backNavigationAllowed()) {
                    if (mainAct.errorViewShowing) {
                        mainAct.hideError();
                    }

                    // SDK mode and users who have seen the tip pop at once; everyone else gets the
                    // tip first, whose Okay button records it and pops.
                    if (Misc.isSdk() || GardafenSdkPreferences.Companion.getInstance().getSiAlertViewVisible()) {
                        popScreen(true, false, null);
                    } else {
                        promptBackButtonTip();
                    }
                }
            }
        });

        // Holding the back button offers to start over; its return value tells the system whether
        // the long press was consumed.
        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mainAct.errorViewShowing) {
                    mainAct.hideError();
                }

                return showStartOverPrompt();
            }
        });

        // Descriptions are set once here with no bar config loaded, which gives the defaults;
        // setProgressBar refreshes them per screen.
        setNavigationButtonsDescription();

        // Shared by both close buttons. The order matters: a configured right-button action wins,
        // then a modal child closes through its parent, then SDK mode finishes the activity, and
        // otherwise the activity's back handling runs.
        View.OnClickListener onClickListener = v -> {

            Logger.TDLogI(this, " " + id + " close button tapped");

            BaseViewController topController = getTopController();
            // A right-button action from the current screen's bar config is handed to the top
            // controller instead of closing anything.
            if (topController != null
                    && navigationBarConfig != null
                    && navigationBarConfig.getRightButtonConfig() != null
                    && navigationBarConfig.getRightButtonConfig().getAction() != null) {

                Action action = navigationBarConfig.getRightButtonConfig().getAction();
                topController.handleAction(action, null);
                return;
            }

            // Inside a modal, the top screen may run its own close logic first; the parent hides
            // the modal only when that controller calls back.
            if (parentNavController != null && parentNavController.showingModalScreen()) {

                if (controllers.size() > 0 && controllers.peek() != null) {

                    controllers.peek().onCloseButtonPressed(() ->
                            parentNavController.hideModalScreen());
                }
            } else if (Misc.isSdk()) {
                // In SDK mode the whole activity is finished with a fade.
                activity.finish();
                activity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
            } else {
                activity.onBackPressed();
            }
        };

        closeButton.setOnClickListener(onClickListener);
        closeButtonType2.setOnClickListener(onClickListener);

        // tabbing forward from a nav button into the screen placeholder moves focus down into the screen content
        View.OnKeyListener buttonKeyListener = (view, i, keyEvent) -> {
            // Only a plain Tab on key down is handled; anything else passes through.
            if (!keyEvent.hasNoModifiers()
                    || keyEvent.getAction() != KeyEvent.ACTION_DOWN
                    || i != KeyEvent.KEYCODE_TAB) {
                return false;
            }

            // A forward search from a nav button can land on the placeholder container itself,
            // which holds no useful focus; searching downward from the button reaches the screen's
            // content instead.
            View next = view.focusSearch(View.FOCUS_FORWARD);
            if (next != null && next.getId() == R.id.screen_placeholder) {
                next = view.focusSearch(View.FOCUS_DOWN);
                if (next != null) {
                    next.requestFocus();
                    return true; // we overrode the behavior
                }
            }

            return false; // just pass through
        };
        menuButton.setOnKeyListener(buttonKeyListener);
        closeButton.setOnKeyListener(buttonKeyListener);
        closeButtonType2.setOnKeyListener(buttonKeyListener);
        backButton.setOnKeyListener(buttonKeyListener);
    }

    // Reads pixel sizes from resources; runs in the constructor and again from applyLayoutParams
    // after a configuration change.
    private void setDimensionValues() {

        menuWidth = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width);
        menuWidthPlusOvershoot = activity.getResources().getDimension(R.dimen.gardafen_menu_width_plus_overshoot);
        animDistance = activity.getResources().getDimension(R.dimen.gardafen_transition_distance);
        normalHorizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        progressBarActiveMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_progress_bar_active_margin);
        // Stored negative so the left-side buttons slide left; the right-side buttons use the
        // negated value to slide right.
        buttonOffScreenTranslateDistance = -activity.getResources().getDimensionPixelSize(R.dimen.gardafen_button_off_screen_translate_distance);
    }

    // true makes the indicator container GONE, false makes it VISIBLE.
    public void hideProgressBarIndicator(boolean hideIndicator) {

        int visibility = View.VISIBLE;

        if (hideIndicator) {
            visibility = View.GONE;
        }

        progressBarIndicatorContainer.setVisibility(visibility);
    }

    public View getRootView() {
        return rootView;
    }

    public RelativeLayout getRootContentContainer() {
        return rootContentContainer;
    }

    // The colour string goes through ColorUtils, the same lookup used for bar colours.
    public void setTitleText(String title, String colorString) {

        progressBarTitle.setText(title);
        progressBarTitle.setTextColor(ColorUtils.colorForColorString(activity, colorString));
    }

    // Returns false, leaving the long press unconsumed, when the tap only closed the keyboard;
    // otherwise shows the alert and returns true. Its Okay button pops to the root screen. It
    // reads the top controller's screenData, so the stack must not be empty.
    public boolean showStartOverPrompt() {

        if (Misc.hideSoftKeyboard(mainAct)) {
            return false;
        }

        ArrayList<Field> actionButtons = new ArrayList<>();
        Field button = new Field();

        button.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        // The Okay button takes the current screen's bar colour, with empty or white replaced by
        // light blue; for example barColor "white" gives "lightBlue".
        button.color = controllers.peek().screenData.barColor;

        if (button.color.isEmpty() || button.color.equals("white")) {
            button.color = "lightBlue";
        }

        button.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {

                // The alert is dismissed before popping so the pop animation is not covered.
                mainAct.dismissAlertView(true);
                popScreen(true, true, null);
            }
        };
        actionButtons.add(button);

        String title = ApiInstance.activityHelper.getLocalizedString("Start over?");

        mainAct.showAlertView(title, null,
                ApiInstance.activityHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"),
                activity.getString(android.R.string.cancel), actionButtons, false, null);

        return true;
    }

    // Shows the back-button tip alert; its Okay button stores the flag that makes later back taps
    // pop at once, then performs the pop the user asked for.
    private void promptBackButtonTip() {

        ArrayList<Field> actionButtons = new ArrayList<>();
        Field button = new Field();

        button.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        button.color = controllers.peek().screenData.barColor;

        if (button.color.isEmpty() || button.color.equals("white")) {
            button.color = "lightBlue";
        }

        button.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {

                mainAct.dismissAlertView(true);
                // Persisted, so the tip is shown once across sessions.
                GardafenSdkPreferences.Companion.getInstance().setSiAlertViewVisible(true);
                popScreen(true, false, null);
            }
        };
        actionButtons.add(button);

        String title = ApiInstance.activityHelper.getLocalizedString("Hold down the back button to start over");

        mainAct.showAlertView(title,
                ApiInstance.activityHelper.getLocalizedString("HERE'S A TIP"),
                ApiInstance.activityHelper.getLocalizedString("It's just that simple."), null, actionButtons, false, null);
    }

    /**
     * Returns the largest height the screen placeholder has had so far.
     */
    public int getScreenPlaceholderHeight() {

        // The value only grows: if the placeholder is now 800 px after having been 900 px, 900 is
        // still returned.
        if (screenPlaceholder.getHeight() > screenPlaceholderHeight) {
            screenPlaceholderHeight = screenPlaceholder.getHeight();
        }

        return screenPlaceholderHeight;
    }

    // True while a swipe, a push or pop animation, or a menu drag is in progress; callers use it
    // to ignore actions at those times.
    public boolean isActionDisallowed() {
        return isDragged || isAnimating || mainAct.menuHandler.isMenuDragged();
    }

    // True only for the controller the MainActivity holds as its main one, not for modal children.
    public boolean isTopNavController() {
        return this == mainAct.navigationController;
    }

    @Nullable
    public BaseViewController getTopController() {
        return controllers.isEmpty() ? null : controllers.peek();
    }

    // Decides whether the gesture overlay reacts at all: not while a video consult runs with a
    // room controller, not while the nav bar bubble is open, and not when the top screen sets
    // TDScreenOptionDisableBackGesture. An empty stack counts as enabled.
    private boolean gestureOverlayEnabled() {

        if (ApiInstance.videoConsultRunning && mainAct.videoRoomViewController != null) {
            return false;
        }

        if (navBarOverlayLayout.isBubbleOpen()) {
            return false;
        }

        BaseViewController baseViewController = getTopController();
        return baseViewController == null
                || !baseViewController.screenData.params.contains("TDScreenOptionDisableBackGesture");
    }

    /**
     * The gesture overlay drags the menu on home screens and drives the swipe back (pop) transition
     * on all other screens.
     */
    private void setGestureOverlay() {

        gestureOverlay = rootView.findViewById(R.id.gesture_overlay);
        // Returning false from this listener lets the touch reach views under the overlay;
        // returning true keeps the rest of the gesture here.
        gestureOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (!gestureOverlayEnabled()) {
                    return false;
                }

                Float velocity;

                // On a home screen in the app, the overlay drags the side menu instead of driving
                // a pop.
                if (isHome() && !Misc.isSdk()) { // using the overlay as the menu drag area

                    // No drag while the menu animates, a modal is shown or a transition runs.
                    if (mainAct.menuHandler.isMenuAnimating() || presentedViewController != null || isAnimating) {
                        return false;
                    }

                    // The velocity helper can return null, in which case the last stored velocity
                    // is kept for the release decision.
                    velocity = TouchEvent.calculateGestureVelocity(event, touchEvents, thisNavController, ApiInstance.density);
                    if (velocity != null) {
                        thisNavController.velocity = velocity;
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        menuDragStartPos = event.getX();

                        // The menu background is refreshed only when starting from a closed menu.
                        if (!mainAct.menuHandler.isMenuOpen()) {
                            mainAct.updateMenuBackground();
                        }

                        // Stops the home screen's list from scrolling under the finger while the
                        // menu is dragged.
                        controllers.peek().getRootScrollView().stopScroll();

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        // A push sets menuWasReset; moves are ignored until the next ACTION_UP
                        // clears it, so a drag that spans a push does not move the menu.
                        if (mainAct.menuHandler.menuWasReset) {
                            return false;
                        }

                        // A drag starting within the menu's width on a closed menu is offset by
                        // the full width, so the menu slides in from fully hidden. With menuWidth
                        // 300, a start at 40 and the finger at 140, dragMenu gets 140 - 40 - 300 =
                        // -200.
                        if (menuDragStartPos < menuWidth && !mainAct.menuHandler.isMenuOpen()) {
                            mainAct.menuHandler.dragMenu(event.getRawX() - menuDragStartPos - menuWidth);
                        } else {
                            mainAct.menuHandler.dragMenu(event.getRawX() - menuDragStartPos);
                        }

                        controllers.peek().getRootScrollView().stopScroll();

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (mainAct.menuHandler.menuWasReset) {
                            mainAct.menuHandler.menuWasReset = false;
                            return false;
                        }

                        // A fast swipe decides by direction: above 10 opens, below -10 closes.
                        if (thisNavController.velocity > 10) {
                            mainAct.menuHandler.showMenu();
                        } else if (thisNavController.velocity < -10) {
                            mainAct.menuHandler.hideMenu(null);
                        } else if (-mainAct.menuHandler.getDraggedMenuPos() > Math.round(menuWidthPlusOvershoot / 2)) {
                            mainAct.menuHandler.hideMenu(null);
                        } else {
                            mainAct.menuHandler.showMenu();
                        }

                        mainAct.menuHandler.setMenuDragged(false);

                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture leaves the menu hidden.
                        mainAct.menuHandler.setMenuHidden();
                    } else {
                        return false;
                    }

                    return true;
                }

                // Swipe-back needs at least two screens, no running animation and no modal.
                if (isAnimating || controllers.size() <= 1 || presentedViewController != null) {
                    return false;
                }

                // the screen below the top one is revealed by the swipe
                BaseViewController toController = controllers.get(controllers.size() - 2);
                BaseViewController fromController = controllers.peek();

                // ACTION_DOWN sets up the whole pop transition at once: the view lists and their
                // windows, the duration, the visible screen below and its bar colour; moves then
                // only update transitionAnimValue and refresh.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A touch that closes the keyboard does not start a swipe.
                    if (Misc.hideSoftKeyboard(activity)) {
                        return false;
                    }

                    isDragged = true;
                    enteringViews = toController.getOrderedViews();
                    exitingViews = fromController.getOrderedViews();
                    // calcTransitionDuration must run before the view setup calls, which divide by
                    // totalFrames.
                    calcTransitionDuration();
                    setExitingViews(false);
                    setEnteringViews(false);
                    setViewsInTransition(fromController, toController);

                    // Both screens stop scrolling so vertical scrolling does not fight the
                    // horizontal drag.
                    toController.getRootScrollView().disableScroll();
                    fromController.getRootScrollView().disableScroll();

                    // The screen below was GONE after its push; it is shown so the drag reveals
                    // it.
                    toController.getRootView().setVisibility(View.VISIBLE);

                    // The first value comes from the touch itself, so the views jump to where the
                    // finger is.
                    transitionAnimValue = getAnimValueFromTouch(event.getRawX());

                    setNavigationBarColor(toController);

                    refreshViewsInPopTransition();

                    // clear the top screen's background during the drag
                    fromController.rootView.setBackgroundColor(Color.TRANSPARENT);
                    refreshScreenBackgroundInTransition(toController, fromController);

                    fromController.onStartPopTransition();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // Moves do nothing unless the top screen allows back navigation, so such a
                    // screen cannot be dragged away.
                    if (controllers.size() > 1 && controllers.peek().backNavigationAllowed()) {

                        isDragged = true;
                        transitionAnimValue = getAnimValueFromTouch(event.getRawX());

                        activity.hideError(); // allow the view to drag over the error
                        refreshViewsInPopTransition();
                        refreshScreenBackgroundInTransition(toController, fromController);
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // Released with the finger past the middle completes the pop: a finger at 60%
                    // of the width gives 40, which completes; at 30% it gives 70, which springs
                    // back.
                    if (transitionAnimValue < 50) { // from controller is beyond 50%, complete

                        completeDraggedPopTransition();

                    } else { // from controller less than 50%, release, force animate - don't exit view

                        releaseDraggedPopTransition();
                    }

                } else {
                    return false;
                }

                return true;
            }
        });
    }

    // Animates the rest of a swipe-back from the current value to 0, then removes the top screen
    // and starts the one below. The duration is the remaining share of the full sweep: at 40 with
    // a 1300 ms sweep it is 1300 / 100 * 40 = 520 ms.
    private void completeDraggedPopTransition() {

        // A finger past the right edge gives a negative value; clamping to 0 keeps the duration
        // and animator range non-negative.
        if (transitionAnimValue < 0) {
            transitionAnimValue = 0;
        }

        long transitionDurationForCurrentPos = (long) (transitionDuration / 100f * transitionAnimValue);
        BaseViewController toController = controllers.get(controllers.size() - 2);
        BaseViewController fromController = controllers.peek();

        // The leaving controller is stopped before the settle animation, not after it.
        fromController.onStop();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(transitionAnimValue, 0);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(transitionDurationForCurrentPos);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                transitionAnimValue = (float) valueAnimator.getAnimatedValue();
                refreshViewsInPopTransition();
                refreshScreenBackgroundInTransition(toController, fromController);
            }
        });

        valueAnimator.start();
        // isAnimating is raised right after start so new gestures and push or pop calls are
        // refused until onAnimationEnd.
        isAnimating = true;

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                // Hardware layers set during setup are released on every animated view.
                isAnimating = false;

                for (View view : enteringViews) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                for (View view : exitingViews) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                // remove the top screen's view
                View lastRootView = screenPlaceholder.getChildAt(getScreensCount() - 1);
                screenPlaceholder.removeView(lastRootView);

                // Field values are saved while the controller is still on the stack and its views
                // are intact.
                checkAndSaveFieldValues(fromController);

                controllers.pop();
                // Runs after the pop so peek() is the revealed screen, whose items are reset to
                // full alpha and no offset.
                setDefaultViewsState();

                // Fields made unfocusable when this screen was covered become focusable again.
                setViewsFocusable(controllers.peek().fields, true);

                // The revealed screen is told it was reached by a pop, with the popped controller
                // as metadata.
                controllers.peek().onStart(ScreenActivityType.POP_SCREEN,
                        ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, fromController));
                controllers.peek().getRootScrollView().enableScroll();

                // true re-enables pull-to-refresh only if the revealed screen has
                // TDScreenOptionPullToRefresh.
                manageSwipeRefresh(controllers.peek(), true);

                // Only the top-level controller updates the menu handler's tracked scroll view and
                // the menu background.
                if (parentNavController == null && controllers.peek().rootScrollView != null) {
                    mainAct.menuHandler.currentScrollView = controllers.peek().rootScrollView;
                    mainAct.updateMenuBackground();
                }

                isDragged = false;
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    // Resets alpha to 1 and translation to 0 on every child of the top screen's item and footer
    // containers, undoing whatever the transition left on them.
    private void setDefaultViewsState() {

        for (int i = 0; i < controllers.peek().screenItemsContainer.getChildCount(); i++) {
            View v = controllers.peek().screenItemsContainer.getChildAt(i);
            v.setAlpha(1);
            v.setTranslationX(0);
        }

        for (int i = 0; i < controllers.peek().footerItemsContainer.getChildCount(); i++) {
            View v = controllers.peek().footerItemsContainer.getChildAt(i);
            v.setAlpha(1);
            v.setTranslationX(0);
        }
    }

    // Animates a released swipe back to 100, where the top screen is at rest. The duration is the
    // share still to cover: at 70 with a 1300 ms sweep it is 1300 / 100 * 30 = 390 ms. At 100 or
    // above there is nothing to animate and the end step runs at once.
    private void releaseDraggedPopTransition() {

        long transitionDurationForCurrentPos = (long) (transitionDuration / 100f * (100f - transitionAnimValue));

        if (transitionDurationForCurrentPos <= 0) {
            releaseDraggedPopTransitionEnd();
            return;
        }

        BaseViewController toController = controllers.get(controllers.size() - 2);
        BaseViewController fromController = controllers.peek();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(transitionAnimValue, 100);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(transitionDurationForCurrentPos);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                transitionAnimValue = (float) valueAnimator.getAnimatedValue();
                refreshViewsInPopTransition();
                refreshScreenBackgroundInTransition(toController, fromController);
            }
        });

        valueAnimator.start();
        isAnimating = true;

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                releaseDraggedPopTransitionEnd();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    // Undoes a swipe that did not complete: releases layers, lets the top screen scroll, tells it
    // the transition was cancelled, restores its background and hides the screen below again.
    private void releaseDraggedPopTransitionEnd() {

        isAnimating = false;

        for (View view : enteringViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        for (View view : exitingViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        BaseViewController fromController = controllers.peek();

        fromController.getRootScrollView().enableScroll();
        fromController.onCancelTransition();

        // restore the background on the controllers in cancelled pop transition
        fromController.rootView.setBackgroundColor(fromController.backgroundColor);
        if (fromController.backgroundImage != null) {
            fromController.backgroundImage.setVisibility(View.VISIBLE);
        }

        isDragged = false;
        // The screen below goes back to GONE, as it was before the swipe revealed it.
        controllers.get(controllers.size() - 2).getRootView().setVisibility(View.GONE);
    }

    // Maps a raw X position to the transition scale, where the left edge is 100 and the right edge
    // is 0. With a 1000 px root, x = 300 gives 100 - 300 / 10 = 70.
    private float getAnimValueFromTouch(float screenPos) {
        return 100 - (screenPos / (rootView.getWidth() / 100f));
    }

    // Callback from TouchEvent that trims the stored touch history.
    @Override
    public void removeEventsOverLimit() {
        TouchEvent.removeEventsOverLimit(touchEvents);
    }

    // Widens the gesture overlay to the full width; contractGestureOverlay sets it back to the
    // narrow strip from resources.
    public void expandGestureOverlay() {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        gestureOverlay.setLayoutParams(params);
    }

    public void contractGestureOverlay() {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
        params.width = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_gesture_overlay_width);
        gestureOverlay.setLayoutParams(params);
    }

    // Needs a non-empty stack; forwards to the top screen only.
    public void onKeyboardHidden() {
        controllers.peek().onKeyboardHidden();
    }

    // With a modal shown, the event goes to the modal's own navigation controller, or nowhere if
    // it has none; otherwise it reaches each form text field of the top screen.
    public void onWindowFocusChanged(boolean hasFocus) {

        if (presentedViewController != null) {
            if (presentedViewController.navigationController != null) {
                presentedViewController.navigationController.onWindowFocusChanged(hasFocus);
            }

            return;
        }

        if (controllers.size() == 0) {
            return;
        }

        for (Field field : controllers.peek().screenData.fields) {
            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                ((FormTextFieldContainer) field.view).onRootWindowFocusChanged(hasFocus);
            }
        }
    }

    // Same routing as onWindowFocusChanged; clearing focus on each form text field container of
    // the top screen closes any open drop-down.
    public void closeAllDropDowns() {

        if (presentedViewController != null) {
            if (presentedViewController.navigationController != null) {
                presentedViewController.navigationController.closeAllDropDowns();
            }

            return;
        }

        if (controllers.size() == 0) {
            return;
        }

        for (Field field : controllers.peek().screenData.fields) {
            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                ((FormTextFieldContainer) field.view).clearFocus();
            }
        }
    }

    // Acts on the top screen's form text field containers only, and needs a non-empty stack.
    public void disableAllFormTextFieldContainers() {

        for (Field field : controllers.peek().screenData.fields) {

            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                field.view.setEnabled(false);
            }
        }
    }

    public void enableAllFormTextFieldContainers() {

        for (Field field : controllers.peek().screenData.fields) {
            if (field.view != null && field.view instanceof FormTextFieldContainer) {
                field.view.setEnabled(true);
            }
        }
    }

    // Follows presented modals down to the deepest navigation controller that has one, so callers
    // get the shade in front.
    public View getContentShade() {

        if (showingModalScreen() && presentedViewController.navigationController != null) {
            return presentedViewController.navigationController.getContentShade();
        }

        return contentShade;
    }

    // Without animation the title is hidden at once; with animation it fades from 1 to 0 and
    // becomes GONE at the end.
    public void hideTitle(boolean animated) {

        if (!animated) {
            progressBarTitle.setVisibility(View.GONE);
            return;
        }

        // Any running fade is cancelled first; a running show fade has no end listener, so
        // cancelling it only stops it.
        if (progressBarTitleAnim != null && progressBarTitleAnim.isRunning()) {
            progressBarTitleAnim.cancel();
        }

        progressBarTitleAnim = ValueAnimator.ofFloat(1, 0);
        progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
        progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progressBarTitle.setAlpha((float) valueAnimator.getAnimatedValue());
            }
        });

        progressBarTitleAnim.start();

        progressBarTitleAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBarTitle.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    // The title is made visible at full alpha first, so the unanimated case is done here.
    public void showTitle(boolean animated) {

        progressBarTitle.setVisibility(View.VISIBLE);

        progressBarTitle.setAlpha(1f);

        if (!animated) {
            return;
        }

        // Listeners are removed before cancelling because cancel also delivers onAnimationEnd, and
        // a running hide fade would then set the title GONE right after this made it visible.
        if (progressBarTitleAnim != null && progressBarTitleAnim.isRunning()) {
            progressBarTitleAnim.removeAllListeners();
            progressBarTitleAnim.cancel();
        }

        progressBarTitleAnim = ValueAnimator.ofFloat(0, 1);
        progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
        progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progressBarTitle.setAlpha((float) valueAnimator.getAnimatedValue());
            }
        });

        progressBarTitleAnim.start();
    }

    // An empty screen background colour falls back to white; the screen's background image name is
    // passed on in both cases.
    public void setNavigationBarBackground(Screen screen) {

        if (!screen.backgroundColor.isEmpty()) {
            setProgressBarBackground(ColorUtils.colorForColorString(activity, screen.backgroundColor), screen.backgroundImage);
        } else {
            setProgressBarBackground(Color.WHITE, screen.backgroundImage);
        }
    }

    // Called while a modal is shown and dereferences presentedViewController, so it must be
    // non-null. It closes a modal with no controller, passes the call into a nested modal, pops
    // inside a modal with more than one screen, and otherwise asks the modal's screen before
    // hiding.
    public void onBackPressed() {

        if (presentedViewController.navigationController == null) {
            hideModalScreen();
        } else if (presentedViewController.navigationController.presentedViewController != null) {
            presentedViewController.navigationController.onBackPressed();
        } else if (presentedViewController.navigationController.getScreensCount() > 1) {
            presentedViewController.navigationController.popScreen(true, false, null);
        } else {
            presentedViewController.onBackButtonPressed(this::hideModalScreen);
        }
    }

    // Installs the first screen with no animation: its view is added to the placeholder and it is
    // pushed. showModalScreen uses it to seed a new modal stack.
    public void initWithRootViewController(BaseViewController baseViewController) {

        final int xmlResId = getScreenResource(baseViewController);
        View controllerView = activity.getLayoutInflater().inflate(xmlResId, null);

        screenPlaceholder.addView(controllerView);

        // setup the navigation controller references
        baseViewController.setNavigationController(this, controllerView);

        if (ApiInstance.isAutomatedTesting && xmlResId != R.layout.gardafen_screen_sticky_footer && controllerView != null) {
            controllerView.setContentDescription(activity.getResources().getString(R.string.testing_root_view));
        }

        controllers.add(baseViewController);
    }

    // Returns the sticky-footer layout when the screen has TDScreenOptionStickyFooter, otherwise
    // the app or SDK screen layout depending on the mode; a controller with no screenData gets the
    // latter.
    public static int getScreenResource(BaseViewController viewController) {

        boolean isStickyFooter = (viewController.screenData != null)
                && viewController.screenData.params.contains("TDScreenOptionStickyFooter");

        int type1LayoutRes = !Misc.isSdk() ? R.layout.gardafen_screen : R.layout.gardafen_sdk_screen;

        return R.layout.gardafen_screen_sticky_footer == (isStickyFooter ?
                R.layout.gardafen_screen_sticky_footer :
                type1LayoutRes
        ) ? R.layout.gardafen_screen_sticky_footer : type1LayoutRes;
    }

    // On a push (framePop false) the outgoing screen's pull-to-refresh is stopped and disabled. On
    // a pop (framePop true) it is stopped and enabled again only when the screen has
    // TDScreenOptionPullToRefresh.
    private void manageSwipeRefresh(BaseViewController baseViewController, boolean framePop) {

        if (baseViewController.swipeRefresh != null) {

            if (baseViewController.swipeRefresh.isRefreshing()) {
                baseViewController.swipeRefresh.setRefreshing(false);
            }

            if (!framePop) {
                baseViewController.swipeRefresh.setRefreshEnabled(false);
            } else if (baseViewController.screenData != null && baseViewController.screenData.params.contains("TDScreenOptionPullToRefresh")) {
                baseViewController.swipeRefresh.setRefreshEnabled(true);
            }
        }
    }

    // Animated push with no completion block and no extra request parameters.
    public void pushViewController(BaseViewController baseViewController, boolean animated) {
        pushViewController(baseViewController, animated, null, null);
    }

    // Pushes a controller onto this stack: inflates its view, chains the URL request from the
    // current screen, then either hands the animation to a layout listener or lays it out in its
    // final state and finishes at once. It needs a non-empty stack and non-null screenData.
    public void pushViewController(BaseViewController baseViewController, boolean animated, @Nullable Runnable completionBlock, @Nullable HashMap<String, Object> mcParams) {

        // Ignored while a transition or swipe is in progress, and for a null controller.
        if (isAnimating || isDragged || baseViewController == null) {
            return;
        }

        // The menu is closed, and menuWasReset makes the gesture overlay ignore moves until the
        // next touch up.
        mainAct.menuHandler.setMenuHidden();
        mainAct.menuHandler.menuWasReset = true;

        Logger.TDLogI(this, " " + id + " pushViewController: " + baseViewController.screenData.name + " | " + baseViewController.screenData.osController + " | " + controllers.size());

        IndicatorViewActions sender = null;

        if (baseViewController.urlResponse != null) {
            sender = (IndicatorViewActions) baseViewController.urlResponse.sender.get();
        }

        if (mainAct != null) {
            mainAct.menuHandler.handleMenuButtons(baseViewController.screenData.name);
        }

        // A video room does not join the stack; it is handed to loadVideoRoomViewController.
        if (baseViewController instanceof VideoRoomViewController) {
            loadVideoRoomViewController(baseViewController, sender);
            return;
        }

        // Both flags are cleared again in completePushScreen.
        isAnimating = true;
        ApiInstance.userInteractionEnabled = false;

        // add the incoming view controller
        final int xmlResId = getScreenResource(baseViewController);

        // Inflated with the placeholder for layout params but not attached, then added once the
        // test description is set.
        View controllerView = activity.getLayoutInflater().inflate(xmlResId, screenPlaceholder, false);

        if (ApiInstance.isAutomatedTesting && xmlResId != R.layout.gardafen_screen_sticky_footer && controllerView != null) {
            controllerView.setContentDescription(activity.getResources().getString(R.string.testing_root_view));
        }

        screenPlaceholder.addView(controllerView);

        BaseViewController currentVC = controllers.peek();

        // The current screen's pull-to-refresh is stopped and disabled so it does not fire behind
        // the new screen.
        manageSwipeRefresh(currentVC, false);

        closeBubbleOverlayIfNeeded(currentVC);

        // setup the navigation controller references
        baseViewController.setNavigationController(this, controllerView);
        // The screen is built from its data before the request is chained, so its views exist when
        // the transition reads them.
        baseViewController.setupScreenWithData(baseViewController.screenData);

        // TDScreenOptionStartNewFlow begins from an empty request with no response; otherwise the
        // new screen gets the request built from the current screen's state and the current
        // response.
        if (baseViewController.screenData.params.contains("TDScreenOptionStartNewFlow")) {
            baseViewController.urlRequest = new URLRequest();
            baseViewController.urlResponse = null;
        } else {
            baseViewController.urlRequest = currentVC.buildURLRequest();
            baseViewController.urlResponse = currentVC.urlResponse;

            // Hidden fields returned with the current screen's response are copied into the new
            // request's params.
            if (currentVC.responseHiddenFields != null) {
                baseViewController.urlRequest.populateParams(controllers.peek().responseHiddenFields);
            }
        }

        // a screen with progress 0 starts with a fresh request
        if (baseViewController.screenData.progress == 0) {

            baseViewController.urlRequest = new URLRequest();

            // Moving into or out of a biometrics screen keeps the response even though the request
            // is reset.
            if (!(baseViewController instanceof BiometricsViewController) && !(currentVC instanceof BiometricsViewController)) {
                baseViewController.urlResponse = null;
            }
        }

        // Pushed before any animation so peek() and get(size - 2) give the new and old screens
        // during the transition.
        controllers.add(baseViewController);

        if (mainAct != null) {
            // A new screen clears the host's skip-auth flag.
            mainAct.skipAuthPrompt = false;
        }

        // Reset here so the old screen's items are hidden once per push.
        exitingTransitionsCompleted = false;

        if (animated) {

            final BaseViewController fBaseViewController = baseViewController;
            final View fControllerView = controllerView;
            final IndicatorViewActions fSender = sender;
            final Runnable fCompletionBlock = completionBlock;
            final HashMap<String, Object> fMcParams = mcParams;

            // The listener receives everything completePushScreen needs; it starts the transition
            // once the new view has been laid out and its size is known.
            controllerView.addOnLayoutChangeListener(new PushTransitionLayoutListener(this, fControllerView, fBaseViewController, fCompletionBlock, fMcParams, fSender));

        } else {
            // An unanimated push jumps straight to the end state: value 100 puts every view at its
            // final position, then the push is completed right away.
            transitionAnimValue = 100;
            refreshViewsInPushTransition();
            currentVC.onStartPopTransition();
            baseViewController.onPushTransitionStart();
            completePushScreen(currentVC, completionBlock, animated, mcParams);

            if (sender != null) {
                sender.stopActivityIndicatorView();
            }
        }
    }

    // Closes the nav bar overlay's intro bubble when the leaving screen uses the overlay.
    private void closeBubbleOverlayIfNeeded(BaseViewController currentVC) {
        if (currentVC.screenData != null && currentVC.screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            navBarOverlayLayout.hideIntroBubble();
        }
    }

    /**
     * Blends the background images and colors of the two screens based on the transition position.
     */
    final void refreshScreenBackgroundInTransition(BaseViewController fromController, BaseViewController toController) {

        final String fromControllerImage = fromController.screenData.backgroundImage;
        final String toControllerImage = toController.screenData.backgroundImage;

        // Images are handled only when at least one screen has one and the two differ.
        if ((!fromControllerImage.isEmpty() || !toControllerImage.isEmpty())
                && !fromControllerImage.equalsIgnoreCase(toControllerImage)) {

            if (fromController.backgroundImage != null) {

                if (!fromControllerImage.isEmpty()) {

                    // Below 45 the white filter over the leaving image grows with the value: at 20
                    // its alpha is round(20 * 5.6) = 112, at 44 it is 246; from 45 on it is solid
                    // white.
                    if (transitionAnimValue < 45) {
                        int newColor = Color.argb(Math.round(transitionAnimValue * 5.6f), 255, 255, 255);
                        fromController.backgroundImage.setColorFilter(newColor);
                    } else { // set to max value
                        fromController.backgroundImage.setColorFilter(Color.WHITE);
                    }
                } else {
                    // A screen with no image name but an image view is covered with white.
                    fromController.backgroundImage.setColorFilter(Color.WHITE);
                }
            }

            if (toController.backgroundImage != null) {

                if (!toControllerImage.isEmpty()) {

                    // The entering image view is made visible through a post once the value is
                    // past 55; below that, or with no image name, it stays invisible.
                    if (transitionAnimValue > 55) {

                        int newColor = Color.argb(Math.round((55 - transitionAnimValue) * 5.6f), 255, 255, 255);

                        toController.backgroundImage.setColorFilter(newColor);

                        if (toController.backgroundImage.getVisibility() != View.VISIBLE) {
                            toController.backgroundImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    toController.backgroundImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        toController.backgroundImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    toController.backgroundImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        // When the two colours differ, the first controller's root view gets a blend by value /
        // 100: at 25 the result is a quarter of the way from its colour to the other's.
        if (fromController.backgroundColor != toController.backgroundColor) {

            int toColor = toController.backgroundColor;
            int fromColor = fromController.backgroundColor;
            int newColor = androidx.core.graphics.ColorUtils.blendARGB(fromColor, toColor, transitionAnimValue / 100);

            fromController.rootView.setBackgroundColor(newColor);
        }
    }

    /**
     * Finishes a push: resets the transition views and starts the new top controller.
     */
    final void completePushScreen(BaseViewController fromController, @Nullable Runnable completionBlock, boolean animated, @Nullable HashMap<String, Object> mcParams) {

        // Flags cleared first so a completion block can start another push or pop.
        isAnimating = false;
        ApiInstance.userInteractionEnabled = true;

        // Entering views are forced to their final state in case the last frame did not reach 100;
        // exiting views only release their layers.
        if (enteringViews != null) {
            for (View view : enteringViews) {
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setAlpha(1);
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        if (exitingViews != null) {
            for (View view : exitingViews) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        // The covered screen is paused, not stopped, since it stays on the stack.
        fromController.onPause();

        BaseViewController toController = controllers.peek();

        // a screen with progress 0 starts a new flow, drop the rest of the stack
        if (toController.screenData.progress == 0) {

            // The new screen gets an empty request, and its response is dropped unless a
            // biometrics screen is on either side.
            toController.urlRequest = new URLRequest();

            if (!(fromController instanceof BiometricsViewController) && !(toController instanceof BiometricsViewController)) {
                toController.urlResponse = null;
            }

            // Every other controller is stopped before the stack is cut down to the new screen
            // alone.
            for (BaseViewController viewController : controllers) {
                if (viewController != toController) {
                    viewController.onStop();
                }
            }

            controllers.clear();
            controllers.add(toController);

            // The new screen's view was added last, so removing every child before it keeps only
            // that view.
            if (screenPlaceholder.getChildCount() > 1) {
                screenPlaceholder.removeViews(0, screenPlaceholder.getChildCount() - 1);
            }
        }

        // Extra parameters are merged after any request reset above, so they survive a new flow.
        if (mcParams != null) {
            toController.urlRequest.params.putAll(mcParams);
        }

        // restore the background in case we were animating backgrounds
        setScreenBackground(toController);

        // The transition end is signalled before onStart, and the covered screen's fields are made
        // unfocusable afterwards.
        toController.onPushTransitionEnd();
        toController.onStart(ScreenActivityType.PUSH_SCREEN,
                ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, fromController));

        // make the previous screen's fields unfocusable
        if (toController.screenData != null) {
            // The video consult room keeps the fields below it focusable.
            if (toController.screenData.name != null && !toController.screenData.name.equals("VideoConsultRoom")) {
                setViewsFocusable(fromController.fields, false);
            }
        }

        // Scrolling was disabled for the transition on both screens and is restored here.
        toController.getRootScrollView().enableScroll();
        fromController.getRootScrollView().enableScroll();

        // Only the top-level controller updates the menu handler's tracked scroll view and the
        // menu background.
        if (parentNavController == null && toController.rootScrollView != null) {
            mainAct.menuHandler.currentScrollView = toController.rootScrollView;
            mainAct.updateMenuBackground();
        }

        // hide the screens below the top one
        for (int i = 0; i < screenPlaceholder.getChildCount() - 1; i++) {
            // Every child but the last becomes GONE; swipe-back and pop make the one below visible
            // again.
            screenPlaceholder.getChildAt(i).setVisibility(View.GONE);
        }

        // Clears the flag set in pushViewController, so menu drags work again.
        mainAct.menuHandler.menuWasReset = false;

        if (completionBlock != null) {
            // Posted, so the completion block runs after the current frame's work.
            mainAct.getHandler().post(completionBlock);
        }

        // Removed last, after the new screen has started. The old controller's view is removed
        // from the placeholder as well.
        if (fromController.screenData.params.contains("TDScreenOptionDropFromBackstack")) {
            controllers.remove(fromController);
            screenPlaceholder.removeView(fromController.getRootView());
        }
    }

    // Puts the controller's own background colour back and clears any colour filter on its image,
    // undoing a transition blend.
    public void setScreenBackground(BaseViewController baseViewController) {

        baseViewController.rootView.setBackgroundColor(baseViewController.backgroundColor);

        if (baseViewController.backgroundImage != null) {
            baseViewController.backgroundImage.setVisibility(View.VISIBLE);
        }

        if (baseViewController.backgroundImage != null) {
            baseViewController.backgroundImage.setColorFilter(Color.TRANSPARENT);
        }
    }

    // Only FormTextFieldContainer values change; other views in the map are skipped.
    private void setViewsFocusable(HashMap<String, View> views, boolean isFocusable) {

        for (Map.Entry<String, View> entry : views.entrySet()) {

            if (!(entry.getValue() instanceof FormTextFieldContainer)) {
                continue;
            }

            entry.getValue().setFocusable(isFocusable);
            entry.getValue().setFocusableInTouchMode(isFocusable);
        }
    }

    /**
     * Resize the progress bar to match the new width if the triggering event caused a corresponding
     * resize.
     */
    public void resizeProgressBarIndicatorContainer() {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();

        // Only an explicit pixel width is recomputed; 0 and MATCH_PARENT are left alone. With a
        // 1080 px root, 48 px margins each side and progressBar 1, the width becomes 984.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width != 0) {

            params.width = Math.round((rootView.getWidth() - params.leftMargin - params.rightMargin) * controllers.peek().progressBar);
            progressBarIndicatorContainer.getParent().requestLayout();
        }

        // A modal's own navigation controller is resized the same way.
        if (presentedViewController != null && presentedViewController.navigationController != null) {
            presentedViewController.navigationController.resizeProgressBarIndicatorContainer();
        }
    }

    // The overlay gets the host activity, the fields and the controller they belong to.
    public void setNavBarOverlayFields(ArrayList<Field> fields, BaseViewController ownerVC) {
        navBarOverlayLayout.setFields(mainAct, fields, ownerVC);
    }

    public void setNavBarGlobalAction(Action action) {
        navBarOverlayLayout.setGlobalAction(action);
    }

    public NavBarOverlayLayout getNavBarOverlayLayout() {
        return navBarOverlayLayout;
    }

    public void setNavBarIconResource(int resId) {
        navBarOverlayLayout.setIconResource(resId);
    }

    public void setNavBarIconColor(int color) {
        navBarOverlayLayout.setIconColor(color);
    }

    public void onActivityPaused() {

        // Pause goes to the modal when it has screen data, otherwise to the top screen; video room
        // controllers are skipped either way.
        if (presentedViewController != null
                && presentedViewController.screenData != null
                && !(presentedViewController instanceof VideoRoomViewController)) {

            presentedViewController.onActivityPaused();

        } else if (getTopController() != null && !(getTopController() instanceof VideoRoomViewController)) {
            getTopController().onActivityPaused();
        }
    }

    public void onActivityResumed() {

        // Same routing as onActivityPaused, for resume.
        if (presentedViewController != null
                && presentedViewController.screenData != null
                && !(presentedViewController instanceof VideoRoomViewController)) {

            presentedViewController.onActivityResumed();

        } else if (getTopController() != null && !(getTopController() instanceof VideoRoomViewController)) {
            getTopController().onActivityResumed();
        }
    }

    /**
     * Assigns staggered transition ranges to the entering views.
     */
    final void setEnteringViews(boolean forwardAnimation) {

        // hide the screen content container until the entering views start
        if (forwardAnimation) {
            // The content container of the new top screen stays invisible until its first entering
            // view starts; refreshViewsInPushTransition shows it.
            controllers.peek().getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        }

        // Entering views start 5 frames apart and each runs for 12 frames, wider than the exiting
        // views' 2 and 6.
        int delayBtw = 5;
        int animDuration = 12;

        float lastEnd = 0;
        // Starts two steps after the exiting views' share. With 3 exiting and 2 entering views,
        // totalFrames is 34, the exiting share is 0.3529, and the first entering view starts at
        // 0.3529 + 10 / 34 = 0.6471.
        float nextStart = (float) lastDelayPlusDuration + ((float) delayBtw / (float) totalFrames * 2); // continue where left off

        ViewTransition viewTransition;

        TransitionDirection dir;

        for (int i = 0; i < enteringViews.size(); i++) {

            View view = enteringViews.get(i);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            view.setAlpha(0);

            // On a push, each view starts offset by animDistance: downward when the new screen has
            // progress 0, to the right otherwise.
            if (forwardAnimation) {
                if (controllers.peek().getScreen().progress == 0) {
                    view.setTranslationY(animDistance);
                } else {
                    view.setTranslationX(animDistance);
                }
            }

            // In the example the first window is 64.71 to 64.71 + 12 / 34 * 100 = 100, and the
            // second 79.41 to 114.71.
            lastEnd = ((float) nextStart * 100) + (((float) animDuration / (float) totalFrames) * 100);

            if (forwardAnimation) {

                dir = TransitionDirection.ANIM_FROM_RIGHT;

                if (controllers.peek().getScreen().progress == 0) {
                    dir = TransitionDirection.ANIM_FROM_BOTTOM;
                }

                view.setTag(new ViewTransition(
                        (float) nextStart * 100,
                        lastEnd,
                        dir
                ));
            } else {
                // On a pop the same windows are mirrored to 100 minus each point, so start is
                // above end while the value runs down.
                view.setTag(new ViewTransition(
                        100 - ((float) nextStart * 100),
                        100 - lastEnd,
                        TransitionDirection.ANIM_FROM_LEFT
                ));
            }

            nextStart += ((float) delayBtw / (float) totalFrames);
        }

        if (forwardAnimation) {

            // If the last window ends past 100, every window is pulled back by the excess; in the
            // example by 14.71, giving 50 to 85.29 and 64.71 to 100.
            if (lastEnd - 100 > 0) {

                for (int i = 0; i < enteringViews.size(); i++) {
                    viewTransition = (ViewTransition) enteringViews.get(i).getTag();

                    viewTransition.start = viewTransition.start - (lastEnd - 100);
                    viewTransition.end = viewTransition.end - (lastEnd - 100);
                }
            }

        } else {

            // On a pop the mirrored windows are pushed up by the same excess, so the last entering
            // view ends at 0.
            float offset = lastEnd - 100;

            if (offset > 0) {

                for (int i = 0; i < enteringViews.size(); i++) {
                    viewTransition = (ViewTransition) enteringViews.get(i).getTag();

                    viewTransition.start = viewTransition.start + offset;
                    viewTransition.end = viewTransition.end + offset;
                }
            }
        }
    }

    // Tags each exiting view with its window: 2 frames apart, 6 frames long, starting two steps
    // in, moving left or down on a push and right on a pop. With totalFrames 34 the windows are
    // 11.76 to 29.41, 17.65 to 35.29 and 23.53 to 41.18; the pop mirrors them, such as 88.24 to
    // 70.59.
    final void setExitingViews(boolean forwardAnimation) {

        // The top screen's progress decides both the reversal here and the downward direction; on
        // a progress-0 screen the views leave from the bottom up.
        if (controllers.peek().getScreen().progress == 0) {
            Collections.reverse(exitingViews);
        }

        int delayBtw = 2;
        int animDuration = 6;

        float nextStart = (float) delayBtw / (float) totalFrames * 2;
        float lastEnd = 0;

        TransitionDirection dir;

        for (int i = 0; i < exitingViews.size(); i++) {

            View view = exitingViews.get(i);

            if (forwardAnimation) {

                dir = TransitionDirection.ANIM_TO_LEFT;

                if (controllers.peek().getScreen().progress == 0) {
                    dir = TransitionDirection.ANIM_TO_BOTTOM;
                }

                view.setTag(new ViewTransition(
                        nextStart * 100,
                        (nextStart + ((float) animDuration / (float) totalFrames)) * 100,
                        dir
                ));

                lastEnd = (nextStart + ((float) animDuration / (float) totalFrames)) * 100;

            } else {

                view.setTag(new ViewTransition(
                        100 - nextStart * 100,
                        100 - (nextStart + ((float) animDuration / (float) totalFrames)) * 100,
                        TransitionDirection.ANIM_TO_RIGHT
                ));

                lastEnd = 100 - (nextStart + ((float) animDuration / (float) totalFrames)) * 100;
            }

            // advance distance for next item
            nextStart += ((float) delayBtw / (float) totalFrames);
        }

        // With the example numbers this stores 41.18 on a push, or its mirrored value on a pop.
        lastExitingViewTransitionEnd = lastEnd; // the end point of the last view to stagger
        // Ends the exiting share where the last window ends, less the two-step lead that
        // setEnteringViews adds back; in the example 0.2941 + 0.1765 - 0.1176 = 0.3529.
        lastDelayPlusDuration = nextStart + ((float) animDuration / (float) totalFrames) - ((float) delayBtw / (float) totalFrames * 2); // tuck this away for the entering views
    }

    // Builds the list the refresh loops walk; the view lists and their tags must already be set
    // up. A home-type controller on either side adds its companion container so it moves with its
    // screen's items.
    final void setViewsInTransition(BaseViewController fromController, BaseViewController toController) {

        viewsInTransition.clear();

        if (toController instanceof MyGardafenViewController) {
            addHomeScreenCompanionView(toController.screenItemsContainer, ((MyGardafenViewController) toController).companionContainer);
        }

        if (fromController instanceof MyGardafenViewController) {
            addHomeScreenCompanionView(fromController.screenItemsContainer, ((MyGardafenViewController) fromController).companionContainer);
        }

        viewsInTransition.addAll(enteringViews);
        viewsInTransition.addAll(exitingViews);
    }

    // Gives the companion view the window of the first child of the container found among the
    // transition views and adds it to the same list as that child, so the two move together; an
    // empty or null container or view adds nothing.
    private void addHomeScreenCompanionView(ViewGroup container, View view) {

        if (view == null || container == null || container.getChildCount() == 0) {
            return;
        }

        View v;
        Object viewTransition;

        for (int j = 0; j < container.getChildCount(); j++) {

            v = container.getChildAt(j);
            viewTransition = v.getTag();

            if ((viewTransition != null && enteringViews.contains(v)) || exitingViews.contains(v)) {

                view.setTag(viewTransition);

                if (enteringViews.contains(v)) {
                    enteringViews.add(view);
                } else if (exitingViews.contains(v)) {
                    exitingViews.add(view);
                }

                return;
            }
        }
    }

    // Drives one frame of a push from transitionAnimValue: the nav bar, then every view inside its
    // window, then the one-shot visibility steps, then the top screen's own hook. It does nothing
    // with fewer than two screens.
    final void refreshViewsInPushTransition() {

        if (controllers.size() < 2) {
            return;
        }

        View view;
        ViewTransition viewTransition;

        BaseViewController toController = controllers.peek();
        boolean navBarSet = false;
        float range, posInSection;

        refreshProgressBar();

        for (int i = 0; i < viewsInTransition.size(); i++) {

            view = viewsInTransition.get(i);
            viewTransition = (ViewTransition) view.getTag();

            // A view is driven while the value is within its window widened by 1.5 on each side,
            // so its last frame lands at the end state.
            if (transitionAnimValue >= viewTransition.start - REFRESHING_VIEWS_OVER_MARGIN
                    && transitionAnimValue <= viewTransition.end + REFRESHING_VIEWS_OVER_MARGIN) {

                // set the nav bar when we see the first entering view
                if (!navBarSet && enteringViews.contains(view)) {
                    // The bar's colour and the new screen's top margin are set once per frame, at
                    // the first entering view found in its window.
                    setNavigationBar(toController);
                    navBarSet = true;
                }

                // Position within the window on a 0..100 scale: for a window 50 to 85.29 at value
                // 67.65, range is 0.3529 and the position is 17.65 / 0.3529 = 50; the margin can
                // push it past 100, which getInterpolatedValue clamps.
                range = viewTransition.end - viewTransition.start;
                range = range / 100;
                posInSection = transitionAnimValue - viewTransition.start;
                posInSection = (posInSection < 0) ? 0 : posInSection;
                posInSection = posInSection / range;

                switch (viewTransition.direction) {

                    case ANIM_FROM_RIGHT:
                        // Entering views ease out with the decelerate curve; exiting views below
                        // ease in with the accelerate curve.
                        posInSection = decelerateInterpolator.getInterpolation(posInSection / 100) * 100;
                        view.setTranslationX(animDistance - getInterpolatedValue(0, animDistance, posInSection));
                        view.setAlpha(getInterpolatedValue(0, 1, posInSection));
                        break;

                    case ANIM_FROM_BOTTOM:
                        posInSection = decelerateInterpolator.getInterpolation(posInSection / 100) * 100;
                        // The upward slide includes the screen's top margin offset, so content
                        // without a bar rises from below that margin.
                        view.setTranslationY((animDistance + toController.topMarginOffset) - getInterpolatedValue(0, animDistance + toController.topMarginOffset, posInSection));
                        view.setAlpha(getInterpolatedValue(0, 1, posInSection));
                        break;

                    case ANIM_TO_LEFT:
                        posInSection = accelerateInterpolator.getInterpolation(posInSection / 100) * 100;
                        view.setTranslationX(-getInterpolatedValue(0, animDistance, posInSection));
                        view.setAlpha(getInterpolatedValue(1, 0, posInSection));
                        break;

                    case ANIM_TO_BOTTOM:
                        posInSection = accelerateInterpolator.getInterpolation(posInSection / 100) * 100;
                        view.setTranslationY(getInterpolatedValue(0, animDistance, posInSection));
                        view.setAlpha(getInterpolatedValue(1, 0, posInSection));
                        break;
                }
            } else if (exitingViews.contains(view) && transitionAnimValue >= viewTransition.end) { // hide finished exiting views
                view.setAlpha(0);
            }
        }

        // show the screen content container once the first entering view starts
        if (enteringViews != null && enteringViews.size() > 0) {

            viewTransition = (ViewTransition) enteringViews.get(0).getTag();
            if (transitionAnimValue > viewTransition.start
                    && toController.getRootScrollView().getChildAt(0).getVisibility() == View.INVISIBLE) {
                toController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);
            }
        }

        // hide the previous screen's items once all exiting views have finished
        if (transitionAnimValue > lastExitingViewTransitionEnd && exitingTransitionsCompleted == false) {

            BaseViewController lastController = controllers.get(controllers.size() - 2);

            for (int i = 0; i < lastController.screenItemsContainer.getChildCount(); i++) {
                lastController.screenItemsContainer.getChildAt(i).setAlpha(0);
            }

            exitingTransitionsCompleted = true;
        }

        // overrideable
        toController.onRefreshViewsInPushTransition(transitionAnimValue);
    }

    /**
     * Sets the navigation bar color and the top margin of the controller's content.
     */
    public void setNavigationBar(BaseViewController baseViewController) {

        // The bar height is read fresh from resources on each call.
        int barHeight = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
        ViewGroup.MarginLayoutParams marginParams = baseViewController.swipeRefresh.getMarginLayoutParams();

        setNavigationBarColor(baseViewController);

        if (Gardafen.hideGardafenHeader()) {
            //Gardafen Header is hidden, do not show it
            return;
        }

        // Screens without a bar slide their content up as the bar gives way: at value 75 with a 56
        // px bar the offset is 25 / 100 * 56 = 14 px. Screens with a bar keep a top margin of the
        // full bar height.
        if (baseViewController instanceof MyGardafenViewController || baseViewController.screenData.params.contains("TDScreenOptionNoBar")) {
            baseViewController.topMarginOffset = (100 - transitionAnimValue) / 100 * barHeight;
            marginParams.topMargin = Math.round(baseViewController.topMarginOffset);
        } else {
            baseViewController.topMarginOffset = 0;
            marginParams.topMargin = barHeight;
        }

        baseViewController.swipeRefresh.setMarginLayoutParams(marginParams);
    }

    /**
     * Sets the navigation bar background and shade for the controller, blending the color with the
     * previous screen's during a transition.
     */
    public void setNavigationBarColor(BaseViewController baseViewController) {

        ImageView shade = progressBarShade;

        boolean controllerHasNavBarDivider = baseViewController.screenData.params.contains("TDScreenOptionNavBarDivider");

        // Home-type screens and screens with TDScreenOptionNoBar get a transparent bar and no
        // shade.
        if (baseViewController instanceof MyGardafenViewController || baseViewController.screenData.params.contains("TDScreenOptionNoBar")) {

            shade.setVisibility(View.INVISIBLE);
            setProgressBarBackground(Color.TRANSPARENT, null, controllerHasNavBarDivider);

        } else if (baseViewController.backgroundImageResource != 0) { // set the background image

            setProgressBarBackground(0, null, controllerHasNavBarDivider);
            progressBarShade.setVisibility(View.INVISIBLE);

        } else {

            int fromColor = controllerNavBarColor(baseViewController);
            int toColor;

            // During a transition the colour blends from the screen below to this one, starting at
            // the first entering view's window. With that window starting at 50, offset is 48.5
            // and the range 51.5, so at value 74.25 the blend is halfway.
            if (controllers.size() > 1 && enteringViews != null && enteringViews.size() > 0) {
                toColor = controllerNavBarColor(baseViewController);
                ViewTransition viewTransition = (ViewTransition) enteringViews.get(0).getTag();
                float offset = viewTransition.start - REFRESHING_VIEWS_OVER_MARGIN;
                float reducedRange = 100 - offset;
                float adjTransitionValue = transitionAnimValue - offset;
                adjTransitionValue = adjTransitionValue * (100 / reducedRange);
                fromColor = controllerNavBarColor(controllers.get(controllers.size() - 2));
                int newColor = androidx.core.graphics.ColorUtils.blendARGB(fromColor, toColor, adjTransitionValue / 100);

                setProgressBarBackground(newColor, null, controllerHasNavBarDivider);
            } else {
                // Outside a transition the bar takes this screen's colour directly.
                setProgressBarBackground(fromColor, null, controllerHasNavBarDivider);
            }

            shade.setVisibility(View.VISIBLE);
        }
    }

    // Screens that show the nav bar logo use a white bar; others use their background colour.
    private int controllerNavBarColor(BaseViewController baseViewController) {
        return baseViewController.screenData.params.contains("TDScreenOptionNavBarLogo") ? Color.WHITE : baseViewController.backgroundColor;
    }

    // Places the nav bar buttons, progress indicator, chat overlay, colour and logo. With one
    // screen it copies that screen's stored positions; with two or more it eases between the
    // screen below and the top one by transitionAnimValue, then reports the state to the status
    // listener.
    private void refreshProgressBar() {

        BaseViewController toVC, fromVC;
        toVC = controllers.peek();

        LinearLayout.LayoutParams indicatorParams = ((LinearLayout.LayoutParams) progressBarIndicator.getLayoutParams());

        // One screen: positions are copied from the top controller with no blending.
        if (controllers.size() < 2) {

            backButton.setTranslationX(toVC.backButtonPos);
            closeButton.setTranslationX(toVC.closeButtonPos);
            closeButtonType2.setTranslationX(toVC.closeButtonType2Pos);
            menuButton.setTranslationX(toVC.menuButtonPos);

            if (mainAct != null && mainAct.mcIndicatorsHelper != null) {
                menuButtonNewMessagesIndicator.setTranslationX(toVC.menuButtonPos);
            }

            // The indicator weight is the unfilled share: progress 30 gives 0.7, leaving 30%
            // filled.
            progressBarIndicatorWeight = toVC.progressBarIndicator;
            indicatorParams.weight = progressBarIndicatorWeight;

            progressBarIndicator.setLayoutParams(indicatorParams);

            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();
            containerParams.setMargins(toVC.progressBarLeft, 0, toVC.progressBarRight, 0);

            // A progress bar fraction of 0 collapses the container to zero width; anything else
            // stretches it across the bar.
            if (toVC.progressBar == 0) {
                containerParams.width = 0;
            } else {
                containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            progressBarIndicatorContainer.setLayoutParams(containerParams);

            // Chat overlay
            if (toVC.chatButtonAlpha() > 0) {
                navBarOverlayLayout.setVisibility(View.VISIBLE);
                navBarOverlayLayout.setAlpha(toVC.chatButtonAlpha());
            } else {
                navBarOverlayLayout.setVisibility(View.GONE);
            }

            setProgressBarColor(toVC.barColor);
            setNavBarLogo(toVC.navBarLogoAlpha);

        } else {

            fromVC = controllers.get(controllers.size() - 2);

            float range, posInSection;
            // The linear value is eased by the accelerate-decelerate curve, so buttons and the
            // indicator start and stop gently.
            range = (float) transitionAnimValue / 100;
            posInSection = (float) progressBarInterpolator.getInterpolation(range) * 100;

            backButton.setTranslationX(getInterpolatedValue(fromVC.backButtonPos, toVC.backButtonPos, posInSection));
            closeButton.setTranslationX(getInterpolatedValue(fromVC.closeButtonPos, toVC.closeButtonPos, posInSection));
            closeButtonType2.setTranslationX(getInterpolatedValue(fromVC.closeButtonType2Pos, toVC.closeButtonType2Pos, posInSection));
            menuButton.setTranslationX(getInterpolatedValue(fromVC.menuButtonPos, toVC.menuButtonPos, posInSection));

            if (mainAct != null && mainAct.mcIndicatorsHelper != null) {
                menuButtonNewMessagesIndicator.setTranslationX(getInterpolatedValue(fromVC.menuButtonPos, toVC.menuButtonPos, posInSection));
            }

            progressBarIndicatorWeight = getInterpolatedValue(fromVC.progressBarIndicator, toVC.progressBarIndicator, posInSection);
            indicatorParams.weight = progressBarIndicatorWeight;

            progressBarIndicator.setLayoutParams(indicatorParams);

            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();
            int progressBarLeft = Math.round(getInterpolatedValue(fromVC.progressBarLeft, toVC.progressBarLeft, posInSection));
            int progressBarRight = Math.round(getInterpolatedValue(fromVC.progressBarRight, toVC.progressBarRight, posInSection));
            // The width runs between each screen's fraction of the space inside the margins: with
            // 984 px inside, from 1 to 0 at an eased position of 50 it is 492 px.
            float fullWidth = rootView.getWidth() - progressBarLeft - progressBarRight;
            int progressBarWidth = Math.round(getInterpolatedValue(fullWidth * fromVC.progressBar, fullWidth * toVC.progressBar, posInSection));
            containerParams.width = progressBarWidth;
            containerParams.setMargins(progressBarLeft, 0, progressBarRight, 0);
            progressBarIndicatorContainer.getParent().requestLayout();

            // Chat Button (overlay)
            refreshChatOverlayLayout(fromVC.chatButtonAlpha(), toVC.chatButtonAlpha());

            // The button and indicator colour blends from the screen below's bar colour to the top
            // one's.
            int newColor = androidx.core.graphics.ColorUtils.blendARGB(fromVC.barColor, toVC.barColor, posInSection / 100);

            setProgressBarColor(newColor);
            setNavBarLogo(getInterpolatedValue(fromVC.navBarLogoAlpha, toVC.navBarLogoAlpha, posInSection));
        }

        // end progress bar UI refresher
        updateSDKProgressStatusListener();
    }

    // Cross-fades the indicator container into the logo around 0.5: at 0.25 the logo is gone and
    // the container is at 0.5; at 0.75 the logo is at 0.5 and the container is hidden.
    private void setNavBarLogo(float alpha) {
        if (alpha == 0) {
            navBarLogo.setVisibility(View.GONE);
            progressBarIndicatorContainer.setAlpha(1);
        } else {
            if (alpha < .5f) {
                navBarLogo.setVisibility(View.GONE);
                progressBarIndicatorContainer.setAlpha(1 - (alpha * 2));
            } else {
                navBarLogo.setVisibility(View.VISIBLE);
                navBarLogo.setAlpha((alpha * 2) - 1);
                progressBarIndicatorContainer.setAlpha(0);
            }
        }
    }

    // The chat overlay shows when either screen has it, with alpha blended by the raw
    // transitionAnimValue rather than the eased position.
    private void refreshChatOverlayLayout(float fromAlpha, float toAlpha) {
        if (fromAlpha > 0 || toAlpha > 0) {
            navBarOverlayLayout.setVisibility(View.VISIBLE);
            navBarOverlayLayout.setAlpha(getInterpolatedValue(fromAlpha, toAlpha, transitionAnimValue));
        } else {
            navBarOverlayLayout.setVisibility(View.GONE);
        }
    }

    // Reports only when something has moved since the last call. Button slots read 1 when shown
    // and 0 when off screen: the back slot is 1 - x / offset and the close slot 1 + x / offset,
    // offset being negative. A back button at half the offset reports 0.5. Both close buttons
    // write slot 3, so the later check wins when both changed.
    private void updateSDKProgressStatusListener() {

        if (Gardafen.getProgressStatusListener() == null) {
            return;
        }

        boolean valuesChanged = false;
        // The nesting level is compared with a global so nested controllers do not report the same
        // level twice.
        float navLevel = getNavigationLevel(0);

        if (navLevel != ApiInstance.lastNavLevel) {
            ApiInstance.lastNavLevel = navLevel;
            status[0] = navLevel;
            valuesChanged = true;
        }

        if (progressBarIndicatorWeight != lastProgressBarIndicatorWeight) {

            lastProgressBarIndicatorWeight = progressBarIndicatorWeight;
            status[1] = 1 - progressBarIndicatorWeight;
            valuesChanged = true;
        }

        if (backButton.getTranslationX() != lastBackButtonPosition) {

            lastBackButtonPosition = backButton.getTranslationX();
            status[2] = 1 - (lastBackButtonPosition / buttonOffScreenTranslateDistance);
            valuesChanged = true;
        }

        if (closeButton.getTranslationX() != lastCloseButtonPosition) {

            lastCloseButtonPosition = closeButton.getTranslationX();
            status[3] = (1 + lastCloseButtonPosition / buttonOffScreenTranslateDistance);
            valuesChanged = true;
        }

        if (closeButtonType2.getTranslationX() != lastCloseButtonNewPosition) {

            lastCloseButtonNewPosition = closeButtonType2.getTranslationX();
            status[3] = (1 + lastCloseButtonNewPosition / buttonOffScreenTranslateDistance);
            valuesChanged = true;
        }

        if (valuesChanged) {

            // Every slot is clamped to 0..1 before it is sent, including the level, so deeper
            // nesting reports as 1.
            for (int i = 0; i < status.length; i++) {
                if (status[i] > 1) {
                    status[i] = 1;
                } else if (status[i] < 0) {
                    status[i] = 0;
                }
            }

            Gardafen.getProgressStatusListener().onChange(
                    ApiInstance.headerView, status);
        }
    }

    // Counts parent links upward: the top-level controller is 0, a modal on it 1, a modal inside
    // that modal 2.
    private int getNavigationLevel(int nextLevel) {

        if (parentNavController == null) {
            return nextLevel;
        } else {
            return parentNavController.getNavigationLevel(nextLevel + 1);
        }
    }

    // Drives one frame of a pop, with the value running from 100 down to 0 and windows stored as
    // start above end. Views outside their window are set to rest, and the top screen's content
    // container is hidden once the value leaves its rest position.
    private void refreshViewsInPopTransition() {

        if (controllers.size() < 2) {
            return;
        }

        BaseViewController fromController = controllers.peek();

        refreshProgressBar();

        View view;
        ViewTransition viewTransition;
        float range, posInSection;

        for (int i = 0; i < viewsInTransition.size(); i++) {

            view = viewsInTransition.get(i);

            viewTransition = (ViewTransition) view.getTag();

            // A window 88.24 to 70.59 is active while the value is between them; at 79.41 the
            // position is 8.82 / 0.1765 = 50.
            if (transitionAnimValue <= viewTransition.start && transitionAnimValue >= viewTransition.end) {

                range = viewTransition.start - viewTransition.end;
                range = range / 100;
                posInSection = (viewTransition.start - transitionAnimValue);
                posInSection = (posInSection < 0) ? 0 : posInSection;
                posInSection = posInSection / range;

                switch (viewTransition.direction) {

                    case ANIM_FROM_LEFT:
                        posInSection = decelerateInterpolator.getInterpolation(posInSection / 100) * 100;
                        view.setTranslationX(-animDistance + getInterpolatedValue(0, animDistance, posInSection));
                        view.setAlpha(getInterpolatedValue(0, 1, posInSection));
                        break;

                    case ANIM_TO_RIGHT:
                        posInSection = accelerateInterpolator.getInterpolation(posInSection / 100) * 100;
                        view.setTranslationX(getInterpolatedValue(0, animDistance, posInSection));
                        view.setAlpha(getInterpolatedValue(1, 0, posInSection));
                        break;
                }

            } else if (exitingViews.contains(view) && transitionAnimValue < viewTransition.start) {
                view.setAlpha(0);
            } else if (enteringViews.contains(view) && transitionAnimValue > viewTransition.end) {
                view.setAlpha(0);
            } else if (enteringViews.contains(view) && transitionAnimValue <= viewTransition.end) {
                view.setTranslationX(0);
                view.setAlpha(1);
            }  else if (exitingViews.contains(view) && transitionAnimValue >= viewTransition.start) {
                view.setAlpha(1);
                view.setTranslationX(0);
            }
        }

        // hide the top screen's content container once the last exiting view is past its end
        float minValue = 100;

        // The last exiting view's end is used as the rest limit; with no exiting views it is 100.
        if (exitingViews.size() > 0) {
            minValue = ((ViewTransition) exitingViews.get(exitingViews.size() - 1).getTag()).end;
        }

        if (transitionAnimValue < minValue) { // no longer at rest position
            fromController.getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            fromController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);
        }

        // overrideable
        fromController.onRefreshViewsInPopTransition(transitionAnimValue);
    }

    // Needs a non-empty stack; reads the top screen's TDScreenOptionIsHome flag.
    public boolean isHome() {
        return controllers.peek().screenData.params.contains("TDScreenOptionIsHome");
    }

    // Loads the screen's bar config and computes the controller's target nav bar state: button
    // positions (0 shown, the off-screen offset hidden), progress bar fraction, indicator weight,
    // margins and logo alpha. refreshProgressBar reads these fields later, at once for a lone
    // screen or eased during a transition.
    public void setProgressBar(BaseViewController baseViewController) {

        obtainNavigationBarConfig(baseViewController.screenData);
        updateProgressBarConfig();

        hideProgressBarIndicator(baseViewController.screenData.params.contains("TDScreenOptionHideProgressBar"));

        baseViewController.barColor = ColorUtils.colorForColorString(activity, baseViewController.screenData.barColor);

        // Only home screens keep the menu button; the cases below may move it back.
        if (!baseViewController.isHome()) {
            baseViewController.menuButtonPos = buttonOffScreenTranslateDistance;
        }

        progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        boolean hasRightButton = navigationBarConfig != null && navigationBarConfig.getRightButtonConfig() != null;

        // Progress -1, or a home screen in SDK mode, hides back and menu; Type2 shows the second
        // close button and an empty full indicator, the default shows the first close button and a
        // filled bar.
        if (baseViewController.screenData.progress == -1 || (Misc.isSdk() && baseViewController.screenData.params.contains("TDScreenOptionIsHome"))) {

            baseViewController.backButtonPos = buttonOffScreenTranslateDistance;
            baseViewController.menuButtonPos = buttonOffScreenTranslateDistance;

            if (baseViewController.screenData.params.contains("TDScreenOptionNavBarType2")) {
                baseViewController.closeButtonPos = -buttonOffScreenTranslateDistance;
                baseViewController.closeButtonType2Pos = 0;
                baseViewController.progressBar = 0;
                baseViewController.progressBarIndicator = 1;
            } else {
                baseViewController.closeButtonPos = 0;
                baseViewController.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
                baseViewController.progressBar = 1;
                baseViewController.progressBarIndicator = 0;
            }

            baseViewController.progressBarLeft = normalHorizontalMargin;
            baseViewController.progressBarRight = progressBarActiveMargin;

        } else if (baseViewController.screenData.params.contains("TDScreenOptionHideNavBarContent") || baseViewController.screenData.progress == 0) {

            baseViewController.backButtonPos = buttonOffScreenTranslateDistance;
            baseViewController.closeButtonType2Pos = -buttonOffScreenTranslateDistance;
            baseViewController.progressBarIndicator = 0;

            if (baseViewController.isHome()) {

                baseViewController.menuButtonPos = 0;

                if (baseViewController.isBarHidden()) {
                    baseViewController.progressBarLeft = progressBarActiveMargin;
                    baseViewController.progressBarRight = normalHorizontalMargin;
                    baseViewController.progressBarIndicator = 0;
                    baseViewController.progressBar = 0;
                } else {
                    baseViewController.progressBarLeft = progressBarActiveMargin;
                    baseViewController.progressBarRight = normalHorizontalMargin;
                    baseViewController.progressBarIndicator = 0;
                    baseViewController.progressBar = 1;
                }
            } else {

                if (baseViewController.isBarHidden()) {
                    baseViewController.progressBarLeft = normalHorizontalMargin;
                    baseViewController.progressBarRight = normalHorizontalMargin;
                    baseViewController.progressBar = 0;
                } else {
                    baseViewController.progressBarLeft = normalHorizontalMargin;
                    baseViewController.progressBarRight = normalHorizontalMargin;
                    baseViewController.progressBar = 1;
                }
            }

            // A configured right button shows the first close button and widens the right margin
            // to leave room for it.
            if (hasRightButton) {

                baseViewController.closeButtonPos = 0;
                baseViewController.progressBarRight = progressBarActiveMargin;
            } else {
                baseViewController.closeButtonPos = -buttonOffScreenTranslateDistance;
            }

        } else if (baseViewController.screenData.progress > 0) {

            // The progress is announced to accessibility services only on this branch.
            progressBar.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Flow Progress: %s percent", baseViewController.screenData.progress));

            progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            baseViewController.backButtonPos = 0;

            baseViewController.closeButtonType2Pos = -buttonOffScreenTranslateDistance;

            baseViewController.progressBarLeft = progressBarActiveMargin;
            // progress 40 gives an indicator weight of 1 - 0.4 = 0.6.
            baseViewController.progressBarIndicator = 1 - ((float) baseViewController.getScreen().progress / 100);
            baseViewController.progressBar = 1;

            if (hasRightButton) {

                baseViewController.closeButtonPos = 0;
                baseViewController.progressBarRight = progressBarActiveMargin;
            } else {
                baseViewController.closeButtonPos = -buttonOffScreenTranslateDistance;
                baseViewController.progressBarRight = normalHorizontalMargin;
            }
        }

        if (baseViewController.screenData.params.contains("TDScreenOptionNavBarLogo")) {
            baseViewController.navBarLogoAlpha = 1;
        } else {
            baseViewController.navBarLogoAlpha = 0;
        }

        // With one screen the bar is updated at once; during a transition refreshProgressBar is
        // driven per frame instead.
        if (controllers.size() < 2) {
            refreshProgressBar();
        }

        updateNavigationButtonsFocusability(baseViewController);
    }

    // Any value other than a JSON object, including a missing one, clears the config, so the
    // defaults apply.
    private void obtainNavigationBarConfig(Screen screen) {
        Object object = Misc.screenDataObject(screen, "navigation_bar_config");

        if (object instanceof JSONObject) {
            navigationBarConfig = NavigationBarConfig.Factory.fromJsonOrNull((JSONObject) object);
        } else {
            navigationBarConfig = null;
        }
    }

    @Nullable
    public NavigationBarConfig getNavigationBarConfig() {
        return navigationBarConfig;
    }

    // Applies the config to the title font, button icons and button descriptions; it runs after
    // obtainNavigationBarConfig.
    private void updateProgressBarConfig() {
        setTitleTextFont();
        setNavigationButtonsImage();
        setNavigationButtonsDescription();
    }

    // Falls back to the medium font when the config, its title part or its font is missing.
    private void setTitleTextFont() {
        TDFont font = navigationBarConfig == null
                || navigationBarConfig.getTitleConfig() == null
                || navigationBarConfig.getTitleConfig().getFont() == null ? TDFonts.mediumFont() : navigationBarConfig.getTitleConfig().getFont();

        TDFont.setFont(progressBarTitle, font);
    }

    // Picks the first button at translation 0 in the order menu, back, close, second close and
    // makes it focusable; if none is at 0, focusability is left as it is.
    private void updateNavigationButtonsFocusability(BaseViewController baseViewController) {
        if (baseViewController.menuButtonPos == 0) {
            if (!menuButton.isFocusable()) menuButton.setFocusable(true);
            if (backButton.isFocusable()) backButton.setFocusable(false);
            if (closeButton.isFocusable()) closeButton.setFocusable(false);
            if (!closeButtonType2.isFocusable()) closeButtonType2.setFocusable(false);
        } else if (baseViewController.backButtonPos == 0) {
            if (menuButton.isFocusable()) menuButton.setFocusable(false);
            if (!backButton.isFocusable()) backButton.setFocusable(true);
            if (closeButton.isFocusable()) closeButton.setFocusable(false);
            if (!closeButtonType2.isFocusable()) closeButtonType2.setFocusable(false);
        } else if (baseViewController.closeButtonPos == 0) {
            if (menuButton.isFocusable()) menuButton.setFocusable(false);
            if (backButton.isFocusable()) backButton.setFocusable(false);
            if (!closeButton.isFocusable()) closeButton.setFocusable(true);
            if (!closeButtonType2.isFocusable()) closeButtonType2.setFocusable(false);
        } else if (baseViewController.closeButtonType2Pos == 0) {
            if (menuButton.isFocusable()) menuButton.setFocusable(false);
            if (backButton.isFocusable()) backButton.setFocusable(false);
            if (!closeButton.isFocusable()) closeButton.setFocusable(false);
            if (!closeButtonType2.isFocusable()) closeButtonType2.setFocusable(true);
        }
    }

    // One colour tints all four buttons and the indicator container.
    public void setProgressBarColor(int color) {

        closeButton.setButtonColor(color);
        closeButtonType2.setButtonColor(color);
        menuButton.setButtonColor(color);
        backButton.setButtonColor(color);
        progressBarIndicatorContainer.setBackgroundColor(color);
    }

    // No divider by default.
    public void setProgressBarBackground(int color, String imageName) {
        setProgressBarBackground(color, imageName, false);
    }

    public void setProgressBarBackground(int color, String imageName, boolean showDivider) {

        // The bar colour is set only when the image name resolves to no drawable resource.
        if (Misc.getImageResourceId(activity, imageName) == 0) {
            progressBar.setBackgroundColor(color);
        }

        if (!showDivider) {
            progressBarShade.setColorFilter(color);
            progressBarShade.setAlpha(PROGRESS_BAR_SHADE_OPAQUE);
        } else {
            progressBarShade.clearColorFilter();
            progressBarShade.setAlpha(PROGRESS_BAR_SHADE_SEMI_TRANSPARENT);
        }
    }

    public int getScreensCount() {
        return controllers.size();
    }

    public boolean showingModalScreen() {
        return presentedViewController != null;
    }

    public void hideModalScreen() {
        hideModalScreen(true);
    }

    public void hideModalScreenAnimated(Runnable completionBlock) {
        hideModalScreen(true, completionBlock);
    }

    public void hideModalScreen(boolean animated) {
        hideModalScreen(animated, null);
    }

    // Slides the modal placeholder down and removes its views, then restarts the screen
    // underneath. The presented controller is cleared before the animation, so the modal counts as
    // gone while it slides out. Returns at once when nothing is presented.
    public void hideModalScreen(boolean animated, final Runnable completionBlock) {

        if (presentedViewController == null) {
            return;
        }

        Logger.TDLogI(this, " " + id + " hideModalScreen | " + controllers.size());

        String modalScreenName = (presentedViewController.screenData != null) ? presentedViewController.screenData.name : null;
        final String fModalScreenName = modalScreenName; // final copy for the animation listener

        // The modal is told before the reference is cleared, and the metadata is built while it is
        // still at hand.
        presentedViewController.onStartPopTransition();

        final HashMap transitionMetadata = ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, presentedViewController);
        presentedViewController = null;

        if (mainAct != null) {
            mainAct.skipAuthPrompt = false;
        }

        // set the controller back to accessible
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // Under automated testing, the root content hidden by showModalScreen is shown again
        // unless a blocking screen is up.
        if (ApiInstance.isAutomatedTesting && !mainAct.isBlockingScreenShown()) {
            getRootContentContainer().setVisibility(View.VISIBLE);
        }

        if (animated) {

            modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            final ValueAnimator valueAnimator;
            // Slides from 0 down to the placeholder's height while the shade fades to clear.
            valueAnimator = ValueAnimator.ofFloat(0f, modalScreenPlaceholder.getHeight());
            valueAnimator.setDuration(MODAL_SCREEN_ANIM_DURATION);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {

                    modalScreenPlaceholder.setTranslationY((float) valueAnimator.getAnimatedValue());
                    contentShade.setAlpha(1 - animation.getAnimatedFraction());
                }
            });

            valueAnimator.start();

            // Interaction stays off until the slide ends.
            ApiInstance.userInteractionEnabled = false;

            valueAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {

                    // The placeholder's children are removed before the screen underneath is
                    // started.
                    modalScreenPlaceholder.removeAllViews();
                    contentShade.setVisibility(View.GONE);
                    modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);

                    // restore the focus of the top screen's fields
                    if (!ApiInstance.videoConsultRunning && mainAct.videoRoomViewController == null) {

                        setViewsFocusable(controllers.peek().fields, true);

                        controllers.peek().onStart(ScreenActivityType.MODAL_DISMISSED, transitionMetadata);
                    } else if (mainAct.videoRoomViewController != null) {
                        mainAct.videoRoomViewController.onModalDismissed(fModalScreenName);
                    }

                    // The nesting level dropped, so the status listener is updated.
                    updateSDKProgressStatusListener();

                    ApiInstance.userInteractionEnabled = true;

                    if (completionBlock != null) {
                        completionBlock.run();
                    }

                    restoreTopControllerFocus();
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });

        } else {
            // Without animation the placeholder is moved off screen, emptied and the screen
            // underneath started right away.
            modalScreenPlaceholder.setTranslationY(modalScreenPlaceholder.getHeight());
            modalScreenPlaceholder.removeAllViews();
            contentShade.setVisibility(View.GONE);
            controllers.peek().onStart(ScreenActivityType.MODAL_DISMISSED, transitionMetadata);

            if (completionBlock != null) {
                completionBlock.run();
            }

            restoreTopControllerFocus();
        }

        // With TalkBack on, the click listener set when the modal appeared is removed.
        if (ApiInstance.isTalkbackEnabled()) {
            toggleModalScreenListener(false);
        }
    }

    // An empty stack is skipped.
    private void restoreTopControllerFocus() {
        if (!controllers.isEmpty()) {
            controllers.peek().restoreFocus();
        }
    }

    // Loads a URL into a web page modal tied to a given controller, which becomes the presented
    // controller. A null or empty URL does nothing.
    public void showWebViewModalWithController(final String urlString,
            final BaseViewController toController,
            final WebViewHandler wvHandler) {

        if (urlString == null || urlString.isEmpty()) {
            return;
        }

        Logger.TDLogI(this, " " + id + " showWebViewModal | " + controllers.size());

        mainAct.skipAuthPrompt = false;
        // The current accessibility focus is saved on the activity before the modal covers it.
        activity.saveAccessibilityFocusView();
        // Inflated straight into the modal placeholder, so the web view is in place before the URL
        // loads.
        final View root = activity.getLayoutInflater().inflate(R.layout.gardafen_webview_modal, modalScreenPlaceholder);
        wvHandler.onViewInflated(root);

        final WebView wv = root.findViewById(R.id.modal_webview);
        final TextView wvTv = root.findViewById(R.id.modal_webview_title);
        final ProgressSpinner wvProg = root.findViewById(R.id.modal_webview_progress);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                wvProg.setVisibility(View.GONE);

                // The page's title is used only when the layout or the handler left the title text
                // empty.
                if (wvTv.getText().toString().isEmpty()) {
                    wvTv.setText(view.getTitle());
                }

                // An agreement controller is told the page finished, once per page load.
                if (toController instanceof AgreementViewController) {
                    ((AgreementViewController) toController).setDidFinishLoading(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.TDLogI(this, " webView loading url: " + url);
                return wvHandler.shouldOverrideUrlLoading(view, url);
            }
        });

        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(urlString);

        // With a modal already presented, the page still loads into the placeholder, but the
        // presented controller and the slide-in stay as they are.
        if (presentedViewController != null) {
            return;
        }

        presentedViewController = toController;

        contentShade.setVisibility(View.VISIBLE);
        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // hide the underlying content from accessibility
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // The slide-in starts on the placeholder's next layout, when its height is known; the
        // listener removes itself, so it runs once.
        View.OnLayoutChangeListener o = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {

                final ValueAnimator valueAnimator;

                // Slides up from the placeholder's full height to 0 while the shade fades in.
                valueAnimator = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                valueAnimator.setDuration(MODAL_SCREEN_ANIM_DURATION);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {

                        modalScreenPlaceholder.setTranslationY((float) valueAnimator.getAnimatedValue());
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });

                ApiInstance.userInteractionEnabled = false;

                valueAnimator.start();

                valueAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {

                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        ApiInstance.userInteractionEnabled = true;

                        // With TalkBack on, accessibility focus moves to the modal's title once it
                        // is in place.
                        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                            AccessibilityUtils.focusAccessibility(wvTv);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });

                modalScreenPlaceholder.removeOnLayoutChangeListener(this);
            }
        };

        modalScreenPlaceholder.addOnLayoutChangeListener(o);
    }

    // Callbacks for a web page modal: after the layout is inflated, when a page starts and
    // finishes, and to decide whether a URL load is handled instead of loaded.
    public interface WebViewHandler {

        void onViewInflated(View root);

        void onPageStarted(View root, WebView view, String url);

        void onPageFinished(View root, WebView view, String url);

        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    // Same as showWebViewModalWithController but passes page start and finish on to the handler
    // and presents a new, empty BaseViewController, so showingModalScreen reports a modal while
    // the page is shown.
    public void showWebViewModal(final String urlString, final WebViewHandler wvHandler) {

        if (urlString == null || urlString.isEmpty()) {
            return;
        }

        Logger.TDLogI(this, " " + id + " showWebViewModal | " + controllers.size());

        mainAct.skipAuthPrompt = false;
        activity.saveAccessibilityFocusView();
        final View root = activity.getLayoutInflater().inflate(R.layout.gardafen_webview_modal, modalScreenPlaceholder);
        wvHandler.onViewInflated(root);

        final WebView wv = root.findViewById(R.id.modal_webview);
        final TextView wvTv = root.findViewById(R.id.modal_webview_title);
        final ProgressSpinner wvProg = root.findViewById(R.id.modal_webview_progress);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                wvHandler.onPageStarted(root, view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                wvProg.setVisibility(View.GONE);

                if (wvTv.getText().toString().isEmpty()) {
                    wvTv.setText(view.getTitle());
                }

                wvHandler.onPageFinished(root, view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.TDLogI(this, " webView loading url: " + url);
                return wvHandler.shouldOverrideUrlLoading(view, url);
            }
        });

        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(urlString);

        if (presentedViewController != null) {
            return;
        }

        presentedViewController = new BaseViewController();

        contentShade.setVisibility(View.VISIBLE);
        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // hide the underlying content from accessibility
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View.OnLayoutChangeListener o = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {

                final ValueAnimator valueAnimator;

                valueAnimator = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                valueAnimator.setDuration(MODAL_SCREEN_ANIM_DURATION);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {

                        modalScreenPlaceholder.setTranslationY((float) valueAnimator.getAnimatedValue());
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });

                ApiInstance.userInteractionEnabled = false;
                valueAnimator.start();

                valueAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {

                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        ApiInstance.userInteractionEnabled = true;

                        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                            AccessibilityUtils.focusAccessibility(wvTv);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });

                modalScreenPlaceholder.removeOnLayoutChangeListener(this);
            }
        };

        modalScreenPlaceholder.addOnLayoutChangeListener(o);
    }

    // Presents a controller as a modal in its own child NavigationController, sliding it up over
    // this stack. Only one modal at a time: a null controller, or one while another is presented,
    // does nothing.
    public void showModalScreen(BaseViewController baseViewController, URLResponse urlResponse) {

        if (baseViewController == null || presentedViewController != null) {
            return;
        }

        Logger.TDLogI(this, " " + id + " showModalScreen: " + baseViewController.screenData.name + " | " + baseViewController.screenData.osController + " | " + controllers.size());

        IndicatorViewActions sender = null;

        if (baseViewController.urlResponse != null) {
            sender = (IndicatorViewActions) baseViewController.urlResponse.sender.get();
        }

        // The nav bar's intro bubble is closed before anything is presented.
        navBarOverlayLayout.hideIntroBubble();

        // A video room is not presented as a modal; it is handed to loadVideoRoomViewController.
        if (baseViewController instanceof VideoRoomViewController) {
            loadVideoRoomViewController(baseViewController, sender);
            return;
        }

        // A chat controller whose chat no longer exists gets an error instead, and the caller's
        // activity indicator is stopped.
        if (baseViewController instanceof QuickBloxViewController && !QuickBloxViewController.Companion.doesChatExist(baseViewController.screenData)) {
            if (sender != null) {
                sender.stopActivityIndicatorView();
            }
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("This chat is closed"));
            return;
        }

        // the modal gets its own navigation controller
        NavigationController modalController = new NavigationController(activity, modalScreenPlaceholder);
        // The parent link is set before the first screen is installed, so the child's level and
        // close handling see it.
        modalController.parentNavController = this;
        modalController.initWithRootViewController(baseViewController);

        // A given response replaces the controller's response and hidden fields before the screen
        // is built.
        if (urlResponse != null) {
            baseViewController.responseHiddenFields = urlResponse.responseHiddenFields;
            baseViewController.urlResponse = urlResponse;
        }

        baseViewController.setupScreenWithData(baseViewController.screenData);

        // The child controller sets its bar, background and top margin from the screen's data
        // before the slide-in.
        modalController.setNavigationBarBackground(baseViewController.screenData);
        modalController.setScreenBackground(baseViewController);
        modalController.setNavigationBar(baseViewController);

        // Set before the slide so showingModalScreen is already true while it runs.
        presentedViewController = baseViewController;
        contentShade.setVisibility(View.VISIBLE);
        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (mainAct != null) {
            mainAct.skipAuthPrompt = false;
        }

        // hide the underlying content from accessibility
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        final IndicatorViewActions fSender = sender;

        View.OnLayoutChangeListener o = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {

                final ValueAnimator valueAnimator;

                valueAnimator = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
                valueAnimator.setDuration(MODAL_SCREEN_ANIM_DURATION);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {

                        modalScreenPlaceholder.setTranslationY((float) valueAnimator.getAnimatedValue());
                        contentShade.setAlpha(animation.getAnimatedFraction());
                    }
                });

                ApiInstance.userInteractionEnabled = false;
                // The modal's screen is told the transition starts before the slide begins.
                baseViewController.onPushTransitionStart();
                valueAnimator.start();

                valueAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {

                        // At the end the stack underneath loses field focus, except under the
                        // video consult room.
                        if (baseViewController.screenData != null && baseViewController.screenData.name != null && !baseViewController.screenData.name.equals("VideoConsultRoom")) {
                            setViewsFocusable(controllers.peek().fields, false);
                        }

                        modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
                        // The modal is started with the covered top screen as its transition
                        // metadata.
                        baseViewController.onStart(ScreenActivityType.MODAL_PRESENTED,
                                ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, controllers.peek()));

                        if (fSender != null) {
                            fSender.stopActivityIndicatorView();
                        }

                        ApiInstance.userInteractionEnabled = true;

                        // With TalkBack on, the placeholder gets a click listener while the modal
                        // is shown.
                        if (ApiInstance.isTalkbackEnabled()) {
                            toggleModalScreenListener(true);
                        }

                        // Under automated testing the covered content is hidden while the modal is
                        // up.
                        if (ApiInstance.isAutomatedTesting) {
                            getRootContentContainer().setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });

                modalScreenPlaceholder.removeOnLayoutChangeListener(this);
            }
        };

        modalScreenPlaceholder.addOnLayoutChangeListener(o);
    }

    // Hands a video room controller to the activity. With no room, it is installed and started at
    // once; with a room that is not loading, that room is disconnected and the new one installed
    // and started in the callback; a room that is still loading is left in place.
    private void loadVideoRoomViewController(final BaseViewController toController, IndicatorViewActions sender) {

        if (controllers.size() > 0) {
            Screen screenData = controllers.get(controllers.size() - 1).screenData;

            // A top screen with TDScreenOptionDismissDialogOnTransition has its dialog dismissed
            // first.
            if (screenData != null && screenData.params.contains("TDScreenOptionDismissDialogOnTransition")) {
                mainAct.dismissDialog();
            }
        }

        VideoRoomViewController videoRoomVC = (VideoRoomViewController) toController;
        // The assignment inside the call sets the room's mainAct and passes the same activity to
        // setActivity.
        videoRoomVC.setActivity(videoRoomVC.mainAct = mainAct);
        videoRoomVC.sender = sender;

        // hide the underlying content from accessibility
        getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        final HashMap transitionMetadata = ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, controllers.peek());

        if (activity.videoRoomViewController == null) {

            activity.videoRoomViewController = videoRoomVC;
            toController.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, transitionMetadata);
        } else if (!activity.videoRoomViewController.isLoading) {

            // need to disconnect first
            activity.videoRoomViewController.disconnectSession(new Runnable() {
                @Override
                public void run() {

                    activity.videoRoomViewController = videoRoomVC;
                    toController.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, transitionMetadata);
                }
            });
        }
    }

    public MainActivity getMainAct() {
        return mainAct;
    }

    public Activity getActivity() {
        return activity;
    }

    // Pops back to the screen below, to the root when popToRoot is set, or to the screen named
    // poptoId, which takes precedence. The body runs only when animated is true. Fewer than two
    // screens returns early, passing back to the activity when the only screen is a message room.
    public void popScreen(boolean animated, boolean popToRoot, String poptoId) {

        if (isAnimating || isDragged) {
            return;
        }

        if (controllers.size() < 2) {

            if (controllers.size() == 1 && controllers.get(0) instanceof MessageRoomViewController) {
                activity.onBackPressed();
            }

            return;
        }

        // The keyboard is closed before the transition starts.
        Misc.hideSoftKeyboard(activity);

        Logger.TDLogI(this, " " + id + " popScreen, tooRoot: " + popToRoot + " ,target: " + poptoId + " | " + controllers.size());

        isAnimating = true;
        ApiInstance.userInteractionEnabled = false;

        if (mainAct != null) {
            mainAct.skipAuthPrompt = false;
        }

        if (animated) {

            BaseViewController toController = null;

            // Walking bottom to top, the first screen named poptoId becomes the target, and every
            // later screen whose name differs from the top screen's is removed with its view. For
            // A, B, C, D popping to B, C is removed, leaving A, B, D for the animation.
            if (poptoId != null) {

                boolean foundTarget = false;

                for (Iterator iterator = controllers.iterator(); iterator.hasNext(); ) {

                    BaseViewController baseViewController = (BaseViewController) iterator.next();

                    if (foundTarget) {

                        if (!controllers.peek().screenData.name.equals(baseViewController.screenData.name)) {
                            iterator.remove();
                            screenPlaceholder.removeView(baseViewController.getRootView());
                        }

                        continue;
                    }

                    if (baseViewController.screenData.name.equals(poptoId)) { // the next controller to transition to
                        foundTarget = true;
                        toController = baseViewController;
                    }
                }
            } else if (popToRoot) {

                // Screens between root and top are removed with their views, saving field values
                // as they go: A, B, C, D becomes A, D.
                toController = controllers.get(0);

                // remove everything between the root and the top screen
                while (1 < controllers.size() - 1) {

                    screenPlaceholder.removeView(controllers.get(1).getRootView());
                    checkAndSaveFieldValues(controllers.get(1));
                    controllers.removeElementAt(1);
                }
            } else {
                toController = controllers.get(controllers.size() - 2);
            }

            // An unknown poptoId gives no target, so the flags are undone and nothing moves.
            if (toController == null) {
                isAnimating = false;
                ApiInstance.userInteractionEnabled = true;
                return;
            }

            // The target's bar state is computed before the animation, so the buttons and
            // indicator ease toward it.
            setProgressBar(toController);
            setNavigationBarColor(toController);

            // The target was GONE beneath the top screen and is shown so the pop reveals it.
            toController.getRootView().setVisibility(View.VISIBLE);

            // The target's fields were made unfocusable when it was covered and become focusable
            // again.
            setViewsFocusable(toController.fields, true);

            BaseViewController fromController = controllers.peek();
            enteringViews = toController.getOrderedViews();
            exitingViews = fromController.getOrderedViews();

            // The leaving screen is stopped before the animation starts.
            controllers.peek().onStop();

            // calcTransitionDuration must run before the view setup calls, which divide by
            // totalFrames.
            calcTransitionDuration();
            setExitingViews(false);
            setEnteringViews(false);
            setViewsInTransition(fromController, toController);

            toController.getRootScrollView().disableScroll();
            fromController.getRootScrollView().disableScroll();

            // The leaving screen's background is cleared so the colour blend and the screen
            // beneath show through.
            fromController.rootView.setBackgroundColor(Color.TRANSPARENT);

            final BaseViewController fromController1 = fromController;
            final BaseViewController toController1 = toController;

            // A full sweep from 100 to 0 at a linear rate over transitionDuration.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(100, 0);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.setDuration(transitionDuration);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    transitionAnimValue = (float) valueAnimator.getAnimatedValue();
                    refreshViewsInPopTransition();
                    refreshScreenBackgroundInTransition(toController1, fromController1);
                }
            });

            valueAnimator.start();

            final BaseViewController fOppScreenController = toController;

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {

                    // Same clean-up as after a completed swipe: flags and layers reset, top view
                    // removed, values saved, stack popped, target reset and started.
                    isAnimating = false;
                    ApiInstance.userInteractionEnabled = true;

                    for (View view : enteringViews) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    for (View view : exitingViews) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    // remove the top screen's view
                    View lastRootView = screenPlaceholder.getChildAt(getScreensCount() - 1);
                    screenPlaceholder.removeView(lastRootView);

                    checkAndSaveFieldValues(fromController);

                    controllers.pop();
                    setDefaultViewsState();

                    fOppScreenController.getRootScrollView().enableScroll();

                    manageSwipeRefresh(fOppScreenController, true);

                    // The target's scroll view is made visible to accessibility services again.
                    fOppScreenController.getRootScrollView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

                    fOppScreenController.onStart(ScreenActivityType.POP_SCREEN,
                            ScreenActivityTypeKt.transitionMetadata(ScreenTransitionDataKey.FROM_CONTROLLER, fromController));

                    // The button that is now shown becomes focusable.
                    updateNavigationButtonsFocusability(fOppScreenController);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
        }
    }

    // Counts frames for the view setup methods: exiting views take 2 each plus 6, entering views 5
    // each plus 12. With 3 exiting and 2 entering views that is 12 + 22 = 34. The time for a full
    // sweep is 1300 ms whatever the view count, so more views only narrow each view's window.
    public void calcTransitionDuration() {

        // set duration now that we know how many views are animating (delay between views, and duration of each individual view animation)
        int delayBtw, animDuration, staggerDelayForAnim;
        delayBtw = 2;
        animDuration = 6;
        staggerDelayForAnim = (exitingViews.size() * delayBtw) + (animDuration);

        delayBtw = 5;
        animDuration = 12;
        staggerDelayForAnim += ((enteringViews.size() * delayBtw) + (animDuration));

        totalFrames = staggerDelayForAnim;
        transitionDuration = (long) (1300);
    }

    // Rebuilds the stack's screens that arrive in a new response, on the activity handler. A stack
    // screen is matched by name and reloaded when in SDK mode or when its hash differs; how it
    // reloads depends on its controller type. Parent controllers are refreshed as well, and the
    // callback runs after the last reloaded screen is next laid out.
    public void refreshStack(final ArrayList<Screen> screens, final BaseViewController currentVC, final BaseViewController.PostRefreshStackTask callback, final ScreenActivityType screenActivityType) {

        activity.getHandler().post(new Runnable() {
            public void run() {

                // A modal child passes the refresh to its parent as well, and then refreshes its
                // own stack.
                if (parentNavController != null) {
                    parentNavController.refreshStack(screens, currentVC, callback, screenActivityType);
                }

                BaseViewController toController = null, lastFoundVC = null;
                String responseScreenName;
                boolean shouldReloadScreen;

                for (int i = 0; i < controllers.size(); i++) {

                    final BaseViewController baseVC = controllers.get(i);

                    for (Screen screenData : screens) {

                        shouldReloadScreen = false;
                        responseScreenName = screenData.name;

                        // Every stack screen is compared with every screen in the response by
                        // name.
                        if (responseScreenName.equals(baseVC.screenData.name)) {

                            if (Misc.isSdk()) {
                                shouldReloadScreen = true;
                            } else if (screenData.hashCode != baseVC.screenData.hashCode) {
                                shouldReloadScreen = true;
                            }

                            if (shouldReloadScreen) {

                                Logger.TDLogI(this, " " + id + " refreshing screen on stack: " + baseVC.screenData.name + " | " + baseVC.screenData.osController);

                                // use the screen data held by the data manager
                                if (ApiInstance.dataManager.dataInMemory) {
                                    screenData = ApiInstance.data.getScreenByIdentifier(screenData.identifier);
                                }

                                // The replacement controller is taken from the activity's
                                // controllers keyed by the screen's osController, and inherits the
                                // request and selection of the one it replaces.
                                final BaseViewController newController = activity.viewControllers.get(screenData.osController);

                                newController.urlRequest = baseVC.urlRequest;
                                newController.selectedData = baseVC.selectedData;
                                newController.screenData = screenData;

                                boolean wasHidden;

                                // A home-type screen that is on top is replaced by pushing the new
                                // controller; one lower in the stack keeps its controller and
                                // rebuilds its child screens.
                                if (baseVC instanceof MyGardafenViewController && baseVC.screenData != null) { // MyT

                                    wasHidden = false;

                                    if (baseVC == currentVC) {
                                        pushViewController(newController, true);
                                    } else {
                                        baseVC.screenData = screenData;
                                        ((MyGardafenViewController) baseVC).setupChildScreens();
                                    }
                                } else if (baseVC instanceof MessageCenterListViewController
                                        && !(baseVC instanceof MessageCenterDetailViewController)
                                        && baseVC.screenData != null) {

                                    wasHidden = false;

                                    if (baseVC == currentVC) {
                                        pushViewController(newController, true);
                                    }

                                } else if (baseVC instanceof HealthAssistantViewController) {

                                    wasHidden = false;
                                    ((HealthAssistantViewController) baseVC).refreshMessages(screenData);

                                } else if (baseVC instanceof MessageRoomViewController) {

                                    wasHidden = false;
                                    pushViewController(newController, true);

                                } else {

                                    // normal
                                    wasHidden = (baseVC.getRootView().getVisibility() == View.GONE);
                                    baseVC.getRootView().setVisibility(View.VISIBLE);
                                    baseVC.screenData = screenData;
                                    baseVC.screenItemsContainer.removeAllViews();
                                    baseVC.footerItemsContainer.removeAllViews();
                                    baseVC.setupScreenWithData(screenData);
                                    baseVC.onStart(screenActivityType, null);

                                    // TDScreenOptionRefreshScrollToTop scrolls the rebuilt screen
                                    // back to the top after the rebuild.
                                    if (screenData.params.contains("TDScreenOptionRefreshScrollToTop") && baseVC.getRootScrollView() != null) {
                                        activity.getHandler().post(() -> baseVC.getRootScrollView().smoothScrollTo(0, 0));
                                    }

                                    if (wasHidden) {
                                        baseVC.getRootView().post(new Runnable() {
                                            public void run() {
                                                baseVC.getRootView().setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }

                                // Each reloaded controller is resized through a post with its
                                // stored width and height.
                                toController = baseVC;
                                mainAct.getHandler().post(() -> baseVC.onSizeChanged(baseVC.width, baseVC.height));
                            }
                        }
                    }

                    // lastFoundVC ends up as the highest reloaded controller on the stack.
                    if (toController != null) {
                        lastFoundVC = toController;
                    }
                }

                // The callback waits for a layout of that screen with a non-zero width, runs
                // through a post, and the listener removes itself, so it runs once.
                if (lastFoundVC != null && callback != null) {

                    final BaseViewController fLastFoundVC = lastFoundVC;

                    lastFoundVC.getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                            if (v.getWidth() == 0) {
                                return;
                            }

                            NavigationController.this.activity.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.execute();
                                }
                            });

                            fLastFoundVC.getRootView().removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        });
    }

    public NavigationController getParentNavController() {
        return parentNavController;
    }

    /**
     * Saves the controller's field values when its screen asks for it.
     */
    private void checkAndSaveFieldValues(BaseViewController fromController) {

        if (fromController.screenData.params.contains("TDScreenOptionSaveFieldValues")) {
            // A later save under the same screen name replaces the earlier one.
            savedFieldValues.put(fromController.screenData.name, fromController.getFieldValues());
        }
    }

    // Re-reads sizes and re-applies the bar, then tells every screen on the stack; a shown modal
    // is updated through its own navigation controller, or as a web page modal when it has none.
    public void onConfigurationChanged() {

        applyLayoutParams();

        for (BaseViewController baseViewController : controllers) {
            baseViewController.onConfigurationChanged();
        }

        if (presentedViewController != null) {

            if (presentedViewController.navigationController != null) {
                presentedViewController.navigationController.onConfigurationChanged();
            } else {
                webViewModalConfigurationChanged();
            }
        }
    }

    // Re-applies the web page modal's fonts and bar height from resources; it needs the modal's
    // views in the placeholder.
    private void webViewModalConfigurationChanged() {

        TDFont.setFont((TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_cancel_button), TDFonts.lightFont().inMedium());
        TDFont.setFont((TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_done_button), TDFonts.mediumFont().inMedium());
        TDFont.setFont((TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_title), TDFonts.mediumFont().inMedium());

        View navBar = modalScreenPlaceholder.findViewById(R.id.modal_webview_navbar);
        ViewGroup.LayoutParams params = navBar.getLayoutParams();
        params.height = mainAct.pixDimen(R.dimen.gardafen_webview_modal_navbar_height);
        navBar.setLayoutParams(params);
    }

    // Re-reads pixel sizes and applies them to the bar, indicator, shade, overlay and buttons,
    // then recomputes and redraws the top screen's bar state, which needs a non-empty stack.
    private void applyLayoutParams() {

        setDimensionValues();

        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        params.height = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height);
        progressBar.setLayoutParams(params);

        progressBarIndicatorContainer.setTranslationY(mainAct.pixDimen(R.dimen.gardafen_progress_bar_indicator_container_y_translation));
        ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) progressBarIndicatorContainer.getLayoutParams();
        mParams.height = mainAct.pixDimen(R.dimen.gardafen_progress_bar_height);
        progressBarIndicatorContainer.setLayoutParams(mParams);

        params = progressBarShade.getLayoutParams();
        params.height = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_shade);
        progressBarShade.setLayoutParams(params);

        params = gestureOverlay.getLayoutParams();
        params.width = mainAct.pixDimen(R.dimen.gardafen_gesture_overlay_width);
        gestureOverlay.setLayoutParams(params);

        mParams = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
        mParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        mParams.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);
        backButton.setLayoutParams(mParams);

        mParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
        mParams.rightMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        mParams.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);
        closeButton.setLayoutParams(mParams);

        mParams = (ViewGroup.MarginLayoutParams) closeButtonType2.getLayoutParams();
        mParams.width = mainAct.pixDimen(R.dimen.gardafen_navigation_button_size);
        mParams.height = mainAct.pixDimen(R.dimen.gardafen_navigation_button_size);
        closeButtonType2.setLayoutParams(mParams);

        mParams = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
        mParams.width = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_width);
        mParams.height = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_height);
        mParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_left);
        mParams.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_top);
        menuButton.setLayoutParams(mParams);

        // setProgressBar only redraws a lone screen, so refreshProgressBar is called as well.
        setProgressBar(controllers.peek());
        refreshProgressBar();
    }

    // Back and menu icons are fixed; the close icons come from the bar config when it has one.
    private void setNavigationButtonsImage() {

        backButton.setImageResource(R.drawable.ic_back);
        closeButton.setImageResource(getRightIconRes());
        closeButtonType2.setImageResource(getRightIconResType2());
        menuButton.setImageResource(R.drawable.ic_menu);
    }

    // Under automated testing fixed labels are used; otherwise the config's accessibility labels,
    // falling back to localised defaults.
    private void setNavigationButtonsDescription() {

        if (ApiInstance.isAutomatedTesting) {
            backButton.setContentDescription("_button_back");
            closeButton.setContentDescription("_button_close");
            closeButtonType2.setContentDescription("_button_close_type_2");
        } else {
            String leftDescription = getLeftButtonDescription();
            backButton.setContentDescription(leftDescription);
            String rightDescription = getRightButtonDescription();
            closeButton.setContentDescription(rightDescription);
            closeButtonType2.setContentDescription(rightDescription);
        }
    }

    // Without a config icon the first close button shows the close icon and the second the error
    // icon.
    private int getRightIconRes() {

        Integer icon = getRightButtonConfigIcon();
        return icon != null ? icon : R.drawable.ic_close;
    }

    private int getRightIconResType2() {

        Integer icon = getRightButtonConfigIcon();
        return icon != null ? icon : R.drawable.icn_error;
    }

    @Nullable
    private Integer getRightButtonConfigIcon() {

        return navigationBarConfig != null && navigationBarConfig.getRightButtonConfig() != null ?
                navigationBarConfig.getRightButtonConfig().getIcon() : null;
    }

    // An empty or missing label in the config falls back to the localised default.
    private String getLeftButtonDescription() {

        return navigationBarConfig != null
                && navigationBarConfig.getLeftButtonConfig() != null
                && !TextUtils.isEmpty(navigationBarConfig.getLeftButtonConfig().getAccessibilityLabel()) ?
                navigationBarConfig.getLeftButtonConfig().getAccessibilityLabel() :
                StringUtils.localized("Back Button. Double tap to go back. Double tap and hold to return to start.");
    }

    private String getRightButtonDescription() {

        return navigationBarConfig != null
                && navigationBarConfig.getRightButtonConfig() != null
                && !TextUtils.isEmpty(navigationBarConfig.getRightButtonConfig().getAccessibilityLabel()) ?
                navigationBarConfig.getRightButtonConfig().getAccessibilityLabel() :
                StringUtils.localized("Close Button. Double tap to dismiss current screen.");
    }

    // true gives the placeholder an empty click listener while a modal is shown; false clears the
    // listener.
    private void toggleModalScreenListener(boolean showIt) {

        if (showIt) {
            modalScreenPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        } else {
            modalScreenPlaceholder.setOnClickListener(null);
        }
    }

    public void setProgressBarIndicatorVisibility(int visibility) {
        progressBarIndicatorContainer.setVisibility(visibility);
    }

    public RelativeLayout getProgressBar() {
        return progressBar;
    }

    public TDImageButton getCloseButton() {
        return closeButton;
    }

    public TDImageButton getBackButton() {
        return backButton;
    }

    public TDImageButton getCloseButtonType2() {
        return closeButtonType2;
    }

    public View getProgressBarShade() {
        return progressBarShade;
    }

    // Records the bar's layout params and copies the back and close buttons into new buttons, so
    // revertChanges can restore them.
    public void createSnapshot() {

        progressBarDefaultParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        backButtonDefault = new TDImageButton(mainAct);
        closeButtonDefault = new TDImageButton(mainAct);

        copyImageButton(backButton, backButtonDefault);
        copyImageButton(closeButton, closeButtonDefault);
    }

    // Restores what createSnapshot recorded; before any snapshot the copies are null and nothing
    // is changed.
    public void revertChanges() {

        copyImageButton(backButtonDefault, backButton);
        copyImageButton(closeButtonDefault, closeButton);

        if (progressBarDefaultParams != null) {
            progressBar.setLayoutParams(progressBarDefaultParams);
        }
    }

    // The layout params are duplicated, so the two buttons never share one params object; a null
    // button on either side makes this do nothing.
    private void copyImageButton(TDImageButton from, TDImageButton to) {

        if (from != null && to != null) {

            RelativeLayout.LayoutParams defaultBackParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) from.getLayoutParams());
            to.setLayoutParams(defaultBackParams);
            to.setImageDrawable(from.getDrawable());
        }
    }

    /**
     * Interpolates between two values; percent is clamped to 0..100.
     */
    public static float getInterpolatedValue(float fromValue, float toValue, float percent) {

        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        // Linear blend: from 10 to 30 at percent 25 gives 10 + 20 / 100 * 25 = 15.
        return fromValue + (((toValue - fromValue) / 100) * percent);
    }

    // Directions a view moves in a transition; push uses from-right, to-left, from-bottom and
    // to-bottom, pop uses from-left and to-right.
    enum TransitionDirection {ANIM_FROM_RIGHT, ANIM_TO_LEFT, ANIM_TO_RIGHT, ANIM_FROM_LEFT, ANIM_TO_BOTTOM, ANIM_FROM_BOTTOM}

    // Window of one view on the 0..100 transition scale, stored in the view's tag. Push windows
    // run start below end; pop windows are mirrored, with start above end.
    public class ViewTransition {

        public float start, end;
        TransitionDirection direction;

        private ViewTransition(float start, float end, TransitionDirection direction) {
            this.start = start;
            this.end = end;
            this.direction = direction;
        }
    }
}
