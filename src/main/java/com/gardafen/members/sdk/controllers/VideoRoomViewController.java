/*
 * Runs a video consultation screen, from the first permission check to teardown. On start it reads
 * the consult id and video auth details, checks the video permissions, and then builds a
 * VideoRoomManager. That manager is wired to logging, analytics, localized strings, error and
 * reveal callbacks. A polling service and a local broadcast receiver keep a waiting-room status
 * line current, and the room disconnects when the consult ends. The waiting room itself is built
 * from the first child screen and laid over the video. Exit paths (hang-up dialog, back press,
 * permission loss, terminal status) go through disconnectSession or stopOnError. Both reset shared
 * ApiInstance flags and the SDK header layout.
 */
package com.gardafen.members.sdk.controllers;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.BaseBundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.concurrency.NamedThread;
import com.gardafen.localization.StringResource;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.internal.VideoAuthDetails;
import com.gardafen.members.sdk.internal.VideoEventListener;
import com.gardafen.members.sdk.internal.VideoLogger;
import com.gardafen.members.sdk.internal.VideoRoomManager;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Constants;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.utils.extensions.UrlRequestUtils;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CustomCarouselBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * consultId, screenData, mainAct, activity and urlRequest are inherited from
 * UpcomingConsultViewController, and every method here reads them directly.
 */
@SuppressWarnings("WeakerAccess")
public final class VideoRoomViewController extends UpcomingConsultViewController {
    public static final String NAME = "VideoRoomViewController";

    /**
     * The indicator that launched the room. Its spinner is stopped on failure and when the waiting
     * room appears. When it is a CallToActionButton, its spinner centre is passed to
     * VideoRoomManager and user interaction is disabled until the room is revealed.
     */
    public IndicatorViewActions sender;
    /**
     * Set true at the start of onStart and cleared once the waiting room is revealed, on
     * stopOnError, or after a non-standalone disconnect completes.
     */
    public boolean isLoading;

    /**
     * Stays null until permissions are granted in onStart, which is why the lifecycle, back and
     * disconnect paths check it for null.
     */
    private VideoRoomManager videoRoomManager;

    /**
     * Built by setUpWaitingRoom and handed to the manager. onConfigurationChanged later walks its
     * direct children.
     */
    private LinearLayout waitingRoomContainer;

    /**
     * The first child screen, if any. When it stays null, setUpWaitingRoom returns without
     * building anything.
     */
    private Screen waitingRoomScreen;
    @SuppressWarnings("FieldCanBeLocal")
    private CustomCarouselBase waitingRoomCarousel;
    /**
     * The TextView of the consultStateText field. The receiver writes status text here only once
     * this has been assigned.
     */
    private TextView waitingRoomStatus;

    private Screen screenImageUpload;
    private Screen screenHelp;
    /**
     * Name of the modal opened by the upload or help button. It lets onModalDismissed ignore the
     * dismissal of some other modal, and it is cleared when the header is hidden again.
     */
    private String modalScreenNameShowing;
    /**
     * The exitButton field of the exit dialog, kept so handleAction can recognise a click on it by
     * identity.
     */
    private Field exitField;
    /**
     * Colour string for the fallback confirmation button. It is replaced by the waiting room's
     * barColor when that is non-empty.
     */
    private String waitingRoomColor = "purple";

