/*
 * Base activity for the SDK's screens, combining a modal alert overlay, a sliding error banner,
 * one-shot routing of activity and permission results, push-message dispatch and touch tracking.
 * setAlertView() binds the alert's views and must run before any showAlertView or dismissAlertView
 * call. A show waits for the next layout pass to learn the alert's height, then slides the card up
 * from below. A dismissal slides it down, or up after a URL request, and then runs the dismiss
 * callbacks. alertViewShowing, alertViewAnimator and onAlertViewDismissedAction are the shared
 * state that the show and dismiss paths check and hand over between them.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;

import com.gardafen.concurrency.NamedThread;
import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.ViewControllers;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.ui.Typography;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MenuHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.dialogs.DialogManager;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.extensions.TextViewUtils;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;
import com.gardafen.ui.NumberUtils;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads navigationController, menuHandler, dialogManager, overlayContainer, mainLayoutContainer,
 * errorView and activityRoot without ever assigning them, so a subclass has to set them before the
 * alert, error and dialog methods run.
 */
public abstract class ActivityBase extends FragmentActivity {

    /**
     * Holds this same instance so the inner AlertViewUrlRequest can pass the activity as a Context
     * when it builds a URLResponse.
     */
    private ActivityBase activityBase;
    /**
     * Created in onCreate on the main thread; AlertViewUrlRequest uses it to delay its completion
     * callbacks until the dismiss animation ends.
     */
    Handler handler;

    private final int ERROR_VIEW_ANIM_DURATION = 250;
    /**
     * The show animation uses this duration, and AlertViewUrlRequest waits the same 300 ms before
     * running its completion, which matches the fixed 300 ms dismiss animation.
     */
    public final int ALERT_VIEW_ANIM_DURATION = 300;

    /**
     * The single running show or dismiss animation; starting either one cancels the other, so at
     * most one of them moves the card at a time.
     */
    private ValueAnimator alertViewAnimator;

    View alertView;
    View alertViewShadowWrapper;
    ViewGroup alertViewInnerContainer;
    TextView alertViewSuperTitle;
    View alertViewSuperTitleDivider;
    TextView alertViewTitle;
    TextView alertViewMessage;
    ProgressSpinner alertViewSpinner;
    /**
     * Becomes true only when the show animation ends and false only in onAlertViewDismissComplete,
     * so it stays false while the card is still sliding in.
     */
    boolean alertViewShowing;
    /**
     * Set to the alert's title on show and cleared on any non-persistent dismiss, so callers can
     * tell which alert is up.
     */
    public String alertViewID;
    /**
     * While true, every dismissAlertView call returns at once, including the one from a tap on the
     * backdrop and the one from onPause.
     */
    public boolean alertViewPersistent;
    /**
     * Stored only once the show's layout pass runs, and run at most once, after the card is
     * hidden, when callDismissAction is true.
     */
    AlertViewAction onAlertViewDismissedAction;
    View alertViewShade;
    ImageView alertViewIcon;

    public boolean keyboardOpen;

    public ViewControllers viewControllers=new ViewControllers();

    /**
     * Banner position on a 0 to 100 scale, where 100 is fully shown; the overshoot interpolator
     * can push it briefly past 100.
     */
    float errorViewCurrentPhase;
    /**
     * Last translation written by refreshErrorView; showError compares it with the view's
     * translation to tell that the banner is at rest.
     */
    float errorViewCurrentTranslation;

    private ActivityResultCallback activityResultCallback;
    private RequestPermissionResultCallback requestPermissionResultCallback;

    private ConnectedViewCallback connectedViewCallback;

    /**
     * stopAllTimers cancels the two pending intents through this manager, so it must be set
     * whenever either intent is.
     */
    public AlarmManager alarmManager;
    public PendingIntent timeOutIntent;
    public PendingIntent warningIntent;

    public RelativeLayout overlayContainer;
    public FrameLayout mainLayoutContainer;
    public NavigationController navigationController;
    public LocationHandler locationHandler;
    public MenuHandler menuHandler;
    public DialogManager dialogManager;
    public DeepLinkUtils.DeepLinkController deepLinkController;
    public VideoRoomViewController videoRoomViewController;

    public Dialog optionsDialog;

    public String talkbackError;
    public TextView errorView;
    public ViewGroup activityRoot;
    public boolean errorViewShowing;
    private boolean errorViewAnimating;
    /**
     * Cleared when request code 67890 comes back in onActivityResult; it is not set anywhere in
     * the shown code.
     */
    public boolean permissionFlag = false;
    public boolean contextMenuOpen = false;

