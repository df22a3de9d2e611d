/*
 * Runs the members app's main screen. On creation it picks the first server-defined screen, makes
 * its view controller the root of the navigation stack, and installs a side menu built from the
 * "MainMenu" screen. The lifecycle callbacks coordinate a biometric auth overlay, background
 * screen downloads, blocking screens and the video room controller. Deep links, geofence
 * notifications and push actions are routed to the top controller. activityDetected restarts an
 * inactivity timer: a persisted lock-out deadline plus two alarms, whose receivers first warn and
 * then log out; checkLockOut catches a deadline that passed while the activity was not resumed.
 * State is shared through static ApiInstance fields and the static mainActivity reference.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.UpcomingConsultViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.startup.DependencyCreationOperation;
import com.gardafen.members.sdk.startup.ViewBindingOperation;
import com.gardafen.members.sdk.startup.background.DownloadFrequency;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.Graphics;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MCIndicatorsHelper;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.utils.biometrics.IGardafenBiometrics;
import com.gardafen.members.sdk.utils.biometrics.SdkBiometrics;
import com.gardafen.members.sdk.utils.dialogs.DialogManager;
import com.gardafen.members.sdk.utils.imageloader.ImageLoader;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.utils.operations.Operation;
import com.gardafen.members.sdk.utils.operations.OperationQueue;
import com.gardafen.members.sdk.utils.operations.OperationStatus;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kotlin.time.DurationUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase
{
    /**
     * Static handle to the live activity. onCreate sets it and onDestroy clears it. HUDAPIRequest
     * and showInvalidSSLScreen read it, so it is null before creation and after destruction.
     */
    public static MainActivity mainActivity;
    /**
     * Actions of the two alarm broadcasts. The receivers registered in onCreate filter on exactly
     * these strings, and each onReceive checks the action again before acting.
     */
    private static final String LOGOUT_TIMER_INTENT = "logout_timer_intent";
    private static final String WARNING_TIMER_INTENT = "warning_timer_intent";
    // Inactivity lock-out: the user is logged out 15 minutes after the last activity and warned 1 minute before.
    private static final long INACTIVITY_TIMEOUT_MILLIS = 15 * 60 * 1000;
    /**
     * The warning alarm fires this long before the deadline. With the 15-minute timeout, activity
     * at 10:00:00 gives a warning at 10:14:00 (900000 − 60000 = 840000 ms) and a logout at
     * 10:15:00.
     */
    private static final long INACTIVITY_WARNING_MILLIS = 60 * 1000;
    /**
     * logOutUser null-checks this before resetting message indicators, so it may stay unset.
     */
    public MCIndicatorsHelper mcIndicatorsHelper;
    public Runnable postPinRunnable;

    public Bitmap imageToBlur;
    /**
     * Alpha mask as wide as the display and as tall as the navigation bar, built once in
     * setTitleBarMask during onCreate.
     */
    public Bitmap titleBarMask;

    /**
     * Width seen at the last layout pass. It is 0 until the first layout, and that value
     * suppresses the menu redraw on the first pass.
     */
    private int contentWidth;
    private OnContentWidthChanged contentWidthChangedListener;

    /**
     * Stops showBlockingScreen() from stacking a second blocking screen. It becomes true in
     * showBlockingScreen(Screen) and false only when hideBlockingScreen's fade-out ends.
     */
    private boolean blockingScreenShowing;

    public AuthOverlay authOverlay;

    /**
     * Public and non-final, so other code can replace the default SdkBiometrics instance.
     */
    public IGardafenBiometrics biometrics = new SdkBiometrics();

    /**
     * Starts true so the first onResume may show the auth overlay. onStop, onNewIntent and
     * loadLaunchScreen set it to true; onResume sets it to false when it shows the overlay, so the
     * overlay appears once per stop.
     */
    public boolean appStopped = true;

    /**
     * startActivity and startActivityForResult set this. onResume resets it to false before the
     * auth check unless permissionFlag is set; in that case permissionFlag is cleared instead and
     * this keeps its value.
     */
    public boolean skipAuthPrompt;
    /**
     * Static flag, true between onResume and onPause.
     */
    public static boolean isMainActResumed;

    public interface MenuPostAction
    {
        void run();
    }

    /**
     * While true, shouldShowAuthScreen returns false, so the auth overlay is not shown on resume
     * during onboarding.
     */
    boolean userOnboarding = false;

    /**
     * -1 means no image id is held; logOutUser resets it to -1.
     */
    public int myGardafenImageId = -1;

    /**
     * Persisted store for the lock-out deadline, screen retrieval timestamps, the app-init state
     * and locale, and the consult-status bookkeeping.
     */
    GardafenSdkPreferences gardafenSdkPreferences = GardafenSdkPreferences.Companion.getInstance();

    /**
     * onResume calls cancel(1) on this without a null check, so it must be assigned before the
     * first resume.
     */
    public NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs further down;
        // Android rejects a feature request made after content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // FLAG_SECURE is set only in production builds. It keeps the window out of screenshots and
        // hides it in the recent-apps preview.
        if (this.getResources().getBoolean(R.bool.isProduction))
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Caches display densities in static fields for code that has no Context.
        // onConfigurationChanged refreshes them.
        ApiInstance.density = this.getResources().getDisplayMetrics().density;
        ApiInstance.scaledDensity = this.getResources().getDisplayMetrics().scaledDensity;

        // Sets the last screen retrieval timestamp to -1 on each creation. The consult receiver
        // uses the same reset to get screens refreshed.
        gardafenSdkPreferences.setLastScreenRetrievalTimestamp(-1);

        // will happen when a factory method instantiates the MainActivity
        if (ApiInstance.activityHelper == null)
        {
            // This branch runs only when no ActivityHelper exists yet. It builds one, loads its
            // data from the application context and calls Gardafen.getInstance before anything
            // logs or localizes.
            ApiInstance.activityHelper = new ActivityHelper();
            ApiInstance.activityHelper.initData(getApplicationContext());
            Gardafen.getInstance(this);
        }

        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, this.getClass().getSimpleName() + " | onCreate()");

        // Translations are loaded before any screen below is set up, so localized strings resolve.
        Localization.loadTranslationsFile();
        setTitleBarMask();

        // Published before the receivers are registered and before controllers are created, so
        // code reached from here can use the static reference.
        MainActivity.mainActivity = this;
        // Both alarm receivers are registered as not exported. The PendingIntents in
        // activityDetected set this package explicitly so they can reach them. onDestroy
        // unregisters both.
        ContextCompat.registerReceiver(this, warningAlarmReceiver, new IntentFilter(WARNING_TIMER_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, timeoutAlarmReceiver, new IntentFilter(LOGOUT_TIMER_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.gardafen_activity_main);

        // Dependencies
        ViewBindingOperation viewBindingOp = new ViewBindingOperation(this);
        // The dependency operation is tied to the view-binding operation's SUCCESS status. The
        // code below uses navigationController, viewControllers, menuHandler, activityRoot and
        // mainLayoutContainer right after queuing, so these operations must have filled them by
        // then.
        Operation dependencyCreationOp = new DependencyCreationOperation(this);
        dependencyCreationOp.addDependency(viewBindingOp, OperationStatus.SUCCESS);

        // Queue
        OperationQueue queue = new OperationQueue();
        queue.add(viewBindingOp);
        queue.add(dependencyCreationOp);

        setCustomSDKHeader();
        setAlertView();

        Screen screenToLoad = loadLaunchScreen();
        // In SDK mode the login-based choice from loadLaunchScreen is overridden. With no screens
        // the activity finishes at once; otherwise the first screen in the list is always used.
        if (Misc.isSdk())
        {
            // no screens available to present
            if (ApiInstance.data.screens.size() == 0)
            {
                this.finish();
                return;
            }

            // always load the first screen when presenting as a SDK
            screenToLoad = ApiInstance.data.screens.get(0);
        }

        // In app mode, a missing launch screen clears the background tasks tied to a user and
        // falls back to the default login screen. That lookup must return a screen, because its
        // osController is read next.
        if (screenToLoad == null)
        {
            if (Misc.isSdk())
            {
                this.finish();
                return;
            }

            User.logOutBackgroundTasks();
            screenToLoad = ApiInstance.data.getScreenByName(getDefaultScreenName());
        }

        // viewControllers maps a screen's osController key to a controller instance. screenData is
        // set before the controller becomes the root of the stack.
        BaseViewController viewController = viewControllers.get(screenToLoad.osController);
        viewController.screenData = screenToLoad;

        navigationController.initWithRootViewController(viewController);

        // A URL response supplied by the host app is attached in SDK mode only, and only when
        // present.
        if (Misc.isSdk())
        {
            URLResponse response = ApiInstance.sdkUrlResponse;
            if (response != null)
                viewController.urlResponse = response;
        }

        // setup the first screen
        if (Misc.isSdk() && viewController instanceof VideoRoomViewController)
        {
            // if we're the Video Room, hijack the rootview
            findViewById(R.id.gardafen_activity_root).setBackgroundColor(Color.TRANSPARENT);

            // When the SDK opens straight into a video room, the activity root turns transparent
            // and the navigation content is hidden. The room is not set up through
            // setupScreenWithData. Its activity references are set directly, and it is kept in
            // videoRoomViewController so lifecycle events and back presses reach it.
            View navBarRootView = navigationController.getRootView();
            View contentContainer = navBarRootView.findViewById(R.id.gardafen_id_root_content_relative_layout);
            contentContainer.setVisibility(View.GONE);

            if (ApiInstance.isAutomatedTesting)
            {
                contentContainer.setContentDescription(getResources().getString(R.string.testing_root_content_frame_layout));
            }

            viewController.mainAct = this;
            viewController.activity = this;

            videoRoomViewController = (VideoRoomViewController) viewController;
        }
        else
        {
            // The screen data is set up first because the background and navigation bar steps that
            // follow read from the set-up controller.
            viewController.setupScreenWithData(screenToLoad);
            navigationController.setNavigationBarBackground(screenToLoad);
            navigationController.setScreenBackground(viewController);
            navigationController.setNavigationBar(viewController);
        }

        // Both paths start the root controller with APP_INITIALIZATION.
        viewController.onStart(ScreenActivityType.APP_INITIALIZATION, null);

        // When the root screen scrolls, the menu handler tracks its scroll view and the menu
        // background is redrawn to match.
        if (viewController.rootScrollView != null)
        {
            menuHandler.currentScrollView = viewController.rootScrollView;
            updateMenuBackground();
        }

        setLayoutResizeListener();
        // The menu is optional: setDynamicMenu returns without changes when no "MainMenu" screen
        // is loaded.
        setDynamicMenu(ApiInstance.data.getScreenByName("MainMenu"));
    }

    /**
     * The name defaults to the login screen. A stored user with biometrics launches into the home
     * screen instead, with the overlay reset and appStopped set so the first onResume shows the
     * auth overlay over it. Outside SDK mode, a screen not yet loaded triggers loading the initial
     * screens and one more lookup. The result can still be null.
     */
    private Screen loadLaunchScreen()
    {
        String launchScreenName = getDefaultScreenName();
        User currentUser = ApiInstance.data.currentUser();
        if (currentUser != null)
        {
            // If user is logged in, check to see if user has biometrics enabled.
            if (currentUser.hasBiometricsEnabled())
            {
                authOverlay.onStopActions();
                appStopped = true;
                launchScreenName = getHomeScreenName();
            }
            else
                launchScreenName = getDefaultScreenName();
        }
        Screen launchScreen = ApiInstance.data.getScreenByName(launchScreenName);

        // Skip this step for SDK use case
        if (launchScreen == null && !Misc.isSdk())
        {
            ScreenParser.loadInitialScreens(this);

            // look up the launch screen again after loading the initial screens
            launchScreen = ApiInstance.data.getScreenByName(launchScreenName);
        }

        return launchScreen;
    }

    /**
     * True when app data was never initialized, or was initialized for another locale, or when
     * DownloadFrequency.check reports true for its seven-day interval. The locale is compared in
     * lowercase with English rules, so a "en_US" configuration matches a stored "en_us".
     */
    private boolean shouldBlockForInit()
    {
        if (!gardafenSdkPreferences.isAppInited())
            return true;
        if(!gardafenSdkPreferences.getAppInitLocale().equals(getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH)))
            return true;
        return DownloadFrequency.check(7, DurationUnit.DAYS);
    }

    /**
     * The menu controller gets its own layout, inflated without attaching it to the container, and
     * is bound to the main navigation controller and set up. Its rootScrollView is then moved into
     * the emptied menu container. That scroll view must exist and have a parent after setup, or
     * the reparenting throws.
     */
    private void setDynamicMenu(Screen menuScreen)
    {
        if (menuScreen == null)
            return;

        Logger.TDLogI(this, "setting dynamic menu");

        BaseViewController menuVC = viewControllers.get(menuScreen.osController);

        menuVC.screenData = menuScreen;

        int screenResource = NavigationController.getScreenResource(menuVC);
        View menuScreenView = getLayoutInflater().inflate(screenResource, menuHandler.menuContentContainer, false);

        // Test builds tag the inflated view for automation, except for the sticky-footer layout.
        if (ApiInstance.isAutomatedTesting && screenResource != R.layout.gardafen_screen_sticky_footer && menuScreenView != null)
            menuScreenView.setContentDescription(getResources().getString(R.string.testing_root_view));

        menuVC.setNavigationController(navigationController, menuScreenView);
        menuVC.setupScreenWithData(menuVC.screenData);

        // Only a MenuViewController is handed to the menu handler. A screen with another
        // controller type still gets its view shown in the menu.
        if (menuVC instanceof MenuViewController)
        {
            MenuViewController menuViewController = (MenuViewController) menuVC;
            menuHandler.setMenuController(menuViewController);
        }
        
        // A view can have only one parent, so it is removed from its setup parent first; addView
        // would throw IllegalStateException otherwise.
        ViewGroup parent = ((ViewGroup) menuVC.rootScrollView.getParent());
        parent.removeView(menuVC.rootScrollView);
        menuHandler.menuContentContainer.removeAllViews();
        menuHandler.menuContentContainer.addView(menuVC.rootScrollView);
    }

    public String getHomeScreenName()
    {
        // A server-defined "Dashboard" screen takes priority. "MyGardafen" is used only when no
        // Dashboard screen exists.
        return (ApiInstance.data.getScreenByName("Dashboard") == null) ? "MyGardafen" : "Dashboard";
    }

    // default behavior is to have no header
    private void setCustomSDKHeader()
    {
        try
        {
            // A header needs a resource id and a positive height given in dp; otherwise the
            // default of no header stays.
            if (ApiInstance.headerResId == null || ApiInstance.headerHeight == 0 || ApiInstance.headerHeight < 0)
                return;

            ApiInstance.headerView = getLayoutInflater().inflate(ApiInstance.headerResId, activityRoot, false);
            if (ApiInstance.headerView == null)
                return;

            activityRoot.addView(ApiInstance.headerView);

            // Converts dp to pixels. For example, a 56 dp header at density 2.75 rounds to 154 px,
            // and the content container's top margin is set to that height.
            int height = Math.round(ApiInstance.headerHeight * getResources().getDisplayMetrics().density);
            ApiInstance.headerView.getLayoutParams().height = height;

            // lower the content below the header view
            ((ViewGroup.MarginLayoutParams) mainLayoutContainer.getLayoutParams()).topMargin = height;

            // set the status bar to be the primary dark color as well
            int statusBarColorId = getResources().getIdentifier("colorPrimaryDark", "color", getPackageName());

            // getIdentifier returns 0 when the package defines no colorPrimaryDark color, and the
            // status bar is then left as is.
            if (statusBarColorId != 0)
            {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(statusBarColorId));
            }
        }
        catch (Exception e){/*irrelevant*/}
    }

    private void setLayoutResizeListener()
    {
        // Runs on every layout of the content container. The height is copied to
        // ApiInstance.screenHeight each time; the other work runs only when the width changed.
        mainLayoutContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                ApiInstance.getApiInstance().screenHeight = mainLayoutContainer.getHeight();

                int contentWidth = mainLayoutContainer.getWidth();
                if (contentWidth != MainActivity.this.contentWidth)
                {
                    if (contentWidthChangedListener != null)
                        contentWidthChangedListener.onWidthChanged(contentWidth);

                    // The redraw runs only after a real earlier width (not the initial 0) and only
                    // while the menu is open, animating or being dragged.
                    if (MainActivity.this.contentWidth != 0
                        && (menuHandler.isMenuOpen() || menuHandler.isMenuAnimating() || menuHandler.isMenuDragged()))
                        updateMenuBackground();

                    navigationController.resizeProgressBarIndicatorContainer();

                    // The stored width is updated last, so the check above still compares against
                    // the previous width.
                    MainActivity.this.contentWidth = contentWidth;
                }
            }
        });
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null removes it.
     */
    public void setOnContentWidthChangedListener(OnContentWidthChanged contentWidthChangedListener)
    {
        this.contentWidthChangedListener = contentWidthChangedListener;
    }

    public void updateMenuBackground()
    {
        // causes a redraw of all sides of the menu
        menuHandler.cfl.needsRedraw = true;
        // needsRedraw is set before invalidate so the next draw rebuilds the menu edges rather
        // than reusing them.
        menuHandler.cfl.invalidate();
    }

    /**
     * Only the first screen named "MainMenu" in the response replaces the menu. A response without
     * one leaves the current menu.
     */
    public void handleMenuScreen(URLResponse response)
    {
        for (Screen screen : response.responseScreens)
        {
            if (screen.name.equals("MainMenu"))
            {
                setDynamicMenu(screen);
                break;
            }
        }
    }

    public void loadImage(@NonNull String source, @Nullable ImageView imageView, @Nullable OnCompleteListener onCompleteListener, boolean useDefaultIfImageLoadingFails)
    {
        ImageLoader.loadImage(MainActivity.this, source, imageView, onCompleteListener, useDefaultIfImageLoadingFails);
    }

    public boolean isAuthOverlayShowing()
    {
        return authOverlay.isVisible();
    }

    /**
     * Builds the alpha mask from the bundled drawable. The source bitmap is recycled only when the
     * converter returned a different bitmap; recycling the returned one would invalidate
     * titleBarMask.
     */
    private void setTitleBarMask()
    {
        Bitmap defaultTitleBarMask = BitmapFactory.decodeResource(getResources(), R.drawable.title_bar_mask);
        titleBarMask = Graphics.convertToAlphaMask(defaultTitleBarMask, getResources().getDisplayMetrics().widthPixels, pixDimen(R.dimen.gardafen_navigation_bar_height));
        if (titleBarMask != defaultTitleBarMask)
            defaultTitleBarMask.recycle();
    }

    private void checkWaitingRoomAction()
    {
        // -1 means no pending waiting-room action. Otherwise the id is passed as a string, for
        // example 42 becomes "42", and cleared afterwards, so each pending action is handled once.
        if (WaitingRoomPollingService.waitingRoomAction == -1)
        {
            return;
        }

        findAndLaunchVideoConsult(WaitingRoomPollingService.waitingRoomAction + "");
        WaitingRoomPollingService.waitingRoomAction = -1;
    }

    /**
     * Looks for consultId among the keys of video_auth_details in the upcoming-consult screen data
     * under MyGardafen, and starts a new video room for the first match. If nothing matches, it
     * does nothing. Any exception is swallowed.
     */
    public void findAndLaunchVideoConsult(String consultId)
    {
        Logger.TDLogI(this, "findAndLaunchVideoConsult called, consult_id: " + consultId);

        try
        {
            // Walks every controller on the main stack and, inside each MyGardafenViewController,
            // every child controller, looking at UpcomingConsultViewController instances only.
            for (BaseViewController vc : navigationController.controllers)
            {
                if (vc instanceof MyGardafenViewController)
                {
                    MyGardafenViewController myGardafenViewController = (MyGardafenViewController) vc;
                    for (BaseViewController childVc : myGardafenViewController.childVC)
                    {
                        if (childVc instanceof UpcomingConsultViewController)
                        {
                            BaseViewController upcomingConsultsViewController = childVc;

                            // Consult ids are the keys of video_auth_details, so consultId "42"
                            // matches an object shaped like {"42": {...}}.
                            Object screenData = upcomingConsultsViewController.screenData.data.get("screen_data");
                            if (screenData != null && screenData instanceof JSONObject)
                            {
                                JSONObject authDetails = ((JSONObject) screenData).optJSONObject("video_auth_details");
                                if (authDetails != null && authDetails.names() != null)
                                {
                                    Logger.TDLogI(this, "findAndLaunchVideoConsult, authDetails: " + authDetails.names());
                                    for (int i = 0; i < authDetails.names().length(); i++)
                                    {
                                        if (authDetails.names().optString(i).equals(consultId))
                                        {
                                            VideoRoomViewController vrVC = new VideoRoomViewController();
                                            vrVC.screenData = upcomingConsultsViewController.screenData;
                                            vrVC.mainAct = this;
                                            vrVC.setActivity(this);

                                            // When a room already exists and is not loading, its
                                            // session is disconnected first and the new room
                                            // starts in the callback, so two sessions never run
                                            // together. While the old room is loading, no new room
                                            // starts, but the method still returns.
                                            if (videoRoomViewController != null)
                                            {
                                                if (!videoRoomViewController.isLoading)
                                                {
                                                    videoRoomViewController.disconnectSession(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            videoRoomViewController = vrVC;
                                                            vrVC.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, null);
                                                        }
                                                    });
                                                }
                                            }
                                            else
                                            {
                                                videoRoomViewController = vrVC;
                                                vrVC.onStart(ScreenActivityType.LAUNCH_VIDEO_ROOM, null);
                                            }

                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ignored) {/*irrelevant*/}
    }

    @Override
    protected void onDestroy()
    {
        // The static reference is cleared first. The consult receiver, registered in onPause, and
        // both alarm receivers from onCreate are unregistered before the shared documents are
        // deleted.
        MainActivity.mainActivity = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(consultStatusReceiver);
        unregisterReceiver(warningAlarmReceiver);
        unregisterReceiver(timeoutAlarmReceiver);
        Misc.deleteGardafenSharedDocuments(this);
        super.onDestroy();

        // The top controller is told after super.onDestroy, and only when the navigation stack and
        // its top exist.
        if (navigationController != null && navigationController.getTopController() != null)
            navigationController.getTopController().onActivityDestroyed();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Forwarded to the top controller only; other controllers on the stack are not told.
        navigationController.getTopController().onActivityLowMemory();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.TDLogI(this, "Activity RESUMED");
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, "Activity RESUMED");

        try
        {
            // The consult receiver listens only between onPause and onResume. The try covers the
            // first resume, when it was never registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(consultStatusReceiver);
        }
        catch (Exception ignored){/*already unregistered*/}

        // Checked on every resume, so a locale change or an expired data interval brings up the
        // blocking screen the next time the app returns.
        if (shouldBlockForInit())
            showBlockingScreen();

        isMainActResumed = true;

        // skip biometrics if started due to permission granting
        if(!permissionFlag)
        {
            // This reset runs before the auth check below, so the value set by startActivity lasts
            // through a resume only when permissionFlag is set.
            skipAuthPrompt = false;

        }
        else
            permissionFlag = false;

        // Runs before the auth decision. If the deadline passed while away, the user is logged out
        // and the logged-out alert appears, which then makes shouldShowAuthScreen return false.
        checkLockOut();

        if(shouldShowAuthScreen())
        {
            // Only show the auth overlay if it isn't already showing and the app was stopped.
            if(!isAuthOverlayShowing() && appStopped)
            {
                // appStopped is consumed here, so later resumes without an onStop in between do
                // not show the overlay again.
                appStopped = false;
                authOverlay.showAuthOverlay(true);
            }

        }
        else
        {
            authOverlay.hide();
        }

        notificationManager.cancel(1);

        backgroundDownloadTasks();

        if (videoRoomViewController != null)
            videoRoomViewController.onActivityResumed();

        navigationController.onActivityResumed();
        // Restarts the inactivity timers after checkLockOut has cleared the old deadline.
        activityDetected();

        checkWaitingRoomAction();

        // The menu container is made visible but shifted left by the menu width plus overshoot, so
        // it starts fully off-screen and closed.
        menuHandler.menuContainer.setVisibility(View.VISIBLE);
        menuHandler.menuContainer.setTranslationX(-getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot));

        locationHandler.onActivityResumed();

        // Reads the temperature extra from the intent that started the activity. The extra is
        // removed once read, so later resumes with the same intent do not deliver it again.
        checkForKinsaData(getIntent());
    }

    private boolean shouldShowAuthScreen()
    {
        // The user counts as logged out while the current alert's id equals the localized
        // inactivity-logout title set by showTimeOutAlert.
        boolean isLoggedOut =  (alertViewID != null && alertViewID.equals(loggedOutAlertTitle())) ? true : false;
        // Never in SDK mode. Requires a current user with biometrics, no pending skip, no logout
        // alert, no running video consult and no onboarding.
        return (!Misc.isSdk() && ApiInstance.currentUser != null
                && ApiInstance.currentUser.hasBiometricsEnabled()
                && !skipAuthPrompt && !isLoggedOut
                && !ApiInstance.videoConsultRunning && !userOnboarding);
    }

    /**
     * A null action is only logged specially; it is still passed to the top controller's
     * handleAction. Any modal is closed first, so the action runs on the main stack's top
     * controller.
     */
    public void handleLinkForAction(Action action)
    {
        Logger.TDLogI(this, "handleLinkForAction, action: " + ((action == null) ? "null" :  ( " type: " + action.type + " ,value: " + action.value)));

        navigationController.hideModalScreen();

        BaseViewController currentTopVC = navigationController.getTopController();
        if (currentTopVC != null)
            currentTopVC.handleAction(action, null, false);
    }

    /**
     * A stored deadline of -1 means none. A past deadline logs out only a logged-in user without
     * biometrics who is not already on the login screen. The deadline is reset to -1 in every
     * case. For example, with activity at T and a deadline of T+900000, a resume at T+1000000 logs
     * the user out and shows the alert.
     */
    private void checkLockOut()
    {
        boolean didTimeOut = false;
        long lockOutTimestamp = gardafenSdkPreferences.getAppLockOutTimestamp();

        if (lockOutTimestamp != -1 && System.currentTimeMillis() > lockOutTimestamp)
        {
            // time out only a logged in user without biometrics who isn't already on the login screen.
            boolean alreadyLoggedOut = (ApiInstance.currentUser != null) ? ApiInstance.currentUser.hasBiometricsEnabled() : false;
            didTimeOut = (ApiInstance.currentUser != null && !alreadyLoggedOut && !(navigationController.getTopController() instanceof LoginViewController));
        }

        if (didTimeOut)
        {
            logOutUser(false);
            showTimeOutAlert();
        }

        gardafenSdkPreferences.setAppLockOutTimestamp(-1);
    }

    @Override
    protected void onStop()
    {
        // Hides the menu and dismisses any option dialog and dialog, then resets the overlay and
        // marks the app stopped so the next onResume can show the overlay again.
        menuHandler.setMenuHidden();

        dismissOptionsDialog();
        dismissDialog();

        authOverlay.onStopActions();
        appStopped = true;

        super.onStop();
    }

    private boolean isInMultiWindow()
    {
        return isInMultiWindowMode();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Logger.TDLogI(this, "Activity PAUSED");
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTIVITY, "Activity PAUSED");

        // While paused, consult status broadcasts are received and may raise alert views; onResume
        // removes this registration again.
        LocalBroadcastManager.getInstance(this).registerReceiver(consultStatusReceiver, new IntentFilter("consult_status_intent"));

        isMainActResumed = false;

        authOverlay.onActivityPaused();

        if (videoRoomViewController != null)
            videoRoomViewController.onActivityPaused();

        navigationController.onActivityPaused();
        locationHandler.onActivityPaused();

        // Dispatches pending tracked events each time the activity pauses.
        ApiInstance.dispatchPiwikEvents();
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Set before launching so the next resume does not prompt for authentication, subject to
        // the onResume reset described at that flag.
        skipAuthPrompt = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        skipAuthPrompt = true;
        super.startActivityForResult(intent, requestCode);
    }

    public void backgroundDownloadTasks()
    {
        // The first callback refreshes the navigation stack from the downloaded screens, starting
        // at the current top controller. If the response asks for screens to be shown, its first
        // screen becomes a blocking screen, posted through handler rather than shown inline.
        ApiInstance.backgroundDownloader.initiateBackgroundCalls(response ->
        {
            navigationController.refreshStack(response.responseScreens, navigationController.getTopController(), null, ScreenActivityType.BACKGROUND_DOWNLOAD);

            if (response.shouldShowScreens())
            {
                Screen blockingScreenToShow = response.responseScreens.get(0);
                if (blockingScreenToShow != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showBlockingScreen(blockingScreenToShow);
                        }
                    });
                }
            }
        }, configFile ->
        {
            // optString returns "" for a missing key, so the hook runs only when the config
            // carries a non-empty key.
            String safetyApiKey = configFile.optString("safetynet_api_key");
            
            if (!safetyApiKey.isEmpty())
                safetyNetApiKeyReceived(safetyApiKey);
        });
    }

    public void hideBlockingScreen()
    {
        final FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);

        // Test builds hide the main content while a blocking screen shows; here it is shown again
        // and the top controller is restarted with OTHER.
        if (ApiInstance.isAutomatedTesting)
        {
            navigationController.getRootContentContainer().setVisibility(View.VISIBLE);
            navigationController.controllers.peek().onStart(ScreenActivityType.OTHER, null);
        }

        // Fades alpha from 1 to 0 over 250 ms. The listener is attached right after start, before
        // the animation can end. The views are cleared, the placeholder hidden and the flag reset
        // only when the fade finishes, so showBlockingScreen() stays blocked during the fade.
        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.setDuration(250);

        va.addUpdateListener(animation -> blockingScreenPlaceholder.setAlpha((float) (animation.getAnimatedValue())));
        va.start();

        va.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                blockingScreenPlaceholder.removeAllViews();
                blockingScreenPlaceholder.setVisibility(View.GONE);
                blockingScreenShowing = false;
            }
        });
    }

    public void showBlockingScreen()
    {
        if (blockingScreenShowing)
            return;

        // Marking the app as not initialized makes shouldBlockForInit return true until the data
        // is initialized again. When no "BlockingScreen" screen exists, nothing is shown and the
        // flag is unchanged.
        Screen blockingScreenToShow = ApiInstance.data.getScreenByName("BlockingScreen");

        if (blockingScreenToShow != null)
        {
            // indicate that we should retrieve new app data on next load
            gardafenSdkPreferences.setAppInited(false);

            showBlockingScreen(blockingScreenToShow);
        }
    }

    public void showBlockingScreen(Screen screenToShow)
    {
        if (screenToShow == null)
            return;

        // Flags the screen before building it, so the no-argument overload refuses a second one.
        blockingScreenShowing = true;

        Logger.TDLogI(this, "showBlockingScreen: " + screenToShow.name + " | " + screenToShow.osController);
        final BaseViewController viewController = viewControllers.get(screenToShow.osController);

        FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);
        blockingScreenPlaceholder.setVisibility(View.VISIBLE);
        // Alpha is reset to 1 because a finished hideBlockingScreen leaves the placeholder at 0.
        blockingScreenPlaceholder.setAlpha(1);

        // A separate NavigationController runs inside the placeholder, so the main stack and its
        // controllers stay as they were under the blocking screen.
        NavigationController navController = new NavigationController(this, blockingScreenPlaceholder);
        navController.initWithRootViewController(viewController);

        viewController.setupScreenWithData(screenToShow);

        navController.setNavigationBarBackground(screenToShow);
        navController.setScreenBackground(viewController);

        viewController.onStart(ScreenActivityType.BLOCKING_SCREEN, null);

        if (ApiInstance.isAutomatedTesting)
            navigationController.getRootContentContainer().setVisibility(View.GONE);
    }

    public void showInvalidSSLScreen()
    {
        // Posted through handler. Unlike showBlockingScreen it does not set blockingScreenShowing
        // or reset alpha, and the "AuthorizationInvalidSSLPin" screen must be loaded, because its
        // osController is read without a null check.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Screen screenToShow = ApiInstance.data.getScreenByName("AuthorizationInvalidSSLPin");
                final BaseViewController viewController = viewControllers.get(screenToShow.osController);

                FrameLayout blockingScreenPlaceholder = (FrameLayout) findViewById(R.id.gardafen_blocking_screen_placeholder);
                blockingScreenPlaceholder.setVisibility(View.VISIBLE);

                NavigationController navController = new NavigationController(mainActivity, blockingScreenPlaceholder);
                navController.initWithRootViewController(viewController);

                viewController.setupScreenWithData(screenToShow);

                navController.setNavigationBarBackground(screenToShow);
                navController.setScreenBackground(viewController);

                viewController.onStart(ScreenActivityType.SSL_ERROR, null);

                if (ApiInstance.isAutomatedTesting)
                    navigationController.getRootContentContainer().setVisibility(View.GONE);
            }
        });
    }

    public boolean isBlockingScreenShown()
    {
        // Based on the placeholder's visibility, so it is also true for the SSL screen and during
        // a blocking screen's fade-out.
        return findViewById(R.id.gardafen_blocking_screen_placeholder).getVisibility() == View.VISIBLE;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (navigationController != null)
            navigationController.onWindowFocusChanged(hasFocus);
    }

    /**
     * Empty hook; backgroundDownloadTasks calls it with a non-empty key from the config file.
     */
    public void safetyNetApiKeyReceived(String matchingApiKey)
    {
    }

    public void showHUDView(BaseViewController vc, String title, String message, HashMap<String, Object> params, Action callbackAction, Field callToActionField)
    {
        // An alert with the given title and message covers the screen while the request runs.
        // callbackAction must not be null, because its value is the URL to POST to.
        showAlertView(title, null, message, null, null, true, null);
        new HUDAPIRequest(vc, callToActionField, params).execute(callbackAction.value);
    }

    /**
     * The result pair's first value tells success. On success the second value is a URLResponse;
     * otherwise it is whatever makeApiCall returned, which onPostExecute treats as an Error.
     */
    public class HUDAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>>
    {
        private BaseViewController vc;
        private HashMap<String, Object> params;
        private Field field;

        public HUDAPIRequest(BaseViewController viewController, Field field, HashMap<String, Object> paramsDict)
        {
            this.vc = viewController;
            this.field = field;
            this.params = paramsDict;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A call-to-action button that started the request shows its activity indicator until
            // completion.
            if (field != null && field.view != null && field.view instanceof CallToActionButton)
                ((CallToActionButton) field.view).startActivityIndicatorView();
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... strings)
        {
            String url = strings[0];
            // The worker thread is named after the URL, for example "HUDAPIRequest_" plus the URL,
            // which makes logs and thread dumps readable.
            UtilsKt.setThreadName("HUDAPIRequest_" + url);
            // POST request
            Pair<Boolean, ?> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, true);

            if (response.first)
            {
                // The response JSON is wrapped in a URLResponse built with the static activity
                // reference, so the activity must still exist when the request finishes.
                Pair<Boolean, ?> result = new Pair<>(true, new URLResponse(mainActivity, (JSONObject) response.second));
                return result;
            }
            else
                return response;
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, ?> response)
        {
            super.onPostExecute(response);

            // The alert is dismissed first, and the controller callback waits 300 ms so the
            // dismissal can animate before success or failure is handled.
            dismissAlertView(true);

            // delay completion action to allow animation time
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (response.first)
                        vc.actionSuccessCompletion((URLResponse) response.second);
                    else
                    {
                        vc.actionFailureCompletion((com.gardafen.members.sdk.api.Error) response.second);
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back presses are ignored while interaction is disabled. Otherwise each one counts as
        // activity and restarts the inactivity timers.
        if (!ApiInstance.userInteractionEnabled)
            return;

        activityDetected();
        // A press that only hides the soft keyboard stops here. After that, the first match wins:
        // alert, dialog, error view, open menu, modal, video room, then the top controller.
        if (Misc.hideSoftKeyboard(this))
            return;

        if (alertViewShowing)
        {
            dismissAlertView(false);
        }
        else if (dialogManager.getState() == DialogManager.State.VISIBLE)
        {
            dismissDialog();
        }
        else if (errorViewShowing)
        {
            hideError();
        }
        else if (menuHandler.isMenuOpen())
        {
            menuHandler.hideMenu(null);
        }
        else if (navigationController.showingModalScreen() && !wasModalBackPressHandle())
        {
            navigationController.onBackPressed();
        }
        else if (videoRoomViewController != null)
        {
            videoRoomViewController.onBackPressed();
        }
        else if (checkTopControllerExists(navigationController) && navigationController.getTopController().onBackPressedHandle())
        {
            if (navigationController.getTopController().backNavigationAllowed())
                navigationController.popScreen(true, false, null);
        }
        else if (Misc.isSdk())
        {
            // stop presenting the screen
            finish();
        }
        else
        {
            // Outside SDK mode the root screen sends the task to the background instead of
            // finishing the activity.
            moveTaskToBack(true);
        }
    }

    private Boolean checkTopControllerExists(NavigationController navigationController)
    {
        return (navigationController.getScreensCount() > 1 && navigationController.getTopController() != null);
    }

    private Boolean wasModalBackPressHandle()
    {
        // presentedViewController must exist whenever a modal is showing, since this reads its
        // navigation controller directly.
        NavigationController controller = navigationController.presentedViewController.navigationController;

        return controller != null && checkTopControllerExists(controller) ?
                controller.getTopController().onBackPressedModalHandle(): false;
    }

    public void timeoutTimerTasks()
    {
        // An open menu is hidden first, and the alert is shown from the hide callback.
        if (menuHandler.isMenuOpen())
        {
            menuHandler.hideMenu(this::showTimeOutAlert);
        }
        else
        {
            showTimeOutAlert();
        }
    }

    private void showTimeOutAlert()
    {
        dismissDialog();
        // The logged-out alert is built after the current alert is dismissed. Its title is the id
        // shouldShowAuthScreen compares against.
        dismissAlertView(false, () ->
        {

            ArrayList<Field> fields = new ArrayList<Field>();
            Field continueField = new Field();
            continueField.title = ApiInstance.activityHelper.getLocalizedString("CONTINUE");
            continueField.color = "lightBlue";
            continueField.clickActionListener = field -> dismissAlertView(true);

            fields.add(continueField);
            showAlertView(loggedOutAlertTitle(),
                    null,
                    ApiInstance.activityHelper.getLocalizedString("We'll be ready whenever you are. Please Re-Authenticate to continue"),
                    null,
                    fields,
                    false,
                    null);
        });

        // Bring up the authOverlay with biometric prompt if biometrics are enabled.
        User currentUser = ApiInstance.currentUser;
        // This part runs at once, not after the dismissal. A biometric user gets the auth overlay
        // and stays logged in; any other user is logged out without animation.
        if(currentUser != null)
        {
            if(currentUser.hasBiometricsEnabled())
                authOverlay.showAuthOverlay(false);
            else
                logOutUser(false);
        }
    }

    public void logOutUser(boolean animatePresentation)
    {
        logOutUser(animatePresentation, null);
    }

    public void logOutUser(boolean animatePresentation, @Nullable Runnable postAnimationRunnable)
    {
        // Teardown runs in a fixed order: overlay, modals, errors, message indicators, saved field
        // values and user background tasks. The login screen is then pushed on top of the existing
        // stack rather than replacing it.
        if (isAuthOverlayShowing())
            authOverlay.hide();

        // First delete any modals and their nav stack
        navigationController.hideModalScreen(false);

        // Second delete any errors if any are being displayed
        hideError();

        if (mcIndicatorsHelper != null)
            mcIndicatorsHelper.resetMessageIndicators();

        // cleanup the currently saved fields so that they aren't remembered next login
        navigationController.savedFieldValues.clear();
        User.logOutBackgroundTasks();

        String initialScreenName = getDefaultScreenName();
        BaseViewController vc = Screen.loadScreenByName(this, initialScreenName);

        // Checked before the push, while MyGardafen is still on top. The navigation bar is set
        // directly after a non-animated push from that screen.
        boolean replaceInsteadOfPushScreen = (!animatePresentation && navigationController.controllers.peek() instanceof MyGardafenViewController);
        navigationController.pushViewController(vc, animatePresentation, postAnimationRunnable, null);

        if (replaceInsteadOfPushScreen)
            navigationController.setNavigationBar(navigationController.controllers.peek());

        myGardafenImageId = -1;
        imageToBlur = null;
        // The inactivity alarms and the lock-out deadline go with the session.
        stopAllTimers();
        // The deadline is cleared after stopAllTimers, so a stale alarm finds -1 and its receiver
        // does nothing.
        gardafenSdkPreferences.setAppLockOutTimestamp(-1);
    }

    public void showLogoutAlertView()
    {
        ArrayList<Field> fields = new ArrayList<Field>();

        Field logoutField = new Field();
        logoutField.title = ApiInstance.activityHelper.getLocalizedString("Log out");
        // The button takes the top screen's bar color, which must not be null, and falls back to
        // "lightBlue" when that color is empty or "white".
        logoutField.color = navigationController.getTopController().screenData.barColor;

        if (logoutField.color.isEmpty() || logoutField.color.equals("white"))
            logoutField.color = "lightBlue";

        logoutField.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onFieldClicked(Field field)
            {
                dismissAlertView(true);
                dismissDialog();
                logOutUser(true);
            }
        };
        fields.add(logoutField);

        showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure?"),
                null,
                null,
                getResources().getString(android.R.string.cancel),
                fields,
                false,
                null);
    }

    /**
     * This broadcast receiver is responsible for receiving consult status updates.
     */
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver()
    {
        // Drops intents without extras or with another action. An alert shows only for the consult
        // last opened, and only when its status differs, ignoring case, from the last one
        // processed. For example, a stored "Requested" and an incoming "Started" for the same id
        // shows an alert; a second "started" does not.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null || intent.getExtras() == null)
            {
                return;
            }

            if (!intent.getAction().equals("consult_status_intent"))
            {
                return;
            }

            final Bundle extras = intent.getExtras();
            final String statusText = extras.getString("status_text");
            // getInt returns 0 when the extra is missing, and 0 then only matches a stored
            // last-opened id of 0.
            final int consultId = extras.getInt("consultation_id");
            final String consultStatus = extras.getString("consult_status");

            if (consultStatus == null || statusText == null)
            {
                return;
            }

            long lastOpenedConsultId = gardafenSdkPreferences.getLastOpenedConsultId();
            String lastStatus = gardafenSdkPreferences.getLastProcessedConsultStatus();
            // An empty stored status is treated as "Requested", so a first "Requested" broadcast
            // raises no alert.
            if (lastStatus.equals(""))
            {
                // The status is unknown.
                lastStatus = "Requested";
            }

            // If the consult_id is different from the last one, don't display an alert view with the old status of the last one.
            if (consultId != lastOpenedConsultId)
            {
                return;
            }

            // If the consult status has not been changed, we don't want to show an alert view and tell the user again.
            if(consultStatus.equalsIgnoreCase(lastStatus))
            {
                return;
            }

            // update the consult status
            gardafenSdkPreferences.setLastProcessedConsultStatus(consultStatus);

            // The status is saved before this check, so a status skipped during a video consult is
            // not shown later. Only "Cancelled" gets through while a consult runs.
            if (ApiInstance.videoConsultRunning && !consultStatus.equalsIgnoreCase("Cancelled"))
            {
                // A video consult is running, don't show an alert view.
                return;
            }

            // A finished or cancelled consult clears both screen retrieval timestamps and starts a
            // download, so the consult lists are fetched again.
            if (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled"))
            {
                // Reset the screen retrieval timestamps so the screens get refreshed.
                gardafenSdkPreferences.setLastScreenRetrievalTimestamp(-1);
                gardafenSdkPreferences.setLastScreenLoggedInRetrievalTimestamp(-1);

                MainActivity.this.backgroundDownloadTasks();
            }

            // "Completed" updates the screens but raises no alert.
            if(!consultStatus.equalsIgnoreCase("Completed"))
            {
                showConsultStatusAlertView(consultId,
                        ApiInstance.activityHelper.getLocalizedString("No"),
                        ApiInstance.activityHelper.getLocalizedString("Start"),
                        ApiInstance.activityHelper.getLocalizedString("Video Visit"),
                        consultStatus,
                        statusText,
                        null);
            }
        }
    };

    public void showConsultStatusAlertView(final int consultId, String cancelButtonTitle, String videoButtonTitle, String alertViewTitle, final String consultStatus, final String message, final String token)
    {
        // An empty or null message shows nothing. The cancel button is always present; an action
        // button is inserted at index 0, ahead of it.
        if (message == null || message.isEmpty())
        {
            return;
        }

        final ArrayList<Field> fields = new ArrayList<>();

        String cancelString = ((cancelButtonTitle == null || cancelButtonTitle.isEmpty()) ? ApiInstance.activityHelper.getLocalizedString("No") : cancelButtonTitle);

        Field cancelButton = new Field();
        cancelButton.title = cancelString;
        cancelButton.color = "gray";
        cancelButton.image = "icn-close-white";
        cancelButton.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onFieldClicked(Field field)
            {
                dismissAlertView(true);
            }
        };
        fields.add(cancelButton);

        // A cancelled consult offers a call to the display phone number instead of a video button,
        // whatever videoButtonTitle says.
        if (consultStatus.equalsIgnoreCase("Cancelled"))
        {
            final String phoneNumber = ApiInstance.activityHelper.getDisplayPhone();
            Field videoField = new Field();
            videoField.title = ApiInstance.activityHelper.getLocalizedString("Call %s", phoneNumber);
            videoField.color = "purple";
            videoField.image = "icn-phonenumber";
            videoField.clickActionListener = new ClickActionListener()
            {
                @Override
                public void onFieldClicked(Field field)
                {
                    dismissAlertView(true);

                    Action callAction = new Action();
                    callAction.type = "call";
                    callAction.value = ApiInstance.activityHelper.getDisplayPhone();

                    navigationController.getTopController().handleAction(callAction, null);
                }
            };
            fields.add(0, videoField);
        }
        else if (videoButtonTitle != null && !videoButtonTitle.isEmpty())
        {
            Field videoField = new Field();
            videoField.title = videoButtonTitle;
            videoField.color = "purple";
            videoField.image = "icn-videocamera";
            videoField.clickActionListener = new ClickActionListener()
            {
                @Override
                public void onFieldClicked(Field field)
                {
                    dismissAlertView(true);

                    // Without a token the consult is looked up in the upcoming-consult data and
                    // launched in place. With a token, the one-click video URL action carries the
                    // token in its data.
                    if (token == null)
                    {
                        findAndLaunchVideoConsult(consultId + "");
                    }
                    else
                    {
                        Action callAction = new Action();
                        callAction.type = "url";
                        callAction.value = "screens/one_click_video";
                        callAction.data = new JSONObject();
                        try
                        {
                            callAction.data.putOpt("token", token);
                        }
                        catch (Exception ignored) {/*irrelevant*/}

                        navigationController.getTopController().handleAction(callAction, null);
                    }
                }
            };
            fields.add(0, videoField);
        }

        // The new alert is shown from the dismissal callback, so it never overlaps the alert it
        // replaces.
        dismissAlertView(false, new ActivityBase.AlertViewAction()
        {
            @Override
            public void onAlertViewDismissed()
            {
                showAlertView(alertViewTitle, null, message, null, fields, false, null);
            }
        });
    }

    /**
     * Used to show the inactivity warning modal to the user.
     */
    private void showInactivityWarning()
    {
        // Same ordering as the timeout alert: the menu is closed, or the current alert dismissed,
        // before the warning is shown.
        if (menuHandler.isMenuOpen())
        {
            menuHandler.hideMenu(this::showTimeOutWarningAlert);
        }
        else
        {
            dismissAlertView(false, this::showTimeOutWarningAlert);
        }
    }

    private void showTimeOutWarningAlert()
    {
        // No warning while the auth overlay is visible, since the user must authenticate anyway.
        if (isAuthOverlayShowing())
            return;


        //Prevents showing the alert view twice if the auth overlay showed bringing up the fingerprint modal.
        if (navigationController.isAuthOverlay)
            return;


        dismissDialog();

        ArrayList<Field> fields = new ArrayList<Field>();
        Field okayField = new Field();
        okayField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        // Same color rule as the logout confirmation. The warning itself does not restart the
        // timers; any detected activity does, including the back press that dismisses it.
        okayField.color = navigationController.getTopController().screenData.barColor;

        if (okayField.color.isEmpty() || okayField.color.equals("white"))
            okayField.color = "lightBlue";

        okayField.clickActionListener = field -> dismissAlertView(true);

        fields.add(okayField);

        showAlertView(timeoutWarningAlertTitle(),
                null,
                ApiInstance.activityHelper.getLocalizedString("Your session is about to time out. Tap here to extend your session."),
                null,
                fields,
                false,
                null);
    }

    /**
     * Restarts the inactivity timers of a logged-in user who isn't on the login screen (as in
     * checkLockOut): a new lock-out deadline, the warning alarm shortly before it and the logout
     * alarm at it. The host app owns the session in SDK mode, and no timers run while a video
     * consult runs.
     */
    @Override
    public void activityDetected()
    {
        // Timers run only in app mode, for a logged-in user outside the login screen and without a
        // video consult running.
        if (Misc.isSdk() || ApiInstance.currentUser == null || ApiInstance.videoConsultRunning
                || navigationController.getTopController() instanceof LoginViewController)
            return;

        // Earlier alarms are cancelled before new ones are set, so only one warning and one logout
        // are ever pending.
        stopAllTimers();
        long lockOutTimestamp = System.currentTimeMillis() + INACTIVITY_TIMEOUT_MILLIS;
        gardafenSdkPreferences.setAppLockOutTimestamp(lockOutTimestamp);
        // Both PendingIntents use request code 0 but different actions, so they stay distinct.
        // setPackage makes each broadcast explicit, which lets it reach the non-exported
        // receivers.
        warningIntent = PendingIntent.getBroadcast(this, 0, new Intent(WARNING_TIMER_INTENT).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        timeOutIntent = PendingIntent.getBroadcast(this, 0, new Intent(LOGOUT_TIMER_INTENT).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // AlarmManager.RTC uses wall-clock time and does not wake a sleeping device, so on a
        // sleeping device the alarm waits until it wakes; checkLockOut still catches the deadline
        // on the next resume.
        alarmManager.set(AlarmManager.RTC, lockOutTimestamp - INACTIVITY_WARNING_MILLIS, warningIntent);
        alarmManager.set(AlarmManager.RTC, lockOutTimestamp, timeOutIntent);
    }

    protected BroadcastReceiver warningAlarmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!intent.getAction().equals(WARNING_TIMER_INTENT))
            {
                return;
            }

            // A deadline of -1 means logout or a lock-out check already happened, so a warning
            // from a stale alarm is ignored.
            if (gardafenSdkPreferences.getAppLockOutTimestamp() != -1) //App still running
            {
                showInactivityWarning();
            }
        }
    };

    protected BroadcastReceiver timeoutAlarmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!intent.getAction().equals(LOGOUT_TIMER_INTENT))
            {
                return;
            }

            if (gardafenSdkPreferences.getAppLockOutTimestamp() != -1) //App still running.
            {
                timeoutTimerTasks();
            }
            // Cleared after handling, so checkLockOut on the next resume does not log the same
            // user out a second time.
            gardafenSdkPreferences.setAppLockOutTimestamp(-1);
        }
    };


    public String timeoutWarningAlertTitle()
    {
        return ApiInstance.activityHelper.getLocalizedString("Hi! Are you still there?");
    }

    public String loggedOutAlertTitle()
    {
        // This localized text is both the alert title and the id shouldShowAuthScreen checks, so
        // changing it changes both.
        return ApiInstance.activityHelper.getLocalizedString("You were logged out due to inactivity");
    }

    public String getDefaultScreenName()
    {
        return "AuthorizationLogin";
    }

    @Override
    public void onKeyboardHidden()
    {
        navigationController.onKeyboardHidden();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // A long back press offers Start Over only when the top screen's progress is above 0 and
        // no modal is showing. Otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only prompt to Start Over when the user isn't on the first step of a Data Input screen.
            if (navigationController.getTopController().screenData.progress > 0 && !navigationController.showingModalScreen())
            {
                navigationController.showStartOverPrompt();

                return true;
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A new intent on the running activity resets the overlay and marks the app stopped, so
        // the following onResume prompts for authentication again.
        authOverlay.onStopActions();
        appStopped = true;

        Uri uri = intent.getData();

        Logger.TDLogW(this, "onNewIntent fired, intent data == null?: " + (uri == null));

        // A password-reset link becomes a URL action. A missing message gets a localized default
        // and a missing or empty token becomes "". Token, message and action value also go in the
        // params handed to the top controller.
        if (uri != null && uri.getPath().contains("screens/authentication/forgot_password_token"))
        {
            String message = uri.getQueryParameter("message");
            if (message == null) {
                message = ApiInstance.activityHelper.getLocalizedString("We are loading your request.");
            }
            String token = uri.getQueryParameter("token");
            if (token == null || token.isEmpty())
            {
                token = "";
            }

            Action action = new Action();
            action.type = "url";
            action.value = "screens/authentication/forgot_password_token?token=" + token;

            HashMap<String, Object> paramsDict = new HashMap<>();
            paramsDict.put("token", token);
            paramsDict.put("message", message);
            paramsDict.put("value", action.value);

            navigationController.getTopController().handleNotificationAction(action, paramsDict);
        }

        // Every new intent is also checked for a geofence notification and for temperature data.
        checkGeofenceNotificationAction(intent);
        checkForKinsaData(intent);
    }

    private void checkGeofenceNotificationAction(Intent intent)
    {
        String notificationName = intent.getStringExtra("intent_geofence_notification_name");
        String notificationVariant = intent.getStringExtra("intent_geofence_label");

        // Needs loaded app data and a non-empty notification name. Tracking happens only when a
        // variant label is present; an unknown notification name does nothing.
        if (ApiInstance.data == null || notificationName == null || notificationName.isEmpty())
            return;

        Notification notification = ApiInstance.data.getNotificationByName(notificationName);
        if (notification != null)
        {
            if (ApiInstance.activityHelper != null && notificationVariant != null && !notificationVariant.isEmpty())
            {
                ApiInstance.activityHelper.trackEvent("Geofence notification opened", notificationName, notificationVariant);
                ApiInstance.dispatchPiwikEvents();
            }

            if (notification.action != null)
            {
                Logger.TDLogI(this, "executing geofence notification action: " + notification.action);
                navigationController.getTopController().handleAction(notification.action, null, true);
            }
        }
    }

    private void checkForKinsaData(Intent intent)
    {
        if (intent == null)
            return;

        // The extra is read only while a user is logged in. Without a user, the stored data is
        // cleared instead, and the extra stays on the intent.
        if (ApiInstance.currentUser != null)
        {
            String kinsaData = intent.getStringExtra("temps.list");
            if (kinsaData != null)
            {
                intent.removeExtra("temps.list");

                Logger.TDLogI(this, "app received Kinsa data: " + kinsaData);
                KinsaViewController.kinsaData = kinsaData;
            }
        }
        else
            KinsaViewController.kinsaData = null;
    }

    public void handleReceivedAction(@NotNull String actionType, @NotNull JSONObject actionParams, boolean isFromPush)
    {
        final String mobileUrl = actionParams.optString("mobile_url");

        Logger.TDLogI(this, "handleReceivedAction, actionType: " + actionType + ", mobileUrl: " + mobileUrl
                + ", actionParams: " + actionParams.toString() + ", isFromPush: " + isFromPush);

        // URL actions are marked to show the progress alert. A failed put is only logged and the
        // action still runs.
        if(actionType.equalsIgnoreCase("url"))
        {
            try
            {
                actionParams.put("showHUD", true);
            }
            catch (Exception ex)
            {
                Logger.TDLogE(this, "handleReceivedAction, error: " + ex.getMessage());
            }
        }

        // A password-reset link first logs out any current user without animation, so the reset
        // starts from the login screen.
        if(mobileUrl.contains("screens/authentication/forgot_password_token"))
        {
            // currentUser() on the data is called before the static ApiInstance.currentUser is
            // read.
            ApiInstance.data.currentUser();
            if (ApiInstance.currentUser != null)
            {
                logOutUser(false);
            }
        }
        else if(mobileUrl.contains("screens/one_click_video"))
        {
            try
            {
                // Copies the URL and a localized loading message into the params, which become the
                // action's data below.
                actionParams.put("value", mobileUrl);
                actionParams.put("message", ApiInstance.activityHelper.getLocalizedString("Loading your video visit."));
            }
            catch (Exception ex)
            {
                Logger.TDLogE(this, "handleReceivedAction, error: " + ex.getMessage());
            }
        }
        else if (mobileUrl.contains("screens/retail_registration/type_selection"))
        {
            ApiInstance.data.currentUser();
            if (ApiInstance.currentUser != null)
            {
                logOutUser(false);

                // This will ensure that the user's auth given to open the notification doesn't get prompted to them after the retail's conversion.
                authOverlay.postHideActions();

                // run the hide actions again once the logged out screen has been shown.
                getHandler().postDelayed(() -> authOverlay.postHideActions(), 2500);
            }

            try
            {
                actionParams.put("value", mobileUrl);
                actionParams.put("message", ApiInstance.activityHelper.getLocalizedString("Loading retail conversion."));
            }
            catch (JSONException exc)
            {
                Logger.TDLogE(this, "handleReceivedAction, error: " + exc.getMessage());
            }
        }

        // An empty action type dispatches nothing, though the logouts above have already happened.
        // Otherwise parsed values are kept, an empty value falls back to mobile_url, and the
        // params and type override the parsed data and type.
        if(!TextUtils.isEmpty(actionType))
        {
            Action action = ScreenParser.parseAction(actionParams);

            if (TextUtils.isEmpty(action.value) && !TextUtils.isEmpty(mobileUrl))
                action.value = mobileUrl;

            action.data = actionParams;
            action.type = actionType;

            handleLinkForAction(action);
        }
    }

    /**
     * Empty hook, as is appAuthAction below.
     */
    public void onFidoAuthAction(@NonNull Action action)
    {
    }

    public void appAuthAction(@NonNull Action action)
    {
    }

    public interface OnContentWidthChanged
    {
        void onWidthChanged(int newWidth);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        ApiInstance.density = this.getResources().getDisplayMetrics().density;
        // The scaled density is recomputed as system font scale times density, for example 1.15 ×
        // 3.0 = 3.45. Density is refreshed every time, but the views are refreshed only when the
        // scaled density changed.
        float scaledDensity = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1) * this.getResources().getDisplayMetrics().density;
        boolean updateNeeded = ApiInstance.scaledDensity != scaledDensity;
        ApiInstance.scaledDensity = scaledDensity;

        if (updateNeeded)
        {
            // Posted through handler. Each font-dependent part re-applies fonts and sizes, and the
            // video room is refreshed only when one exists.
            handler.post(() ->
            {
                navigationController.onConfigurationChanged();
                menuHandler.onConfigurationChanged();
                authOverlay.onConfigurationChanged();

                updateMenuBackground();

                errorViewConfigurationChanged();
                alertViewConfigurationChanged();
                optionsDialogConfigurationChanged();

                if (videoRoomViewController != null)
                    videoRoomViewController.onConfigurationChanged();

                dialogManager.onConfigurationChanged();
            });
        }
    }

    private void errorViewConfigurationChanged()
    {
        // Re-applies the error view's font and padding from dimension resources after a font-scale
        // change.
        TDFont.setFont(errorView, TDFonts.mediumFont());

        int errorPaddingOther = pixDimen(R.dimen.gardafen_error_view_padding_other);
        errorView.setPadding(errorPaddingOther, errorPaddingOther, errorPaddingOther, pixDimen(R.dimen.gardafen_error_view_padding_bottom));
    }

    private void optionsDialogConfigurationChanged()
    {
        // Does nothing when no options dialog exists. Each part is re-fonted only when its view is
        // found, and only RadioButton children of the group are changed.
        if (optionsDialog == null)
            return;

        TextView title = (TextView) optionsDialog.findViewById(R.id.dialog_title);
        if (title != null)
            TDFont.setFont(title, TDFonts.fontFromString("medium_font_medium_size"));

        RadioGroup radioGroup = (RadioGroup) optionsDialog.findViewById(R.id.dialog_radio_group);
        if (radioGroup != null)
        {
            for (int x = 0; x < radioGroup.getChildCount(); x++)
            {
                View view = radioGroup.getChildAt(x);
                if (view instanceof RadioButton)
                    TDFont.setFont((RadioButton) view, TDFonts.regularFont().withMediumBodySize(this));
            }
        }

        TextView cancelText = (TextView) optionsDialog.findViewById(R.id.dialog_cancel);
        if (cancelText != null)
        {
            TDFont.setFont((TextView) cancelText, TDFonts.mediumFont());
        }
    }

    public static boolean isSessionSecure()
    {
        // Static check that a user is logged in with biometrics, usable without the activity
        // instance.
        return ApiInstance.currentUser != null && ApiInstance.currentUser.hasBiometricsEnabled();
    }

    public boolean isUserOnboarding()
    {
        return userOnboarding;
    }

    /**
     * Set while the user goes through onboarding; shouldShowAuthScreen skips the auth overlay
     * while it is true.
     */
    public void setUserOnboarding(boolean userOnboarding)
    {
        this.userOnboarding = userOnboarding;
    }
}