    /**
     * Receives consult-status broadcasts sent by the polling service after
     * setWaitingRoomPollingService registers it. Every teardown path unregisters it.
     */
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null   && intent.getAction().equals("consult_status_intent")) {
                final BaseBundle bundle = intent.getExtras();
                String statusString = bundle.getString("status_text");
                int eventConsultId = bundle.getInt("consultation_id");
                String consultStatus = bundle.getString("consult_status");
                // Events for other consultations are dropped. For example, an event with id 12
                // while consultId is 7 returns here without touching the UI.
                if (eventConsultId != consultId) return;
                if (statusString != null && waitingRoomStatus != null) {
                    waitingRoomStatus.setText(statusString);
                    waitingRoomStatus.setContentDescription(statusString);
                    // The status is recorded only together with showing the text. A broadcast that
                    // arrives before the waiting room view exists therefore leaves the stored last
                    // status unchanged.
                    GardafenSdkPreferences.Companion.getInstance().setLastProcessedConsultStatus(consultStatus);
                }

                 // A Completed or Cancelled status, in any letter case, ends the session even when
                 // the status text could not be shown.
                 if (consultStatus != null && (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled"))) disconnectSession(null);
             }
        }
    };

    /**
     * Steps run in a fixed order: consult id, then raw auth JSON, then parsed details. Any missing
     * piece aborts through stopOnError with the error message, before permissions are ever
     * requested.
     */
    @Override
    public void onStart(@NonNull ScreenActivityType screenActivityType, @Nullable HashMap<ScreenTransitionDataKey, Object> transitionData) {
        super.onStart(screenActivityType, transitionData);
        // Set before anything can fail, so callers see loading during the permission prompt as
        // well.
        isLoading = true;

        final FrameLayout videoRoomContainer = mainAct.findViewById(R.id.gardafen_video_room_container);

        // -1 is the value the parent returns when no consult id is present in the hidden fields.
        consultId = getConsultIdFromHiddenFields();
        Logger.TDLogI(this, "consultId: " + consultId);
        if (consultId == -1) {
            Logger.TDLogE(this, "Error: consultId not found ");
            stopOnError();
            return;
        }

        // Only in SDK mode is the id narrowed to int and exposed for the polling code.
        if (Misc.isSdk()) ApiInstance.pollingConsultId = (int)consultId;
        JSONObject videoAuthDetailsJSONObject = getVideoAuthDetails(consultId);
        if (videoAuthDetailsJSONObject == null) {
            Logger.TDLogE(this, "Error: videoAuthDetails not found ");
            stopOnError();
            return;
        }

        // parse returns null when required values are missing, which is a different failure from
        // the JSON object itself being absent.
        final VideoAuthDetails videoAuthDetails = VideoAuthDetails.parse(videoAuthDetailsJSONObject);
        if (videoAuthDetails == null) {
            Logger.TDLogE(this, "Error: videoAuthDetails missing info");
            stopOnError();
            return;
        }

        // On denial the indicator is stopped and teardown runs without the generic error. Any
        // denial message comes from checkPermissions instead.
        checkPermissions(new Runnable() {
            @Override
            public void run() {
                // The first child screen's non-empty barColor wins; otherwise the brand primary
                // colour is used. For example, with no child screens the brand colour is used and
                // waitingRoomColor stays "purple".
                final int color;
                if (screenData.childScreens.size() > 0) {
                    waitingRoomScreen = screenData.childScreens.get(0);
                    if (!waitingRoomScreen.barColor.isEmpty()) {
                        waitingRoomColor = waitingRoomScreen.barColor;
                        color = ColorUtils.colorForColorString(activity, waitingRoomScreen.barColor);
                    } else {
                        color = ColorUtils.brandPrimaryColor(activity);
                    }
                } else {
                    color = ColorUtils.brandPrimaryColor(activity);
                }

                // Entries carrying a conference_statistic key go to the stats endpoint and
                // everything else to the video log endpoint. Nothing is sent while the shared API
                // client is null.
                VideoLogger.VideoLoggerCaller videoLoggerCaller = params -> {
                    if (ApiInstance.gardafenAPI != null) {
                        if (params.containsKey("conference_statistic")) {
                            ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/api/v2/conference_stats", params, false);
                        } else {
                            ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/video/log", params, false);
                        }
                    }
                };

                // INFO and ERR events are written to the log, but every event, of any type, is
                // also sent as a UI analytics event.
                VideoEventListener videoEventListener = new VideoEventListener() {
                    @Override
                    public void onEvent(EventType type, String event) {
                        if (type == EventType.INFO) {
                            Logger.TDLogI(this, event);
                        } else if (type == EventType.ERR) {
                            Logger.TDLogE(this, event);
                        }
                        ApiInstance.activityHelper.logEvent(AnalyticsEventType.UI, event);
                    }
                };

                StringResource stringResourceCallback = (key, vars) -> ApiInstance.activityHelper.getLocalizedString(key, vars);

                // Failures reported by the manager tear the room down and show the connection
                // error.
                Runnable stopEvent = () -> stopOnError(true);

                // The button spinner is only stopped here for a CallToActionButton sender; other
                // senders are stopped later in setUpWaitingRoom.
                Runnable hideOverlay = () -> {
                    if (sender instanceof CallToActionButton) sender.stopActivityIndicatorView();
                };

                // The waiting room is built 500 ms later on the main handler. This callback also
                // undoes the interaction lock set in setupVideoChat.
                Runnable showWaitingRoom = () -> {
                    mainAct.getHandler().postDelayed(() -> setUpWaitingRoom(), 500);
                    mainAct.overlayContainer.setVisibility(View.GONE);
                    isLoading = false;
                    ApiInstance.userInteractionEnabled = true;
                };

                videoRoomManager = new VideoRoomManager.Builder(activity)
                        .inContainer(videoRoomContainer)
                        .withVideoAuthDetails(videoAuthDetails)
                        .withColor(color)
                        .withVideoLoggerCaller(videoLoggerCaller)
                        .withVideoEventListener(videoEventListener)
                        .withStringResource(stringResourceCallback)
                        .withStopEvent(stopEvent)
                        .withRevealEvents(hideOverlay, showWaitingRoom)
                        .withConsultId(consultId)
                        .build();

                // The polling service starts first, then setupVideoChat, which needs the manager
                // built above. The app timers are stopped and the lock-out timestamp is reset to
                // -1 while the consult runs.
                setWaitingRoomPollingService();
                setupVideoChat();
                mainAct.stopAllTimers();
                GardafenSdkPreferences.Companion.getInstance().setAppLockOutTimestamp(-1);

                checkAndSendUserLocation();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (sender != null) sender.stopActivityIndicatorView();
                stopOnError(false);
            }
        });
    }

    /**
     * When the permissions are already granted, onSuccess runs synchronously. Otherwise a result
     * callback is registered and the request is made. If another request is already in progress,
     * neither runnable runs on this call.
     */
    private void checkPermissions(Runnable onSuccess, Runnable onFailure) {
        boolean arePermissionsGranted = Misc.arePermissionsGranted(mainAct, Constants.VIDEO_PERMISSIONS);

        if (arePermissionsGranted) {
            onSuccess.run();
        } else if (!mainAct.permissionRequestInProgress()) {
            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantedResults) {
                    // skipAuthPrompt is raised just before the request and lowered on any result,
                    // so the permission dialog does not trigger the activity's auth prompt.
                    mainAct.skipAuthPrompt = false;
                    // Results carrying another request code are ignored, leaving both runnables
                    // uncalled.
                    if (requestCode == 56789) {
                        // True only when no entry differs from PERMISSION_GRANTED, so an empty
                        // result array counts as granted.
                        final boolean permissionsGranted = Arrays.stream(grantedResults).noneMatch(value -> (value != PackageManager.PERMISSION_GRANTED));
                        if (permissionsGranted) {
                            onSuccess.run();
                        } else {
                            onFailure.run();
                            // The denial message is shown only outside SDK mode.
                            if (!Misc.isSdk())
                                mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Required permission denied"));
                        }
                    }
                }
            });

            mainAct.skipAuthPrompt = true;

            mainAct.requestPermissions(Constants.VIDEO_PERMISSIONS.toArray(new String[0]), 56789);
        }
    }

    /**
     * When polling is disabled by config, neither the service nor the receiver is set up. The
     * consult id and start timestamp are stored before the service starts so it can read them.
     */
    private void setWaitingRoomPollingService() {

        if (!configurePollingParams()) return;

        final GardafenSdkPreferences preferences = GardafenSdkPreferences.Companion.getInstance();
        preferences.setLastOpenedConsultId(consultId);

        final Intent foregroundServiceIntent = new Intent(mainAct, WaitingRoomPollingService.class);

        preferences.setWaitingRoomPoolingStartTimestamp(System.currentTimeMillis());
        mainAct.startService(foregroundServiceIntent);

        // Unregistering first means a repeated call leaves a single registration, since
        // LocalBroadcastManager would otherwise hold the receiver twice.
        LocalBroadcastManager.getInstance(mainAct).unregisterReceiver(consultStatusReceiver);
        LocalBroadcastManager.getInstance(mainAct).registerReceiver(consultStatusReceiver,
                        new IntentFilter("consult_status_intent"));
    }

    /**
     * Returns false only when the config explicitly disables polling, and in that case no
     * preferences are written. A missing or non-object config stores the defaults: 20 s
     * foreground, 40 s background, 120 min maximum, coefficient 3.0.
     */
    private boolean configurePollingParams() {
        Object statusPollingConfig = Misc.screenDataObject(screenData, "status_polling_config");

        GardafenSdkPreferences preferences = GardafenSdkPreferences.Companion.getInstance();

        if (!(statusPollingConfig instanceof JSONObject)) {
            preferences.setPollingConfigForegroundDelaySeconds(20);
            preferences.setPollingConfigBackgroundDelaySeconds(40);
            preferences.setPollingMaxTimeMinutes(120);
            preferences.setPollingConfigFailureCoef(3.0f);
            return true;
        }

        Logger.TDLogI(this, "WaitingRoomPolling config: " + statusPollingConfig);

        JSONObject statusPollingConfigJson = ((JSONObject)statusPollingConfig);

        // A config without an enable key counts as enabled.
        if (!statusPollingConfigJson.optBoolean("enable", true)) {
            return false;
        }

        // Each key falls back to the same default as the no-config branch. For example, a config
        // holding only interval_foreground 10 stores 10/40/120/3.0.
        int intervalForeground = statusPollingConfigJson.optInt("interval_foreground", 20);
        int intervalBackground = statusPollingConfigJson.optInt("interval_background", 40);
        int maxPollingTime = statusPollingConfigJson.optInt("max_polling_time", 120);
        float failureCoefficient = (float) statusPollingConfigJson.optDouble("failure_coefficient", 3);

        preferences.setPollingConfigForegroundDelaySeconds(intervalForeground);
        preferences.setPollingConfigBackgroundDelaySeconds(intervalBackground);
        preferences.setPollingMaxTimeMinutes(maxPollingTime);
        preferences.setPollingConfigFailureCoef(failureCoefficient);

        return true;
    }

    /**
     * Must run after the manager is built. It wires the hang-up, upload and help buttons, and each
     * modal button pauses the outgoing video until onModalDismissed resumes it.
     */
    private void setupVideoChat() {
        if (sender instanceof CallToActionButton) {
            VideoRoomManager.setLaunchButtonLocation(((CallToActionButton) sender).getSpinnerCenterLocation());
            ApiInstance.userInteractionEnabled = false;
        }

        // Passing false hides the host header and zeroes the container margin while the video is
        // shown.
        manageSDKCustomHeader(false);
        ApiInstance.videoConsultRunning = true;
        videoRoomManager.setHangupButtonClickListener(v -> showEndCallConfirmationDialog());

        // The upload button gets a listener only when an ImageUploadInfo screen exists in the
        // loaded data.
        screenImageUpload = ApiInstance.data.getScreenByName("ImageUploadInfo");
        if (screenImageUpload != null) {
            videoRoomManager.setUploadButtonClickListener(v -> {
                BaseViewController vc = Screen.loadScreenByName(activity, screenImageUpload.name);
                // member_id is copied from this controller's request so the upload screen works
                // for the same member.
                if (urlRequest.params.containsKey("member_id")) {
                    vc.urlRequest.params.put("member_id", urlRequest.params.get("member_id"));
                }
                modalScreenNameShowing = screenImageUpload.name;
                manageSDKCustomHeader(true);
                mainAct.navigationController.getTopController().navigationController.showModalScreen(vc, null);
                videoRoomManager.setPublishVideo(false);
            });
        }

        screenHelp = ApiInstance.data.getScreenByName("ConsultationHelpModal");
        if (screenHelp != null) {
            videoRoomManager.setHelpButtonClickListener(v -> {
                // The help controller is looked up from the activity's shared map and has its
                // screenData overwritten, so the same instance is reused rather than created.
                BaseViewController vc = mainAct.viewControllers.get(screenHelp.osController);
                vc.screenData = screenHelp;
                modalScreenNameShowing = vc.screenData.name;
                manageSDKCustomHeader(true);
                mainAct.navigationController.getTopController().navigationController.showModalScreen(vc, null);
                videoRoomManager.setPublishVideo(false);
            });
        }
    }

    /**
     * True makes the host header visible and pushes the main container down by its height; false
     * hides it and removes the margin. Nothing happens when there is no header view.
     */
    private void manageSDKCustomHeader(boolean hide) {
        manageSDKCustomHeader(hide, null);
    }

    private void manageSDKCustomHeader(boolean hide, String screenName) {
        if (ApiInstance.headerView == null)
            return;

        if (hide) {
            ApiInstance.headerView.setVisibility(View.VISIBLE);
            // The margin is taken from the header's layout-params height, not its measured height.
            int headerHeight = ApiInstance.headerView.getLayoutParams().height;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainAct.mainLayoutContainer.getLayoutParams();
            params.topMargin = headerHeight;
        } else {
            // A different modal screen is still showing, so the host app layout stays as it is
            if (screenName != null &&
                    modalScreenNameShowing != null &&
                    !screenName.equals(modalScreenNameShowing))
                return;
            ApiInstance.headerView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainAct.mainLayoutContainer.getLayoutParams();
            params.topMargin = 0;
            // Clearing the name here lets the next dismissal of any modal restore the layout.
            modalScreenNameShowing = null;
        }
    }

    private void stopOnError() {
        stopOnError(true);
    }

    /**
     * Shared teardown for failures. It unregisters the receiver, restores the header, clears the
     * running flag and the activity's reference to this controller, unlocks interaction and
     * restores focusability. A standalone SDK activity is finished at the end.
     */
    private void stopOnError(boolean requestedToShowError) {
        if (requestedToShowError)
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Error connecting to video call. Please try again later."));
        if (sender != null) sender.stopActivityIndicatorView();
        LocalBroadcastManager.getInstance(mainAct).unregisterReceiver(consultStatusReceiver);

        manageSDKCustomHeader(true);
        ApiInstance.videoConsultRunning = false;
        // Notifies the activity of activity once the consult stops running.
        mainAct.activityDetected();
        activity.videoRoomViewController = null;
        isLoading = false;
        ApiInstance.userInteractionEnabled = true;
        restoreDescendantFocusability();

        if (Misc.isSdk() && Misc.isSdkStandaloneActivity(mainAct)) {
            mainAct.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping only unregisters the receiver and clears the running flag; the manager session
        // is left as it is.
        LocalBroadcastManager.getInstance(mainAct).unregisterReceiver(consultStatusReceiver);

        ApiInstance.videoConsultRunning = false;
        mainAct.activityDetected();
    }

    /**
     * An exitDialog defined by the screen takes priority. Otherwise a yes/no alert is built, where
     * yes runs the configured exit actions and then disconnects, and no only dismisses.
     */
    private void showEndCallConfirmationDialog() {
        TDDialog hangupDialog = null;
        for (TDDialog dialog : screenData.dialogs) {
            if (dialog.getName().equals("exitDialog")) {
                hangupDialog = dialog;
                break;
            }
        }
        if (hangupDialog != null) {
            showExitDialog(hangupDialog);
        } else {
            ArrayList<Field> buttonFields = new ArrayList<>();
            Field actionField = new Field();

            actionField.title = mainAct.getString(android.R.string.yes);
            actionField.color = waitingRoomColor;
            actionField.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    // The alert is dismissed before the exit actions run, so actions that show UI
                    // are not covered by it.
                    mainAct.dismissAlertView(true);
                    runVideoRoomExitActions();
                    disconnectSession(null);
                }
            };
            buttonFields.add(actionField);

            mainAct.showAlertView(null, null, ApiInstance.activityHelper.getLocalizedString("Are you sure you want to leave this Video visit?"), mainAct.getString(android.R.string.no), buttonFields, false, null);
        }
    }

    /**
     * The exitButton is remembered so handleAction can react to it.
     */
    private void showExitDialog(@NonNull TDDialog dialog) {
        // find the dialog's exit button field
        for (Field field : dialog.getFields()) {
            if (field.name.equals("exitButton")) {
                exitField = field;
                break;
            }
        }

        if (exitField != null) {
            // Without a survey the exit button just dismisses the dialog
            if (!videoRoomManager.shouldShowSurvey())
                exitField.action.value = "dismiss";
        }

        mainAct.showDialog(this, dialog);
    }

    /**
     * For the remembered exit button, exit actions and disconnect run before the parent handles
     * the button's own action, such as dismiss.
     */
    @Override
    public void handleAction(Action action, Field field) {
        if (exitField != null && exitField == field) {
            runVideoRoomExitActions();
            disconnectSession(null);
        }

        super.handleAction(action, field);
    }

    /**
     * Reads the exit_actions array from screen data. Entries that are not objects or that fail to
     * parse come back null and are skipped, and the rest run in array order.
     */
    private void runVideoRoomExitActions() {
        Object exitActions = Misc.screenDataObject(screenData, "exit_actions");
        if (exitActions instanceof JSONArray) {
            JSONArray exitActionsJsonArray = (JSONArray) exitActions;
            for (int i = 0; i < exitActionsJsonArray.length(); i++) {
                JSONObject singleActionObj = exitActionsJsonArray.optJSONObject(i);
                Action action = ScreenParser.parseAction(singleActionObj);
                if (action != null) {
                    Logger.TDLogI(this, "Video room exit action: " + action);
                    handleAction(action, null, true);
                }
            }
        }
    }

    /**
     * The manager is only told to pause once it has been built.
     */
    @Override
    public void onActivityPaused() {
        super.onActivityPaused();

        if (videoRoomManager != null) {
            videoRoomManager.onPause();
        }
    }

    /**
     * Returns focus and accessibility handling of the root content container to their defaults.
     * Both disconnect and stopOnError call this.
     */
    private void restoreDescendantFocusability() {
        if (mainAct.navigationController != null) {
            mainAct.navigationController.getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mainAct.navigationController.getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    /**
     * Immediate steps run first: focus restore, receiver removal, interaction lock and header
     * shown. State is reset only in the manager's completion callback, so when no manager exists,
     * interaction stays disabled after this call.
     */
    public void disconnectSession(Runnable handler) {
        restoreDescendantFocusability();
        LocalBroadcastManager.getInstance(mainAct).unregisterReceiver(consultStatusReceiver);

        ApiInstance.userInteractionEnabled = false;
        manageSDKCustomHeader(true);

        if (videoRoomManager != null) {
            videoRoomManager.disconnectSession(() -> {
                // A standalone SDK activity is finished with the still animation for both
                // directions instead of resetting state. The handler is not run in that branch.
                if (Misc.isSdk() && Misc.isSdkStandaloneActivity(mainAct)) {
                    mainAct.finish();
                    mainAct.overridePendingTransition(R.anim.gardafen_still0, R.anim.gardafen_still0);
                } else {
                    // The caller's handler runs before the flags are reset.
                    if (handler != null)
                        handler.run();

                    activity.videoRoomViewController = null;
                    ApiInstance.videoConsultRunning = false;
                    mainAct.activityDetected();
                    isLoading = false;
                    ApiInstance.userInteractionEnabled = true;
                }
            });
        }
    }

    /**
     * Permissions are re-checked on every resume. Revoked permissions end the session, granted
     * ones resume the manager, and while a request is in flight nothing happens.
     */
    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        checkPermissions(new Runnable() {
            @Override
            public void run() {
                if (videoRoomManager != null)
                    videoRoomManager.onResume();
            }
        }, new Runnable() {
            @Override
            public void run() {
                disconnectSession(null);
            }
        });

    }

    /**
     * The sender's spinner is stopped even when there is no waiting room screen. When there is
     * one, a white, fully transparent vertical container is built, handed to the manager, filled
     * from the screen's fields, and faded in.
     */
    private void setUpWaitingRoom() {
        if (sender != null) {
            sender.stopActivityIndicatorView();
        }

        Resources res = mainAct.getResources();
        // Margins below are 20 dp converted to pixels, for example 40 px at density 2.0.
        float density = res.getDisplayMetrics().density;

        if (waitingRoomScreen == null) {
            return;
        }

        waitingRoomContainer = new LinearLayout(activity);
        waitingRoomContainer.setOrientation(LinearLayout.VERTICAL);
        waitingRoomContainer.setBackgroundColor(Color.WHITE);
        waitingRoomContainer.setAlpha(0);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        waitingRoomContainer.setLayoutParams(params);
        videoRoomManager.setWaitingRoomContainer(waitingRoomContainer);

        for (Field field : waitingRoomScreen.fields) {
            // Fields marked TDFieldOptionIgnore get no view at all.
            if (field.params.contains("TDFieldOptionIgnore"))
                continue;

            createViewForField(waitingRoomContainer, null, field);
            // Only views that have margin layout params are adjusted; other fields are left as
            // created.
            if (field.view != null && field.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) field.view.getLayoutParams();
                if (field.name.equals("gardafenLogo")) {
                    layoutParams.topMargin = Math.round(20 * density);
                } else if (field.name.equals("consultStateText") && (field.view instanceof TextView)) {
                    waitingRoomStatus = (TextView) field.view;
                    waitingRoomStatus.setGravity(Gravity.CENTER);
                    waitingRoomStatus.setText(ApiInstance.activityHelper.getLocalizedString("Loading your visit status..."));
                    waitingRoomStatus.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Loading your visit status..."));

                    if (videoRoomManager != null) {
                        int localVideoId = videoRoomManager.getPublisherViewId();
                        // Forward and down focus moves from the status text to the local video
                        // view, while left and up keep focus on the status text itself.
                        waitingRoomStatus.setNextFocusForwardId(localVideoId);
                        waitingRoomStatus.setNextFocusDownId(localVideoId);
                    }
                    waitingRoomStatus.setNextFocusLeftId(waitingRoomStatus.getId());
                    waitingRoomStatus.setNextFocusUpId(waitingRoomStatus.getId());

                    // After 800 ms a focus event is sent so an accessibility service announces the
                    // status line once the fade has started.
                    mainAct.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitingRoomStatus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 800);

                    layoutParams.topMargin = Math.round(20 * density);
                    layoutParams.bottomMargin = 0;
                } else if (field.view instanceof CustomCarouselBase) {
                    waitingRoomCarousel = (CustomCarouselBase) field.view;
                    waitingRoomCarousel.setOnScrollListener(new CustomCarouselBase.OnScrollListener() {
                        @Override
                        public void onScroll() {
                            // Scrolling the carousel hides the call controls, unless the user has
                            // already interacted with them.
                            if(!videoRoomManager.didUserStartInteraction()) videoRoomManager.hideUserControls();
                        }
                    });
                }
            }
        }

        // Runs on the first layout only, removing itself afterwards. It animates alpha from 0 to 1
        // over 750 ms.
        waitingRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
                animator.setDuration(750);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        waitingRoomContainer.setAlpha((float) animation.getAnimatedValue());
                    }
                });
                animator.start();
                waitingRoomContainer.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * A first back press hides visible controls, and a press with controls hidden asks to leave.
     * Without a manager, back goes straight to the confirmation.
     */
    public void onBackPressed() {
        if (videoRoomManager != null && !videoRoomManager.areControlButtonsHidden()) {
            videoRoomManager.hideUserControls();
        } else {
            showEndCallConfirmationDialog();
        }
    }

    public void onModalDismissed(String screenName) {
        // Outgoing video resumes only when no modal is left on the top controller.
        if (!mainAct.navigationController.getTopController().navigationController.showingModalScreen()) {
            if (videoRoomManager != null) videoRoomManager.setPublishVideo(true);
        }

        // The header is hidden again unless another recorded modal is still the one showing.
        manageSDKCustomHeader(false, screenName);
    }

    /**
     * Only direct children of the waiting room container that implement FieldValueHandler are
     * notified; nested views are not reached.
     */
    @Override
    public void onConfigurationChanged() {
        if (waitingRoomContainer != null) {
            for (int i = 0; i < waitingRoomContainer.getChildCount(); i++) {
                View v = waitingRoomContainer.getChildAt(i);
                if (v instanceof FieldValueHandler) {
                    ((FieldValueHandler)v).onConfigurationChanged();
                }
            }
        }
    }

    /**
     * Needs screen data, a real consult id, and a send_location_url given as a string.
     */
    private boolean shouldSendPreciseUserLocation() {
        return screenData != null && consultId != -1 && getSendLocationUrl() != null;
    }

    private void checkAndSendUserLocation() {
        if (shouldSendPreciseUserLocation()) {
            // When no precise location can be obtained, this is only logged at debug level.
            // Permission and location results come back through the callbacks below.
            mainAct.locationHandler.performLocationChecks(() -> Logger.TDLogD(this, "Unable to get user precise location"), this);
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        Logger.TDLogI(this, "Location permission granted");
        // Once permission is granted, a precise fix is requested with this controller as the
        // receiver.
        mainAct.locationHandler.getCurrentPreciseLocation(this, null, null, null);
    }

    @Override
    public void onLocationReceived(@NonNull Location location) {
        super.onLocationReceived(location);
        if (shouldSendPreciseUserLocation()) {
            // Location fields and consult_id are written into this controller's own request
            // params. They stay there, and the whole map is posted on a separate named thread so
            // the network call runs off the main thread.
            UrlRequestUtils.addLocationData(urlRequest, location);
            urlRequest.params.put("consult_id", consultId);
            String sendLocationUrl = getSendLocationUrl();
            if (sendLocationUrl != null) {
                NamedThread.Factory.create(() ->
                        ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, sendLocationUrl, urlRequest.params, false),
                        "Location send thread").start();
            }
        }
    }

    /**
     * Returns null for a missing value or any value that is not a string.
     */
    @Nullable
    private String getSendLocationUrl() {
        Object sendLocationUrlObj = Misc.screenDataObject(screenData, "send_location_url");
        return sendLocationUrlObj instanceof String ? (String) sendLocationUrlObj : null;
    }
}