    /**
     * Captured when an alert opens and given focus again as the last step of its dismissal.
     */
    private View lastFocusedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityBase = this;

        // ApiInstance.activityHelper is a static field, so the helper is created only once and is
        // then shared by every activity and every recreation.
        Gardafen.getInstance(this);

        if (ApiInstance.activityHelper == null) {
            ApiInstance.activityHelper = new ActivityHelper();
        }

        // A no-argument Handler binds to the looper of the thread that creates it, and that is the
        // main thread here.
        handler = new Handler();
    }

    public void setActivityResultCallback(ActivityResultCallback activityResultCallback) {
        this.activityResultCallback = activityResultCallback;
    }

    public void setOnRequestPermissionResultCallback(RequestPermissionResultCallback requestPermissionResultCallback) {
        this.requestPermissionResultCallback = requestPermissionResultCallback;
    }

    public boolean permissionRequestInProgress() {
        // True from the moment a callback is registered until onRequestPermissionsResult takes it,
        // because the callback is cleared when it is used.
        return requestPermissionResultCallback != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestPermissionResultCallback != null) {
            // An empty grantResults array, which Android sends when a request is interrupted, is
            // reported as a single denial so that callbacks can read index 0. The callback is used
            // for one result only: it is cleared before the call, so one it sets for a next
            // request stays.
            RequestPermissionResultCallback callback = requestPermissionResultCallback;
            requestPermissionResultCallback = null;
            callback.onPermissionRequestResult(requestCode, permissions,
                    grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch hands the result to the registered callback once and then clears it. Code
        // 67890 also resets permissionFlag and hides the soft keyboard after the callback runs.
        // Code 908123 and every other code only forward the result. A result that arrives with no
        // callback registered is dropped.
        switch (requestCode) {
            case 67890:
                permissionFlag = false;
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                    Misc.hideSoftKeyboard(this);
                }
                break;
            case 908123:
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                }
                break;
            default:
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, data);
                    activityResultCallback = null;
                }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void setConnectedViewCallback(@Nullable ConnectedViewCallback connectedViewCallback) {
        this.connectedViewCallback = connectedViewCallback;
        // dialogManager must already be assigned, because the same callback is passed on so
        // dialogs report their show and hide events too.
        dialogManager.setConnectedViewCallback(connectedViewCallback);
    }

    public void cancelHudTask() {
        // The cancel runs on a new named thread so the UI thread never waits for it. The check and
        // the cancel call read the static hudTask separately, so the task that gets cancelled is
        // whichever one is set when the thread runs.
        if (ApiInstance.gardafenAPI.hudTask != null && !ApiInstance.gardafenAPI.hudTask.isCanceled()) {
            NamedThread.Factory.create((Runnable) () -> {
                ApiInstance.gardafenAPI.hudTask.cancel();
            }, "hudTask.cancel").start();
        }
    }

    /**
     * Reapplies the typography and tells each button in the card about the change. It relies on
     * setAlertView having bound the container and text views first.
     */
    protected void alertViewConfigurationChanged() {
        setAlertViewsTypography();
        for (int i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
            View view = alertViewInnerContainer.getChildAt(i);
            if (view instanceof CallToActionButton) {
                CallToActionButton callToActionButton = (CallToActionButton) view;
                callToActionButton.onConfigurationChanged();
            }
        }
    }

    private void setAlertViewsTypography() {
        TextViewUtils.setTypography(alertViewTitle, Typography.Heading.SM);
        TextViewUtils.setTypography(alertViewSuperTitle, Typography.Body.STRONG);
        TextViewUtils.setTypography(alertViewMessage, Typography.Body.DEFAULT);
    }

    /**
     * Binds the alert's views from the current content view, so the layout must contain all of
     * these ids. A tap on the backdrop dismisses the alert the same way its default button does.
     */
    protected void setAlertView() {
        alertView = findViewById(R.id.alert_view);
        alertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlertView(false);
            }
        });

        alertViewShadowWrapper = findViewById(R.id.alert_view_shadow_wrapper);
        alertViewInnerContainer = (ViewGroup) findViewById(R.id.alert_view_inner_container);
        alertViewSuperTitle = (TextView) findViewById(R.id.alert_view_super_title);
        alertViewSuperTitleDivider = findViewById(R.id.alert_view_super_title_divider);
        alertViewTitle = (TextView) findViewById(R.id.alert_view_title);
        alertViewMessage = (TextView) findViewById(R.id.alert_view_message);
        alertViewSpinner = (ProgressSpinner) findViewById(R.id.alert_view_spinner);
        alertViewShade = findViewById(R.id.alert_view_shade);
        alertViewIcon = (ImageView) findViewById(R.id.alert_view_icon);

        alertViewSpinner.setThickness(NumberUtils.dpToPx(8.0F));

        setAlertViewsTypography();

        // Marks the super title as a heading for TalkBack. The title gets its own delegate in
        // showAlertView.
        ViewCompat.setAccessibilityDelegate(alertViewSuperTitle, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });
    }

    /**
     * The overloads differ only in which optional arguments they pass; each one ends in the
     * ten-argument showAlertView with a null controller and null for whatever it leaves out.
     */
    public void showAlertView(String title, String superTitle, String message, String buttonTitle, List<Field> actions, boolean showActivityIndicator, AlertViewAction action) {
        showAlertView(null, title, superTitle, message, null, buttonTitle, actions, showActivityIndicator, action, false);
    }

    public void showAlertView(String title, String superTitle, String message, String buttonTitle, List<Field> actions, boolean showActivityIndicator, AlertViewAction action, boolean persistent) {
        showAlertView(null, title, superTitle, message, null, buttonTitle, actions, showActivityIndicator, action, persistent);
    }

    public void showAlertView(String title, String superTitle, String message, String buttonTitle, @Nullable String fontIconName, List<Field> actions, boolean showActivityIndicator, AlertViewAction action) {
        showAlertView(null, title, superTitle, message, fontIconName, buttonTitle, actions, showActivityIndicator, action, false);
    }

    public void showAlertView(BaseViewController vc, String title, String superTitle, String message, String buttonTitle, List<Field> actions, boolean showActivityIndicator, AlertViewAction action, boolean persistent) {
        showAlertView(vc, title, superTitle, message, null, buttonTitle, actions, showActivityIndicator, action, persistent);
    }

    public void showDialog(BaseViewController vc, TDDialog dialog) {
        dialogManager.showDialog(vc, dialog);
    }

    public void showDefaultDialog(@NonNull BaseViewController vc, @NonNull ScreenActivityType activityType) {
        dialogManager.showDefaultDialog(vc, activityType);
    }

    /**
     * Full show path. It first records focus and hides the error banner, and it quietly does
     * nothing while the side menu is open, dragging or animating. It then resets the card, fills
     * in the texts, icon and buttons, and waits for the next layout before sliding the card in.
     */
    public void showAlertView(BaseViewController vc, String title, String superTitle, String message, @Nullable String fontIconName, String buttonTitle, List<Field> actions, boolean showActivityIndicator, AlertViewAction action, boolean persistent) {
        saveLastFocusedView(vc);

        saveAccessibilityFocusView();
        hideError();

        if (menuHandler.isMenuDragged() || menuHandler.isMenuAnimating() || menuHandler.isMenuOpen()) {
            return;
        }

        // An alert that is already up blocks a new one. The one exception is a running animation
        // with a negative value, which is a dismissal that slides upward or the anticipate dip at
        // the start of a downward one. In that case the new alert replaces the old one.
        if (alertViewShowing && (alertViewAnimator == null || (!alertViewAnimator.isRunning() || !((float) alertViewAnimator.getAnimatedValue() < 0)))) {
            return;
        }

        alertViewID = title;
        alertViewPersistent = persistent;

        int i;

        dismissOptionsDialog();

        // Cancelling an Animator also runs its end listener, so cutting off a running dismissal
        // first completes it, callbacks included, before the new content is built.
        if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
            alertViewAnimator.cancel();
            alertViewAnimator = null;
        }

        // Removes the buttons left from the previous alert. The index steps back after each
        // removal so the child that moves into the freed slot is still checked.
        for (i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
            View view = alertViewInnerContainer.getChildAt(i);
            if (view instanceof CallToActionButton) {
                alertViewInnerContainer.removeView(view);
                i--;
            }
        }

        // The card is kept invisible until the layout listener below has measured it and can start
        // the slide in from below.
        alertView.setVisibility(View.INVISIBLE);

        if (!(superTitle == null) && !superTitle.isEmpty()) {
            alertViewSuperTitle.setText(superTitle);
            alertViewSuperTitle.setVisibility(View.VISIBLE);
            alertViewSuperTitleDivider.setVisibility(View.VISIBLE);
            TDFont.setFont(alertViewSuperTitle, TDFonts.fieldBodyFont().inBold());
        } else {
            alertViewSuperTitle.setVisibility(View.GONE);
            alertViewSuperTitleDivider.setVisibility(View.GONE);
        }

        // Looks the icon name up as a drawable resource; a result of 0 means no resource was
        // found, and the icon view is then hidden.
        int resId = Misc.getImageResourceId(this, fontIconName);

        if (resId != 0) {
            alertViewIcon.setImageResource(resId);
            alertViewIcon.setVisibility(View.VISIBLE);
        } else {
            alertViewIcon.setVisibility(View.GONE);
        }

        if (title != null) {
            alertViewTitle.setText(title);
            alertViewTitle.setVisibility(View.VISIBLE);

            // The heading flag is decided when TalkBack asks for node info, so the title counts as
            // a heading only while no super title is shown.
            ViewCompat.setAccessibilityDelegate(alertViewTitle, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    boolean hasNoSuperTitle = alertViewSuperTitle.getVisibility() == View.GONE;
                    info.setHeading(hasNoSuperTitle);
                }
            });
        } else {
            alertViewTitle.setVisibility(View.GONE);
        }

        if (message != null) {
            alertViewMessage.setText(message);
            alertViewMessage.setVisibility(View.VISIBLE);
        } else {
            alertViewMessage.setVisibility(View.GONE);
        }

        if (actions != null) {
            // Each action field becomes a button in the card. A click listener is attached only
            // when the field has none, so a caller's listener is kept, and so is one attached
            // during an earlier show of the same Field.
            for (final Field f : actions) {
                // Under the Gardafen branding check, the field's color is overwritten on the
                // caller's own Field objects, so the change persists after the alert closes.
                if (Misc.isGardafen(this)) {
                    f.color = "primary";
                }
                alertViewInnerContainer.addView(new CallToActionButton(this, f, true));
                if (f.clickActionListener == null) {
                    ClickActionListener clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(Field field) {
                            // The controller is chosen at click time: the one passed in, or else
                            // the top controller of the navigation stack when the button is
                            // pressed.
                            BaseViewController fCompletionVC = vc;

                            if (fCompletionVC == null && navigationController != null) {
                                fCompletionVC = navigationController.getTopController();
                            }

                            // A url action keeps the alert open while its POST runs, and
                            // AlertViewUrlRequest dismisses it afterwards. Any other action first
                            // dismisses the alert upward and only then hands the action to the
                            // controller.
                            if (f.action != null && f.action.type.equals("url")) {
                                new AlertViewUrlRequest(fCompletionVC, f).execute();
                            } else {
                                final BaseViewController completionVC = fCompletionVC;
                                dismissAlertView(true, new AlertViewAction() {
                                    @Override
                                    public void onAlertViewDismissed() {
                                        if (f.action != null && completionVC != null) {
                                            completionVC.handleAction(f.action, null);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    f.clickActionListener = clickActionListener;
                }
            }
        }

        if (buttonTitle != null) {
            Field field = new Field();
            field.title = buttonTitle;
            // The default button gets one of three styles: purple when a spinner is shown,
            // outlined with the brand primary color under Gardafen branding, and gray otherwise.
            if (showActivityIndicator) {
                field.color = "purple";
            } else if (Misc.isGardafen(this)) {
                Layout layout = new Layout();
                layout.borderThickness = 2f;
                layout.borderColor = ColorUtils.brandPrimaryColor(getBaseContext());
                field.layout = layout;
                field.textColor = "primary";
            } else {
                field.color = "gray";
            }
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    dismissAlertView(false);
                }
            };
            alertViewInnerContainer.addView(new CallToActionButton(this, field, true));
        }

        // The card is 250 dp wide with a spinner and 300 dp wide without one. The new width only
        // takes effect on the next layout pass, and the listener below waits for that pass.
        ViewGroup.LayoutParams lp = alertViewShadowWrapper.getLayoutParams();
        if (showActivityIndicator) {
            alertViewSpinner.setVisibility(View.VISIBLE);
            lp.width = NumberUtils.dpToPx(250);
        } else {
            alertViewSpinner.setVisibility(View.GONE);
            lp.width = NumberUtils.dpToPx(300);
        }

        alertViewShadowWrapper.setLayoutParams(lp);
        alertViewShadowWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself so the slide-in starts only once, on the first
                // layout after this call.
                alertViewShadowWrapper.removeOnLayoutChangeListener(this);

                // Hides the screen and the overlays behind the card from accessibility services
                // and blocks their focus while the alert is up. onAlertViewDismissComplete undoes
                // both.
                mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                overlayContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

                mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                overlayContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                alertView.setVisibility(View.VISIBLE);
                alertViewShade.setVisibility(View.VISIBLE);

                alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // The card's translation runs from its full height down to 0, sliding it up from
                // below the bottom edge, while the shade fades in over the same time. For example,
                // with a 600 px card it starts 600 px low, and the overshoot carries it a little
                // past 0 before it settles.
                alertViewAnimator = ValueAnimator.ofFloat(alertView.getHeight(), 0);
                alertViewAnimator.setInterpolator(new OvershootInterpolator(.75f));
                alertViewAnimator.setDuration(ALERT_VIEW_ANIM_DURATION);
                alertViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        alertViewShadowWrapper.setTranslationY((float) animation.getAnimatedValue());
                        alertViewShade.setAlpha(animation.getAnimatedFraction());
                    }
                });
                alertViewAnimator.start();
                // The dismiss callback is stored only here, so an alert that is dismissed before
                // its first layout pass never runs this action.
                onAlertViewDismissedAction = action;

                // The listener is added right after start(); it still gets the end event because
                // that arrives on a later frame.
                alertViewAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);
                        alertViewShowing = true;

                        // With TalkBack on, accessibility focus moves to the super title if it is
                        // visible, else to the title; otherwise plain focus goes to the button
                        // container.
                        if (ApiInstance.isTalkbackEnabled()) {
                            View viewToFocus = null;
                            if (alertViewSuperTitle != null && alertViewSuperTitle.getVisibility() == View.VISIBLE) {
                                viewToFocus = alertViewSuperTitle;
                            } else {
                                viewToFocus = alertViewTitle != null ? alertViewTitle : alertView;
                            }
                            AccessibilityUtils.focusAccessibility(viewToFocus);
                        } else {
                            alertViewInnerContainer.requestFocus();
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
        });
    }

    public void saveAccessibilityFocusView() {
        // With TalkBack on, the current accessibility focus is saved on the top controller, and
        // only when that controller has nothing saved yet, so an earlier saved view is not
        // overwritten.
        BaseViewController vc = navigationController.controllers.peek();
        if (ApiInstance.isTalkbackEnabled() && vc.getSavedAccessibilityFocusedView() == null) {
            vc.setSavedAccessibilityFocusedView(AccessibilityUtils.findAccessibilityFocus(activityRoot));
        }
    }

    /**
     * A single static flag shared by every activity: it is true while a gesture is in progress and
     * false after each finger-up.
     */
    public static boolean userIsInteracting;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each ACTION_UP also calls the activityDetected hook, which is empty here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            userIsInteracting = false;
            activityDetected();
        } else {
            userIsInteracting = true;
        }

        // When interaction is switched off, the event is tracked but never reaches any view,
        // because false is returned without dispatching it.
        if (ApiInstance.userInteractionEnabled) {
            return super.dispatchTouchEvent(event);
        } else {
            return false;
        }
    }

    public void dismissDialog() {
        // The callback passed here returns null, so nothing runs after the dialog closes.
        dialogManager.dismissDialog(() -> null);
    }

    public void dismissDialog(Function0<Unit> onDialogDismissed) {
        dialogManager.dismissDialog(onDialogDismissed);
    }

    /**
     * dismissAfterUrlRequest only picks the direction: true slides the card up and out, false
     * slides it down.
     */
    public void dismissAlertView(boolean dismissAfterUrlRequest) {
        dismissAlertView(dismissAfterUrlRequest, true, null, true);
    }

    public void dismissAlertView(boolean dismissAfterUrlRequest, boolean callDismissAction) {
        dismissAlertView(dismissAfterUrlRequest, callDismissAction, null, true);
    }

    public void dismissAlertView(boolean dismissAfterUrlRequest, AlertViewAction action) {
        dismissAlertView(dismissAfterUrlRequest, true, action, true);
    }

    /**
     * The order matters. A persistent alert stops everything, including the passed action. A
     * running animation is cancelled next. When no alert is fully shown, only the passed action
     * runs and the stored one is kept. A dismissal without animation completes on the spot.
     */
    public void dismissAlertView(boolean dismissAfterUrlRequest, boolean callDismissAction, AlertViewAction action, boolean animatedDismiss) {
        if (alertViewPersistent) {
            return;
        }

        alertViewID = null;

        cancelHudTask();

        if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
            alertViewAnimator.cancel();
            alertViewAnimator = null;
        }

        if (!alertViewShowing) {
            if (action != null) {
                action.onAlertViewDismissed();
            }

            return;
        }

        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // For example, a 600 px card ends at +600 when it slides down and at -600 after a URL
        // request, when it slides up. The showAlertView guard reads that negative value.
        float finalOffset = (float) alertView.getHeight();

        if (dismissAfterUrlRequest) {
            finalOffset = -finalOffset;
        }

        if (!animatedDismiss) {
            onAlertViewDismissComplete(action, callDismissAction);
            return;
        }

        alertViewAnimator = ValueAnimator.ofFloat(0, finalOffset);
        alertViewAnimator.setInterpolator(new AnticipateInterpolator(.75f));
        alertViewAnimator.setDuration(300);
        alertViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alertViewShadowWrapper.setTranslationY((float) animation.getAnimatedValue());
                // The shade fades out in step with the slide, reaching 0 alpha when the card is
                // fully off screen.
                alertViewShade.setAlpha(1 - (animation.getAnimatedFraction()));
            }
        });
        alertViewAnimator.start();

        alertViewAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onAlertViewDismissComplete(action, callDismissAction);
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
     * Completes a dismissal: it hides the card and shade, makes the screen behind reachable again,
     * focuses the top screen, and runs the passed action before the stored one.
     */
    private void onAlertViewDismissComplete(AlertViewAction action, boolean callDismissAction) {
        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);
        alertViewShowing = false;
        alertView.setVisibility(View.GONE);
        alertViewShade.setVisibility(View.GONE);

        //Re-enable accessbility importance
        mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        overlayContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        //Permit descendant focus again
        mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        overlayContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        //Focus top screen
        BaseViewController screen = navigationController.getTopController();
        if (screen != null) {
            screen.focusBestAccessibilityView();
        }

        if (action != null) {
            action.onAlertViewDismissed();
        }

        if (callDismissAction && onAlertViewDismissedAction != null) {
            onAlertViewDismissedAction.onAlertViewDismissed();
        }

        onAlertViewDismissedAction = null;

        // This runs last so that the view saved when the alert opened takes focus back after the
        // top screen's own focus choice above.
        restoreLastFocusedView();
    }

    /**
     * The error listener is told about every call, even when the banner is busy animating or the
     * text is empty and nothing is shown.
     */
    public void showError(String text) {
        if (Gardafen.getErrorEventListener() != null) {
            Gardafen.getErrorEventListener().onError(text, Gardafen.isLoggedIn());
        }

        if (errorViewAnimating) {
            return;
        }

        // When the banner is already shown and at rest, the call only moves focus to it and keeps
        // the old text.
        if (errorViewShowing && errorView.getTranslationY() == errorViewCurrentTranslation) {
            errorView.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
        errorView.setBackground(getErrorViewBgDrawable());
        errorView.setTextColor(ColorUtils.errorTextColor(this));
        setPhonesClickableInError(errorView, text);

        // The phase goes from 0 to 100 and each frame is turned into a translation by
        // refreshErrorView. The overshoot lets the phase pass 100 for a moment, so the banner
        // rises slightly above its resting place before settling.
        final ValueAnimator anim = ValueAnimator.ofFloat(0, 100);
        anim.setInterpolator(new OvershootInterpolator(1));
        anim.setDuration(ERROR_VIEW_ANIM_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                errorViewCurrentPhase = (float) animation.getAnimatedValue();
                refreshErrorView();
            }
        });

        anim.start();

        if (connectedViewCallback != null) {
            // Tells the connected view the banner is rising by 100 over 250 ms, matching
            // ERROR_VIEW_ANIM_DURATION.
            connectedViewCallback.onShowView(errorView.getId(), 100f, 250L);
        }

        errorViewAnimating = true;
        errorViewShowing = true;

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorViewAnimating = false;

                if (ApiInstance.isTalkbackEnabled()) {

                    // Ensure it is read by Talkback
                    errorView.performAccessibilityAction(64, null);
                    errorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }

                errorView.requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // During automated tests the content description is left as it was.
        if (!ApiInstance.isAutomatedTesting) {
            errorView.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Error") + " " + text + ". " + ApiInstance.activityHelper.getLocalizedString("Double tap to dismiss."));
        }
    }

    /**
     * The phase is turned into a Y offset from the top of the root. For example, with a 2000 px
     * root, a 200 px banner and a 20 px overshoot dimension, one percent is 2 px and the resting
     * spot is 2000 - 200 + 20 = 1820. Phase 100 puts the banner at 1820, and phase 0 adds 200 px,
     * giving 2020, which is below the bottom edge.
     */
    public void refreshErrorView() {
        float totalHeight = activityRoot.getHeight();
        float errorViewHeight = errorView.getHeight();

        float onePercentTrans = errorViewHeight / 100;

        float errorViewHidden = totalHeight - (errorViewHeight) + pixDimen(R.dimen.gardafen_error_view_overshoot);

        float offset = onePercentTrans * (100 - errorViewCurrentPhase);

        float translation = errorViewHidden + offset;

        errorViewCurrentTranslation = translation;

        errorView.setTranslationY(translation);
    }

    public void hideError() {
        // A hide that is requested while the banner is still sliding in is ignored, so the banner
        // stays up.
        if (errorViewAnimating || !errorViewShowing) {
            return;
        }

        // Runs the phase from 100 down to 0 through the same refreshErrorView mapping, and the
        // view is set to GONE only when the animation ends.
        final ValueAnimator anim = ValueAnimator.ofFloat(100, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(ERROR_VIEW_ANIM_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                errorViewCurrentPhase = (float) animation.getAnimatedValue();
                refreshErrorView();
            }
        });

        if (connectedViewCallback != null) {
            connectedViewCallback.onHideView(errorView.getId(), 250L);
        }

        anim.start();

        errorViewAnimating = true;

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorViewAnimating = false;
                errorViewShowing = false;
                errorView.setVisibility(View.GONE);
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
     * Make phone numbers in error view messages clickable.
     *
     * @param tv      The TextView in  question
     * @param message The error message potentially containing a phone number in a parseable format
     */
    private void setPhonesClickableInError(TextView tv, String message) {
        if (tv == null || message == null || message.isEmpty()) {
            return;
        }

        // Only the first place where the display phone appears in the message is made bold,
        // colored and clickable. A tap opens the in-app call action through the main activity's
        // top controller.
        final String phone = ApiInstance.activityHelper.getDisplayPhone();

        if (message.contains(phone)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(message);

            BoldClickableSpan clickableSpan = new BoldClickableSpan() {
                @Override
                public void onClick(View tv) {
                    MainActivity.mainActivity.navigationController.getTopController().openUrl("http://gardafen/action/call/" + phone);
                }
            };

            int start = -1, end = 0;
            if (!message.contains(phone)) {
            } else {
                start = builder.toString().indexOf(phone);
                end = start + phone.length();
            }
            builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.webview_button_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(builder);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void stopAllTimers() {
        if (timeOutIntent != null) {
            alarmManager.cancel(timeOutIntent);
        }

        if (warningIntent != null) {
            alarmManager.cancel(warningIntent);
        }
    }

    /**
     * getDimensionPixelSize converts the dimension to a whole number of pixels for the current
     * screen density.
     */
    public int pixDimen(int id) {
        Resources resources = getResources();
        int px = resources.getDimensionPixelSize(id);
        return px;
    }

    public Dialog createOptionsDialog() {
        // Each call replaces the stored reference, so dismissOptionsDialog only reaches the dialog
        // created most recently.
        optionsDialog = new Dialog(this, R.style.dialog);

        optionsDialog.setContentView(R.layout.gardafen_dialog_single_choice);

        return optionsDialog;
    }

    public void dismissOptionsDialog() {
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        DateTime dateTime = new DateTime();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The alert leaves on pause, sliding up as it does after a URL request; a persistent alert
        // stays.
        dismissAlertView(true);
    }

    public void processPushMessage(String friendlyName, JSONObject pushObj) {
        if (pushObj == null) {
            return;
        }

        // optInt gives 0 when the id is missing or not a number, and only a non-zero id is marked
        // as opened.
        int notificationID = pushObj.optInt("push_notification_id");

        if (notificationID != 0 && ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.markPushNotificationOpened(notificationID);
        }

        // The friendly name becomes the message text only when the payload has none of its own,
        // and a JSON error while adding it is ignored.
        if (!pushObj.has("message_text") && friendlyName != null && !friendlyName.isEmpty()) {
            try {
                pushObj.put("message_text", friendlyName);
            } catch (JSONException e) {
            }
        }

        String action = pushObj.optString("action");

        Logger.TDLogW(this, "processPushMessage, notification id: " + notificationID + ", action: " + action + ", " + pushObj.toString());

        // A payload whose should_show_alert is the string "1" goes through the pushAlert action,
        // unless its mobile_url points at the one-click video screen. In every other case the
        // payload's own action is used.
        boolean shouldShowAlert = pushObj.optString("should_show_alert").equals("1");

        boolean isOneClickVideo = pushObj.optString("mobile_url").contains("screens/one_click_video");

        if (shouldShowAlert && !isOneClickVideo) {
            MainActivity.mainActivity.handleReceivedAction("pushAlert", pushObj, true);
        } else {
            MainActivity.mainActivity.handleReceivedAction(action, pushObj, true);
        }
    }

    public String getBuildVersionCode() {
        return "";
    }

    public String getBuildVersionName(Context context) {
        return context.getString(R.string.APP_VERSION);
    }

    public void activityDetected() {
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        contextMenuOpen = false;
    }

    public boolean isAlertViewShowing() {
        return alertViewShowing;
    }

    public void clearLastFocusedView() {
        lastFocusedView = null;
    }

    /**
     * Focus is taken from the first of these that gives a view: the view focused now, unless it is
     * the screen placeholder, then the passed controller's last focused control, then the top
     * controller's.
     */
    private void saveLastFocusedView(BaseViewController vc) {
        View focusedView = getCurrentFocus();
        if (focusedView != null && focusedView.getId() != R.id.screen_placeholder) {
            lastFocusedView = focusedView;
        } else if (vc != null) {
            lastFocusedView = vc.getLastFocusedControlView();
        } else if (!navigationController.controllers.isEmpty()) {
            lastFocusedView = navigationController.controllers.peek().getLastFocusedControlView();
        } else {
            lastFocusedView = null;
        }
    }

    private void restoreLastFocusedView() {
        if (lastFocusedView != null) {
            lastFocusedView.requestFocus();
        }
    }

    public void onKeyboardHidden() {
    }

    @NonNull
    private Drawable getErrorViewBgDrawable() {
        // StateListDrawable uses the first state that matches, and the empty state set matches
        // anything, so the focused highlight has to be added before it.
        StateListDrawable drawable = new StateListDrawable();
        int errorYellowColor = ColorUtils.errorYellowColor(this);
        int highlightColor = ColorUtils.getHighlightColor(errorYellowColor);
        ColorDrawable normalColorDrawable = new ColorDrawable(errorYellowColor);
        ColorDrawable highlightedColorDrawable = new ColorDrawable(highlightColor);
        drawable.addState(new int[]{android.R.attr.state_focused}, highlightedColorDrawable);
        drawable.addState(new int[]{}, normalColorDrawable);
        return drawable;
    }

    public interface AlertViewAction {
        void onAlertViewDismissed();
    }

    /**
     * Posts a url action on a background thread, showing a spinner on the pressed button
     * meanwhile, then dismisses the alert and reports the outcome to the controller.
     */
    public class AlertViewUrlRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        private Field f;
        private BaseViewController vc;

        public AlertViewUrlRequest(BaseViewController vc, Field f) {
            this.f = f;
            this.vc = vc;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            if (f.view != null && f.view instanceof CallToActionButton) {
                CallToActionButton cActionButton = (CallToActionButton) f.view;
                cActionButton.startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... params) {
            UtilsKt.setThreadName("AlertViewUrlRequest_" + f.action.value);
            HashMap<String, Object> urlParams = null;

            try {
                if (ApiInstance.currentUser != null) {
                    // The member id is added only when the action already has a data object that
                    // lacks it; the put writes into the Field's own JSON data.
                    if (f.action.data != null && !f.action.data.has("logged_in_member_id")) {
                        f.action.data.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                    }
                }

                // If building the map throws, urlParams stays null and the request is sent without
                // parameters.
                urlParams = JSON.toMap(f.action.data);
            } catch (JSONException e) {
            }

            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, f.action.value, urlParams, true);

            // On success the raw JSONObject is wrapped in a URLResponse. On failure the second
            // value is left as it is, and onPostExecute reads it as an Error.
            if ((boolean) result.first) {
                result = new Pair<Boolean, URLResponse>(true, new URLResponse(activityBase, (JSONObject) result.second));
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, ?> response) {
            super.onPostExecute(response);

            if (f.view != null && f.view instanceof CallToActionButton) {
                CallToActionButton cActionButton = (CallToActionButton) f.view;
                cActionButton.stopActivityIndicatorView();
            }

            // A successful call dismisses the card upward and a failed one dismisses it downward,
            // through the same flag that picks the direction.
            dismissAlertView(response.first);

            if (vc == null) {
                return;
            }

            // The completion waits ALERT_VIEW_ANIM_DURATION, which is 300 ms and equal to the
            // dismiss animation, so the controller reacts after the card has left the screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (response.first) {
                        vc.actionSuccessCompletion((URLResponse) response.second);
                    } else {
                        vc.actionFailureCompletion((com.gardafen.members.sdk.api.Error) response.second);
                    }
                }
            }, ALERT_VIEW_ANIM_DURATION);
        }
    }
}
