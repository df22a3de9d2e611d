package com.gardafen.members.sdk.controllers.shared;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.query.Select;
import com.google.android.gms.common.util.CollectionUtils;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenTrigger;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.extensions.ViewUtils;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider {

    public boolean isStarted;
    public View rootView;
    public ActivityBase activity;
    public Screen screenData;
    public NavigationController navigationController;
    public MainActivity mainAct;
    public LinkedHashMap<String, View> fields = new LinkedHashMap<String, View>();
    public Rect scrollBounds = new Rect();
    public boolean didClearSavedFieldValues;
    public DrawableLinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer;
    public TextView header;
    public SwipeRefreshActions swipeRefresh;
    public ArrayList<BaseViewController> childVC = new ArrayList<BaseViewController>();
    protected int generalMargin;
    private Timer refreshTimer;
    private IUIFactory uiFactory;
    @Nullable private ConnectedViewCallback connectedViewCallback;
    public ScreenScrollView rootScrollView;
    public FormTextFieldContainer inputOnDemand;
    private @Nullable View savedAccessibilityFocusedView;

    public void triggerErrorEventListener(String message, @Nullable List<Field> invalidFields) {
        Gardafen.ErrorEventListener listener = Gardafen.getErrorEventListener();
        if (listener != null) {

            StringBuilder sb = new StringBuilder(message);

            // Invalid field names are appended to the message, separated by commas, with no
            // separator after the last one.
            if (!CollectionUtils.isEmpty(invalidFields)) {
                sb.append(" ");
                for (int i = 0; i < invalidFields.size(); i++) {
                    String fieldTitle = Misc.trimAsteriskFromStringEnd(invalidFields.get(i).title);
                    // Titles that are empty or blank after the trailing asterisk is removed fall
                    // back to the field's internal name.
                    if (fieldTitle == null || fieldTitle.isEmpty() || fieldTitle.trim().isEmpty()) {
                        fieldTitle = invalidFields.get(i).name;
                    }

                    sb.append(fieldTitle);

                    if (i != invalidFields.size() - 1) {
                        sb.append(", ");
                    }
                }
            }

            // Nothing is built or sent when no error listener is registered.
            listener.onError(sb.toString(), Gardafen.isLoggedIn());
        }

    }

    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        // The refresh spinner is stopped before the error is shown, so it does not keep spinning
        // after a failure.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        activity.showError(error.errorString);

        // A 401 response logs the user out after the error message is shown.
        if (error.code == 401) {
            mainAct.logOutUser(true);
        }
    }

    public void invokeSelector(Action action, @Nullable Field field) {
        invokeSelector(action.value);
    }

    public void invokeSelector(String selector) {
        // Selectors not listed here are silently ignored.
        if (selector.equals("promptToStartOver")) {
            this.promptToStartOver();
        } else if (selector.equals("screenActionRequested")) {
            this.screenActionRequested();
        } else if (selector.equals("openSettings")) {
            openAppSettings();
        } else if (selector.equals("logout")) {
            mainAct.showLogoutAlertView();
        }
    }

    public void openAppSettings() {
        Intent appSettingsIntent = new Intent();

        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // Opens the system app-details page for this package.
        appSettingsIntent.setData(Uri.fromParts("package", mainAct.getPackageName(), null));

        mainAct.startActivity(appSettingsIntent);
    }

    public void setNavigationController(NavigationController navController, View rootView) {
        navigationController = navController;
        this.rootView = rootView;
        // mainAct must be set before setActivity, because the UI factory is built from it.
        mainAct = navController.getMainAct();
        setActivity(navController.activity);
        setUpScreenActionEventTags();
        generalMargin = navController.activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    }

    private void setUpScreenActionEventTags() {
        List<String> interactionTags = Collections.singletonList("TAGRootView");
        ViewUtils.setFieldPropertyAwareTags(rootView, interactionTags);

        List<String> progressBarTags = Collections.singletonList("TAGProgressBar");
        ViewUtils.setFieldPropertyAwareTags(navigationController.getProgressBar(), progressBarTags);
    }

    public void setActivity(ActivityBase activity) {
        this.activity = activity;
        uiFactory = new UIFactory(mainAct, this);
    }

    public ArrayList<View> getEnteringPushOrderedViews() {
        final ArrayList<View> ret = new ArrayList<>();

        // Unlike getOrderedViews, this does not fill in the scroll bounds itself. It returns null
        // until they have been set elsewhere.
        if (scrollBounds.height() == 0) {
            return null;
        }

        final int children = screenItemsContainer.getChildCount();
        for (int i = 0; i < children; i++) {
            // Keeps only children whose top edge lies within the placeholder height, meaning the
            // ones visible when the screen slides in.
            if (screenItemsContainer.getChildAt(i).getTop() <= navigationController.getScreenPlaceholderHeight()) {
                ret.add(screenItemsContainer.getChildAt(i));
            }
        }

        // The footer is added once, as a single view after the items, and only when the screen
        // defines footer fields.
        if (screenData.footerFields.size() > 0) {
            ret.add(footerItemsContainer);
        }

        return ret;
    }

    public ArrayList<View> getOrderedViews() {
        ArrayList<View> ret = new ArrayList<View>();

        if (scrollBounds.height() == 0) {
            // Lazily takes the container's hit rect the first time. Null is returned when the
            // container has not been laid out yet.
            screenItemsContainer.getHitRect(scrollBounds);

            if (scrollBounds.height() == 0)
                return null;
        }

        int children = screenItemsContainer.getChildCount();

        for (int i = 0; i < children; i++) {
            // getGlobalVisibleRect writes each child's visible rect into scrollBounds, so after
            // the loop it holds the rect of the last child checked.
            if (screenItemsContainer.getChildAt(i).getGlobalVisibleRect(scrollBounds)) {
                ret.add(screenItemsContainer.getChildAt(i));
            }
        }

        if (screenData.footerFields.size() > 0) {
            ret.add(footerItemsContainer);
        }

        return ret;
    }

    public ScreenScrollView getRootScrollView() {
        return rootScrollView;
    }

    public void showNoVideoAuthError() {
        Action errorHelpAction = new Action();
        errorHelpAction.type = "gardafenHelp";
        errorHelpAction.value = ApiInstance.activityHelper.getLocalizedString(
                "Your doctor might not be ready yet. Please try loading this screen again. Call customer service if the problem persists");
        handleAction(errorHelpAction, null);
    }

    public void onSizeChanged(int w, int h) {
        uiFactory.resolveScreenLayout();

        if (screenData.params.contains("TDScreenOptionIsAppEntry")) {
            centerContentVertically();
        }

    }

    protected void centerContentVertically() {
        // Splits the free height evenly above the content. For example, a 1000 px scroll view, a
        // 200 px footer and 500 px of content give a top padding of (1000 - 200 - 500) / 2 = 150.
        // When the content is taller than the space, the result is clamped to 0 rather than made
        // negative.
        setScreenItemsTopPadding(Math.max(Math.round(
                (rootScrollView.getMeasuredHeight() - footerItemsContainer.getMeasuredHeight() - getContentHeight()) / 2f), 0));
    }

    private void setScreenItemsTopPadding(int topPadding) {
        screenItemsContainer.setPadding(screenItemsContainer.getPaddingLeft(), topPadding,
                screenItemsContainer.getPaddingRight(), screenItemsContainer.getPaddingBottom());
    }

    private int getContentHeight() {
        // An UNSPECIFIED spec of 0 lets the container and its children measure at their natural
        // size, so the sum below is not limited by the current viewport.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        screenItemsContainer.measure(measureSpec, measureSpec);

        int contentHeight = 0;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            // Uses the vertical space each child takes rather than the container's own measured
            // height, so padding already set on the container does not feed back into the next
            // centering pass.
            contentHeight += Misc.getVerticalSpaceForView(screenItemsContainer.getChildAt(i));
        }

        return contentHeight;
    }

    private void containerConfigChange(View container) {
        ViewGroup viewGroup = (ViewGroup) container;
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View childView = viewGroup.getChildAt(j);
            if (childView instanceof FieldValueHandler)
                ((FieldValueHandler) childView).onConfigurationChanged();
        }
    }

    public void onConfigurationChanged() {
        // MyGardafenViewController keeps its own top margin. The others are moved below the
        // navigation bar again after the configuration change.
        if (swipeRefresh != null && !(this instanceof MyGardafenViewController)) {
            ViewGroup.MarginLayoutParams layoutParams = swipeRefresh.getMarginLayoutParams();
            layoutParams.topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height);
            swipeRefresh.setMarginLayoutParams(layoutParams);
        }

        setScreenItemsContainerBottomPadding();

        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View childView = screenItemsContainer.getChildAt(i);
            if (childView instanceof FieldValueHandler) {
                ((FieldValueHandler) childView).onConfigurationChanged();
            } else if (childView.getTag(R.id.container_key) != null) {
                containerConfigChange(childView);
            }
        }

        if (footerItemsContainer != null) {
            for (int i = 0; i < footerItemsContainer.getChildCount(); i++) {
                View childView = footerItemsContainer.getChildAt(i);
                if (childView instanceof FieldValueHandler) {
                    ((FieldValueHandler) childView).onConfigurationChanged();
                } else if (childView.getTag(R.id.container_key) != null) {
                    containerConfigChange(childView);
                }
            }
        }

        if (header != null)
            ((FieldValueHandler) header).onConfigurationChanged();

        // Child controllers are updated recursively.
        for (BaseViewController vc : childVC) {
            vc.onConfigurationChanged();
        }
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            Logger.TDLogI(this, "Cancelling refresh timer from " + Misc.getCallingMethodName());
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    protected void activateRefreshTimer() {
        // Screens without the auto-refresh option never get a timer. stopRefreshTimer is then
        // skipped as well, which only matters if the screen's params change between calls.
        if (!screenData.params.contains("TDScreenOptionAutoRefresh")) {
            return;
        }

        // Any timer already running is cancelled first, so repeated start and resume calls keep a
        // single schedule.
        stopRefreshTimer();

        // Refresh interval in seconds, unless the screen data provides one.
        int interval = 30;
        Object intervalValue = Misc.screenDataObject(screenData, "refresh_interval");
        // Only an Integer value replaces the default. A missing value or one of another type keeps
        // 30 seconds.
        if (intervalValue instanceof Integer) {
            interval = (Integer) intervalValue;
        }

        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, not the main thread.
                refreshWasPulled(false);
            }
        };

        Logger.TDLogI(this, "Scheduling refresh timer with " + interval + " seconds interval");

        refreshTimer = new Timer();
        // With the default of 30 seconds this is 30000 ms; the first refresh runs one full period
        // after scheduling, not immediately, and then repeats at that rate.
        long periodMs = interval * 1000;
        refreshTimer.scheduleAtFixedRate(refreshTask, periodMs, periodMs);
    }

    public void onPause() {
        Logger.TDLogI(this, "ON PAUSE " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);

        stopRefreshTimer();
    }

    public void onActivityPaused() {
        // Open dropdowns are closed on pause so they are not left floating over the screen when it
        // resumes.
        stopRefreshTimer();
        forceCloseOpenDropdowns();
    }

    public void onActivityResumed() {
        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackScreen(screenData.name);
            ApiInstance.screenTrigger(screenData, ScreenTrigger.DISPLAY, this);
        }

        activateRefreshTimer();

    }

    public void onStop() {
        connectedViewCleanUp();

        Logger.TDLogI(this, "ON STOP " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);

    }

    public void onStart(@NonNull ScreenActivityType type, @Nullable HashMap<ScreenTransitionDataKey, Object> activityMap) {
        final BaseViewController self = this;

        showFAB();

        Logger.TDLogI(this, "ON START " + type + " | " + self.screenData.name + " | " + self.screenData.identifier + " | " + self.screenData.osController);

        // Show the keyboard for the on-demand input when the screen starts.
        if (inputOnDemand != null && !ApiInstance.isTalkbackEnabled()) {
            EditText editText = inputOnDemand.getEditText();
            if (editText != null) {
                Misc.showSoftKeyboard(mainAct, editText);
            }

            inputOnDemand.setInEditMode();
        }

        if (!Misc.isSdk()) {
            if (screenData.params.contains("TDScreenOptionIsHome")) {
                // Background downloads keep the current flow data; every other start of a home
                // screen purges it.
                if (type != ScreenActivityType.BACKGROUND_DOWNLOAD) {
                    ApiInstance.data.purgeFlow();
                }

                // Check whether there's a newer stored version of this home screen.
                Thread t = NamedThread.Factory.create(new Runnable() {
                    @Override
                    public void run() {
                        List<Screen> homeScreens = new Select()
                                .from(Screen.class)
                                .where("name = ?", screenData.name)
                                .orderBy("timestamp ASC")
                                .execute();

                        // An empty or missing query result leaves the screen as it is.
                        if (homeScreens == null || homeScreens.size() == 0)
                            return;

                        // Results are ordered by timestamp ascending, so the last entry is the
                        // newest stored copy.
                        Screen screenFromDB = homeScreens.get(homeScreens.size() - 1);
                        // A matching hash means the stored copy matches what is shown, so there is
                        // nothing to update.
                        if (screenFromDB.hashCode == screenData.hashCode)
                            return;

                        screenFromDB.fields = screenFromDB.dbFields();
                        ApiInstance.data.prepareDbFields(screenFromDB.fields);

                        for (int i = 0; i < screenFromDB.fields.size(); i++) {
                            Field f = screenFromDB.fields.get(i);
                            if (f.conditional != null) {
                                screenFromDB.fields.remove(f);

                                // Decrement the counter so as to not lose the reference to the
                                // next element in our loop
                                i--;
                            }
                        }

                        // View and field updates must run on the main thread, so they are posted
                        // to the activity's handler.
                        mainAct.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                self.setHomeScreenAction(self.screenData);
                            }
                        });
                    }
                }, screenData.osController + "_onStart");

                // Minimum priority keeps the database read from competing with UI work during the
                // screen transition.
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();

                // Runs right away with the current data as well, so the buttons have actions
                // before the background check finishes.
                setHomeScreenAction(screenData);
            }
        }

        // The flag limits the clearing to the first start of this controller, so later restarts
        // keep values the user has entered since.
        if (screenData.params.contains("TDScreenOptionClearSavedFieldValues") && !didClearSavedFieldValues) {
            navigationController.savedFieldValues.clear();
            didClearSavedFieldValues = true;
        }

        // Markers on screens that should cause analytics data to upload.
        if (ApiInstance.activityHelper != null && !screenData.params.contains("TDScreenOptionIsCard") && type != ScreenActivityType.REFRESH_STACK) {
            ApiInstance.activityHelper.trackScreen(screenData.name);
            ApiInstance.screenTrigger(screenData, ScreenTrigger.DISPLAY, this);

            if (screenData.params.contains("TDScreenOptionDispatchAnalyticsData")) {
                ApiInstance.dispatchPiwikEvents();
            }
        }

        activateRefreshTimer();

        isStarted = true;

        focusBestAccessibilityView();

        if (screenData.params.contains("TDScreenOptionRequestReview")) {
            requestReview();
        }

        // Registers this controller's callback, which may be null, on the activity. onStop clears
        // it again.
        activity.setConnectedViewCallback(connectedViewCallback);

        DeepLinkUtils.handleDeepLink(activity.deepLinkController, screenData.name);

        // The default dialog is held back while a modal screen is showing.
        if (screenData != null && screenData.params.contains("TDScreenOptionShowDefaultDialog") && !(navigationController != null && navigationController.showingModalScreen()))
            mainAct.showDefaultDialog(this, type);
    }

    @Override
    public void focusBestAccessibilityView() {
        if (!ApiInstance.isTalkbackEnabled())
            return;

        View bestFocus = getHeadingView();

        // A saved focus takes priority over the heading and is used only once.
        if (savedAccessibilityFocusedView != null) {
            bestFocus = savedAccessibilityFocusedView;
            // Once we use a saved focus, we should reset the stored one.
            savedAccessibilityFocusedView = null;
        } else if (bestFocus == null || mainAct.isAlertViewShowing()) {
            if (!screenData.fields.isEmpty()) {
                // Fall back to the first field
                bestFocus = screenData.fields.get(0).view;
            } else {
                bestFocus = null;
            }
        }

        if (bestFocus != null) {
            AccessibilityUtils.focusAccessibility(bestFocus);
        }
    }

    @Nullable
    protected View getHeadingView() {
        if (header != null) {
            return header;
        }

        // FieldUtils.all is iterated rather than the top-level list, and the first heading found
        // wins.
        for (Field f : FieldUtils.all(screenData.fields)) {
            if (FieldUtils.isHeading(f)) {
                return f.view;
            }
        }

        return null;
    }

    private void setHomeScreenAction(Screen screenFromDB) {
        if (screenData.params.contains("TDScreenOptionIsHome")) {
            for (Field f : screenData.fields) {
                View v = f.view;
                // Only call-to-action buttons get their action replaced or filled in.
                if (v != null && v instanceof CallToActionButton) {
                    if (screenFromDB != null) {
                        screenData.action = screenFromDB.action;
                        Field dbField = Field.getFieldByName(screenFromDB.fields, f.name);
                        // The stored action is taken only when the field text is unchanged, so a
                        // relabelled button keeps its own action.
                        if (dbField != null && dbField.text.equals(f.text)) {
                            f.action = dbField.action;
                        }

                    }

                    // A button without a usable action type inherits the screen-level action.
                    if (f.action == null || f.action.type == null || f.action.type.isEmpty()) {
                        f.action = screenData.action;
                    }
                }
            }
        }
    }

    public void onStartPopTransition() {
        hideFAB();

        if (screenData != null && screenData.params.contains("TDScreenOptionDismissDialogOnTransition")) {
            mainAct.dismissDialog();
        }
    }

    private void connectedViewCleanUp() {
        activity.setConnectedViewCallback(null);
        connectedViewCallback = null;
    }
}
