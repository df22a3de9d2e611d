/*
 * Builds and runs one server-described screen. setupScreenWithData turns the Screen model into
 * views: a header, field views made by the UI factory, footer fields, a background, and listeners
 * that insert or remove conditional and rule-driven fields as values change. handleAction sends
 * each Action to a handler from the factory or, failing that, to a long chain of built-in types;
 * "url" actions run GardafenAPIRequest, whose result returns through actionSuccessCompletion or
 * actionFailureCompletion to refresh the stack, show the next screen or run response actions. The
 * fields map, screenData.fields, urlRequest and selectedData are shared by all of these paths.
 * setNavigationController must run before setupScreenWithData, because setup reads rootView and
 * the UI factory that it creates.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.action.completion.factory.ActionCompletionHandlerFactory;
import com.gardafen.members.sdk.action.completion.factory.IActionCompletionHandlerFactory;
import com.gardafen.members.sdk.action.factory.ActionHandlerFactory;
import com.gardafen.members.sdk.action.factory.IActionHandlerFactory;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.palette.TDPalette;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.ui.Typography;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.ConnectedViewCallback;
import com.gardafen.members.sdk.utils.FieldRulesManager;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.colormanager.ColorManager;
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManagerFactory;
import com.gardafen.members.sdk.utils.extensions.ScreenUtils;
import com.gardafen.members.sdk.utils.extensions.TextViewUtils;
import com.gardafen.members.sdk.utils.field.FieldActionEventStatesHandler;
import com.gardafen.members.sdk.utils.field.FieldStateHandler;
import com.gardafen.members.sdk.utils.field.IFieldActionEventStatesHandler;
import com.gardafen.members.sdk.utils.field.IFieldStateHandler;
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandlersProvider;
import com.gardafen.members.sdk.utils.field.PropertyDefaultHandlersProvider;
import com.gardafen.members.sdk.utils.palette.PaletteManager;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.utils.vchelper.PreNavigationHandler;
import com.gardafen.members.sdk.utils.vchelper.ScreenFieldsValidator;
import com.gardafen.members.sdk.utils.vchelper.UrlRequestBuilder;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FloatingActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONObject;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.field.FieldActionEvent;
import com.gardafen.members.sdk.ui.Container;
import com.gardafen.members.sdk.utils.BottomElevationCalculator;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CheckBoxFieldButton;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormRadioButtons;
import com.gardafen.members.sdk.views.FormSlider;
import org.json.JSONArray;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import com.gardafen.members.sdk.views.DropdownOptionsLayout;
import com.gardafen.members.sdk.views.Padding;
import org.jetbrains.annotations.NotNull;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.gardafen.members.sdk.action.IActionHandler;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.AddTreatmentViewController;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.DoctorsListEHRViewController;
import com.gardafen.members.sdk.controllers.SearchTreatmentViewController;
import com.gardafen.members.sdk.utils.ActionTrigger;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.TDCalendarUtility;
import com.gardafen.members.sdk.utils.extensions.BaseViewControllerUtils;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.IconButton;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import org.json.JSONException;
import com.google.android.gms.common.util.CollectionUtils;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.MapViewController;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDDialogKt;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.util.Pair;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.action.completion.IActionCompletionHandler;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Base64File;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.field.FieldActionEventState;
import com.gardafen.members.sdk.data.field.FieldState;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.utils.FileUtils;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.ViewFocusUtils;
import java.io.File;
import android.provider.Settings;
import android.widget.EditText;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.ScreenTrigger;
import com.gardafen.members.sdk.utils.extensions.ViewUtils;
import java.util.Collections;
import java.util.TimerTask;
import android.location.Location;
import android.os.AsyncTask;
import android.view.MotionEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.controllers.LocationNotificationsViewController;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import java.lang.ref.SoftReference;
import java.util.Set;

/**
 * Base for every screen controller. It answers TouchEvent taps through the tap queue behind the
 * server switcher, field callbacks through IFieldControllerActions, and helper queries through
 * IVCDataProvider. Subclasses change behaviour by overriding hooks such as handleInput,
 * configureResponseScreen, onDropDownFieldsInserted and the create*ColorManager factories.
 */
public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider {

    /**
     * Assigned by setActivity from the navigation controller's activity; errors are shown through
     * it and focus is read from it.
     */
    public ActivityBase activity;
    /**
     * Taken from the navigation controller in setNavigationController; it owns the main-thread
     * handler, alerts, dialogs and permission requests used throughout.
     */
    public MainActivity mainAct;
    /**
     * Null until setNavigationController runs; setupScreenWithData does nothing while it is null.
     */
    public NavigationController navigationController;

    /**
     * Replaced by setupScreenWithData and update. Its fields list changes at runtime as
     * conditional and rule-driven fields are inserted and removed, so it does not always match the
     * screen as first received.
     */
    public Screen screenData;
    /**
     * Set in setNavigationController; every layout lookup by id in setupScreenWithData searches
     * inside it.
     */
    public View rootView;
    /**
     * Stays null when the layout has no gardafen_screen_root_scroll_view. validateFieldCompletion
     * and centerContentVertically use it without a null check, so screens reaching those paths
     * need that view.
     */
    public ScreenScrollView rootScrollView;
    /**
     * Bound only when the layout has the swipe-refresh view; every refresh path checks it for null
     * before use.
     */
    public SwipeRefreshActions swipeRefresh;
    /**
     * Direct parent of the header and the field views. Every insertion and removal index in this
     * class refers to its children.
     */
    public DrawableLinearLayout screenItemsContainer;
    /**
     * May be null when the layout has no footer container. removeField and centerContentVertically
     * use it without a check.
     */
    public LinearLayout footerItemsContainer;
    /**
     * Request whose params are sent by GardafenAPIRequest. The "url" branch replaces it with
     * buildURLRequest() before sending, and other code reads member_id, time_zone and
     * consultation_id from its params.
     */
    public URLRequest urlRequest = new URLRequest();
    /**
     * Stored at the very end of actionSuccessCompletion, so responses that return early from that
     * method are never stored here.
     */
    public URLResponse urlResponse;

    // VC layout
    public float topMarginOffset = 0;
    /**
     * Last width and height seen by the layout listener; onSizeChanged fires only when the new
     * size differs from these values.
     */
    public int width;
    public int height;
    public float closeButtonPos;
    public float closeButtonType2Pos;
    public float menuButtonPos;
    public float backButtonPos;

    /**
     * Reused rectangle. getOrderedViews fills it from the container's hit rect when its height is
     * zero, then overwrites it with each child's visible rect.
     */
    public Rect scrollBounds = new Rect();

    public PhotoHandler photoHandler;

    // screen elements

    public float progressBar;
    public float progressBarIndicator;
    public int progressBarLeft; // w of left gradient
    public int progressBarRight; // w of right gradient

    public int barColor;
    /**
     * HeaderLabel added by setupScreenWithData when the screen has a title. getHeadingView prefers
     * it, and onConfigurationChanged casts it to FieldValueHandler.
     */
    public TextView header;

    public float navBarLogoAlpha;

    /**
     * Nested controllers; onConfigurationChanged forwards to each one.
     */
    public ArrayList<BaseViewController> childVC = new ArrayList<>();

    /**
     * Times of recent ACTION_UP taps. serverSwitcherControlTouchEvent appends to it and
     * removeEventsOverLimit drops entries older than one second, so a burst of four quick taps
     * opens the server switcher.
     */
    public LinkedList<TouchEvent> tapTouchEvents = new LinkedList<>();

    @Nullable
    public FloatingActionButton fab;

    /**
     * Tinted to the screen background on sticky-footer screens.
     */
    public ImageView stickyFooterShade;

    /**
     * Pixel value of the general horizontal margin, read in setNavigationController.
     */
    protected int generalMargin;
    /**
     * Fields parsed from nav_bar_overlay_fields. handleAction checks membership to start the
     * overlay's spinner instead of the field's own indicator.
     */
    private ArrayList<Field> navBarOverlayFields = new ArrayList<>();

    /**
     * Makes onStart clear the navigation controller's saved field values only once per controller.
     */
    public boolean didClearSavedFieldValues;
    /**
     * Holds "url_request_data" -> {field name: field text} after a call-to-action tap. It is
     * handed to the parent controller when a TDScreenOptionActionDismiss modal completes.
     */
    public HashMap<String,Object> selectedData = new HashMap<>();

    public  ScreenBackgroundImageView backgroundImage;
    /**
     * Resource id looked up from screenData.backgroundImage; 0 means no drawable matched.
     */
    public  int backgroundImageResource;
    /**
     * Colour parsed from screenData.backgroundColor, or white when the screen gives none.
     */
    public  int backgroundColor;
    static public float DEFAULT_TOP_PADDING = 20;

    /**
     * Set to true at the end of onStart.
     */
    public boolean isStarted;

    /**
     * Non-null only while an auto-refresh is scheduled; stopRefreshTimer cancels it and sets it
     * back to null.
     */
    private Timer refreshTimer;

    /**
     * Set when a requestLocationPermissionAndContinue action runs. Both location-permission
     * callbacks run the screen action only while it is true.
     */
    private boolean shareLocationScreenShowing;

    @Nullable
    private View lastFocusedControlView;
    @Nullable
    private View savedAccessibilityFocusedView;

    @Nullable
    private ConnectedViewCallback connectedViewCallback;

    /**
     * Built by setActivity; every field view on the screen, including the FAB, is created through
     * it.
     */
    private IUIFactory uiFactory;

    @Nullable
    protected IFieldStateHandler fieldStateHandler;
    @Nullable
    protected IFieldActionEventStatesHandler fieldActionEventStatesHandler;
    /**
     * Created during setup from the screen's fields; the presence listeners ask it whether a
     * field's rules are met.
     */
    private FieldRulesManager fieldRulesManager;

    /**
     * Hidden fields from the last successful response; the "url" branch merges them into
     * urlRequest before sending.
     */
    protected JSONObject responseHiddenFields;

    /**
     * When set, onStart opens the keyboard on it and puts it in edit mode, unless TalkBack is on.
     */
    public FormTextFieldContainer inputOnDemand;

    /**
     * Field views keyed by field name, in insertion order. Conditional logic, focus clearing,
     * value saving and CTA lookup all read it; removeDropdownFields and removeField delete entries
     * from it.
     */
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();

    @NonNull
    protected ColorManager screenColorManager;
    @NonNull
    protected ColorManager headerColorManager;
    @NonNull
    protected ColorManager footerColorManager;

    @NonNull
    private final UrlRequestBuilder urlRequestBuilder = new UrlRequestBuilder(this);
    @NonNull
    private final ScreenFieldsValidator screenFieldsValidator = new ScreenFieldsValidator(this);
    @NonNull
    private final PreNavigationHandler preNavigationHandler = new PreNavigationHandler(this);
    @NonNull
    private final IActionHandlerFactory actionHandlerFactory = new ActionHandlerFactory(this, urlRequestBuilder, preNavigationHandler);
    @NonNull
    private final IActionCompletionHandlerFactory actionCompletionHandlerFactory = new ActionCompletionHandlerFactory(this);

    /**
     * Returns screen_data.title_for_dependent only when the request's member_id is a String
     * different, ignoring case, from the logged-in member's id, and null in every other case.
     * Example: logged-in "12", request "34" gives the dependent title; "12" and "12" gives null,
     * so the screen title is kept.
     */
    private String getDependentTitle() {

        // This local shadows the screenData field; it holds the raw "screen_data" entry of the
        // screen's data map.
        Object screenData = this.screenData.data.get("screen_data");

        String titleFromScreenData = null;
        if (screenData != null && screenData instanceof JSONObject) {
            // optString yields an empty string for a missing key, so the empty check below also
            // covers an absent title.
            titleFromScreenData = ((JSONObject) screenData).optString("title_for_dependent");
        }

        if (titleFromScreenData == null || titleFromScreenData.isEmpty()) {
            return null;
        }

        String currentUserId = null;

        if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != null) {
            currentUserId = ApiInstance.currentUser.getMemberID();
        }

        if (currentUserId == null) {
            return null;
        }

        // Only a String member_id counts; a numeric param leaves targetMemberId null and the
        // regular title is used.
        Object requestParam = this.urlRequest.params.get("member_id");

        String targetMemberId = null;

        if (requestParam != null && requestParam instanceof String) {
            targetMemberId = (String)requestParam;
        }

        if (targetMemberId == null) {
            return null;
        }

        if (currentUserId.equalsIgnoreCase(targetMemberId)) {
            return null; // the screen is for current user, show regular title
        } else {
            return titleFromScreenData; // the screen is for a dependent, use specific title
        }

    }

    /**
     * Builds the whole screen from its model. The order matters: containers are bound before the
     * header and fields are added to them, the header is added first so it stays child zero, rules
     * and conditionals are wired only after all views exist, and the field state handlers are
     * created last. A second call through update reuses the same containers after they are
     * emptied.
     */
    public void setupScreenWithData(Screen screenData) {
        // Without a navigation controller, rootView and uiFactory are not set yet, so setup is
        // skipped entirely.
        if (screenData == null || navigationController == null) {
            return;
        }
        this.screenData = screenData;

        // Registers the screen's own palettes when the palette manager is initialized, so the
        // three palette lookups below can see them.
        final PaletteManager paletteManager = updatePaletteManager();

        headerColorManager = createHeaderColorManager(paletteManager.getHeaderPalette(this.screenData));
        screenColorManager = createScreenColorManager(paletteManager.getScreenPalette(this.screenData));
        footerColorManager = createFooterColorManager(paletteManager.getFooterPalette(this.screenData));

        // The swipe-refresh view is optional; without it, pull-to-refresh and its spinner handling
        // are skipped.
        View obj = rootView.findViewById(R.id.gardafen_screen_swipe_refresh);
        if(obj!=null) {
            swipeRefresh = (SwipeRefreshActions) obj;
            // pull to refresh
            if (screenData.params.contains("TDScreenOptionPullToRefresh")) {
                // A pull stops any auto-refresh timer and then runs refreshWasPulled(true).
                swipeRefresh.setOnRefreshListener(this::swipeRefreshActivated);
            } else {
                // Screens without TDScreenOptionPullToRefresh keep the view but cannot be pulled.
                swipeRefresh.setRefreshEnabled(false);
            }

            if (Gardafen.hideGardafenHeader()) {
                // the swipe refresh top margin is set to 0 when the header is hidden
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) swipeRefresh.getMarginLayoutParams();
                mlp.topMargin = 0;

            }
        }

        View root = rootView.findViewById(R.id.gardafen_screen_root_scroll_view);
        if (root != null) {
            rootScrollView = (ScreenScrollView) root;
            // Automation runs get fixed content descriptions so tests can find the outer
            // container.
            if (ApiInstance.isAutomatedTesting) {
                View root2 = rootView.findViewById(R.id.gardafen_screen_outer_container);
                if (root2 != null) {
                    root2.setContentDescription(activity.getResources().getString(R.string.testing_screen_outer_container));
                }
            }
        }

        // floating action button
        if (screenData.params.contains("TDScreenOptionFAB")) {
            setUpFAB();
        }

        // logging
        int memberIDValid = 0;
        Object mIDObj = null;
        int paramsCount = 0;
        if (urlRequest != null) {
            paramsCount = urlRequest.params.size();
             mIDObj = urlRequest.params.get("member_id");
             memberIDValid = (mIDObj == null || mIDObj.toString().isEmpty() || mIDObj.toString().equals("0")) ? 0 : 1;
        }
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.SCREEN, screenData.name + " | " + screenData.osController + " | setupScreenWithData " + (memberIDValid!=0 ? "Y " : "N ") + paramsCount);

        // The menu controller leaves the navigation progress bar untouched.
        if(!(this instanceof MenuViewController)) {
            navigationController.setProgressBar(this);
        }

        // bind fields
        screenItemsContainer = rootView.findViewById(R.id.gardafen_screen_items_container);
        footerItemsContainer = rootView.findViewById(R.id.gardafen_footer_items_container);
        stickyFooterShade = rootView.findViewById(R.id.gardafen_sticky_footer_shade);
        backgroundImage = rootView.findViewById(R.id.gardafen_screen_background);
        // Automation runs get fixed descriptions on the root and on the containers.
        if (ApiInstance.isAutomatedTesting) {
            // screenItemsContainer is used without a null check here and below when adding the
            // header and field views, so the layout must contain gardafen_screen_items_container.
            screenItemsContainer.setContentDescription(activity.getResources().getString(R.string.testing_screen_items_container));
            rootView.setContentDescription("_GardafenRootView");
            if (footerItemsContainer != null) {
                footerItemsContainer.setContentDescription(activity.getResources().getString(R.string.testing_footer_items_container));
            }
        }
        boolean isMyCare = this instanceof MyGardafenViewController;

        // A header is added only for a non-empty title, on screens that are not
        // MyGardafenViewController and lack TDScreenOptionHideTitle. It is added before any field
        // views so it stays the first child of the items container.
        if(screenData.title.isEmpty()==false && isMyCare==false && !screenData.params.contains("TDScreenOptionHideTitle")) {

                header = new HeaderLabel(this.activity);

                String headerText = screenData.title;

                // A dependent's screen shows title_for_dependent in place of the regular title.
                String dependentTitle = getDependentTitle();

                if (dependentTitle != null) {
                    headerText = dependentTitle;
                }

                header.setText(headerText);

                TextViewUtils.setTypography(header, Typography.Heading.LG);
                // A non-white, non-empty screen background switches the header text to white for
                // contrast.
                if(screenData.backgroundColor.isEmpty()==false && screenData.backgroundColor.equals("white")==false)
                    header.setTextColor(Color.WHITE);
                screenItemsContainer.addView(header);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                // addView assigns layout params to the header, so they exist by this point; the
                // top margin comes from Misc.getTopPadding.
                layoutParams.topMargin = Misc.getTopPadding(activity);
        }

        // Counts ConsultationMembers member_id fields with empty text; a non-zero count is logged
        // once after all fields are built.
        int countNotified = 0;
        for (Field field : screenData.fields) {
            // Fields with TDFieldOptionIgnore get no view at all, and the presence listeners skip
            // them too.
            if (!field.params.contains("TDFieldOptionIgnore")) {
                String fieldName = field.name;
                Logger.TDLogI(this," creating view for field name: " + fieldName + ", type: " + field.type + ", options: " + field.options + ", rules: " + field.rules + ", params: " + field.params + ", padding: " + field.padding);
                if(screenData.name.equals("ConsultationMembers") && fieldName.equals("member_id") && field.text.isEmpty()){
                    countNotified += 1;
                }
                // A null position makes the factory append the view after the existing children.
                uiFactory.createFieldView(screenItemsContainer, null, field);
            }
        }

        // Gets a copied list plus the live screen list; getAllFields from it is the list that the
        // presence checks iterate.
        fieldRulesManager = new FieldRulesManager(new ArrayList<Field>(screenData.fields), screenData.fields);
        // Runs the rules once now. Fields whose rules already pass stay, because
        // insertDropdownFields skips names already in screenData.fields; fields whose rules fail
        // are removed.
        this.handleFieldsPresence(fieldRulesManager.getAllFields());
        // Later dropdown selections and slider moves re-run the presence check against the same
        // field list.
        this.setUpListenersForFieldsPresence(screenData.fields);

        setScreenItemsContainerBottomPadding();

        if(countNotified>0){

            Map<String, String> eventData = new HashMap<>();
            eventData.put("debug", countNotified + " " + Misc.getDebugString());
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.SCREEN, "setupScreenWithData: member_id field empty text", eventData);
        }

        // Runs after all field views exist, so the last editable text field gets the IME action
        // and Enter handling.
        setLastFieldActionGo();

        // footer

        if (footerItemsContainer != null) {

            // Footer fields are appended in list order; ignored ones are skipped just as in the
            // body.
            for (int i = 0; i < screenData.footerFields.size(); i++) {
                Field footerField = screenData.footerFields.get(i);
                // footer fields
                if (!footerField.params.contains("TDFieldOptionIgnore")) {
                    String fieldName = footerField.name;
                    Logger.TDLogI(this," creating footer view for field name: " + fieldName + ", type: " + footerField.type + ", params: " + footerField.params + ", padding: " + footerField.padding);
                    uiFactory.createFieldView(footerItemsContainer, null, footerField);
                }
            }

            // A sticky footer gets the screen background colour so body content scrolling under it
            // is hidden.
            if(screenData.params.contains("TDScreenOptionStickyFooter")) {
                final int bgColor = ColorUtils.colorForColorString(activity,screenData.backgroundColor);
                footerItemsContainer.setBackgroundColor(bgColor);
                // stickyFooterShade is not null-checked, so sticky-footer screens need
                // gardafen_sticky_footer_shade in their layout. It is tinted to the screen
                // background so the shade blends into the sticky footer.
                stickyFooterShade.setColorFilter(bgColor);
            }
        }

        // Listeners go on before insertConditionalFields, so fields inserted by the initial pass
        // are wired the same way as later ones; insertDropdownFields calls this observation again
        // after each insertion.
        observeFieldsWithConditionals(screenData);

        // Initial pass: inserts conditional fields whose trigger field already holds a matching
        // value.
        insertConditionalFields(screenData);

        // background image

        if(screenData.backgroundImage.isEmpty()==false)
        {
            // A name with no matching drawable yields 0, which selects the placeholder image
            // below.
            backgroundImageResource = Misc.getImageResourceId(activity, screenData.backgroundImage);
            if(backgroundImage!=null) {
                if(backgroundImageResource!=0) {

                    // This one image fills the whole parent, and its view is told not to size
                    // itself.
                    if (screenData.backgroundImage.equals("best-doc-carousel-img")) {
                        backgroundImage.doNotSetSize =true;
                        ViewGroup.LayoutParams backgroundImageLayoutParams = backgroundImage.getLayoutParams();
                        backgroundImageLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        backgroundImageLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        backgroundImage.setLayoutParams(backgroundImageLayoutParams);
                    }

                    backgroundImage.setImageResource(backgroundImageResource);
                } else
                    backgroundImage.setImageResource(R.drawable.img_hp_bg_fpo);
                backgroundImage.setVisibility(View.VISIBLE);
            }
        }
        // The colour is parsed once here; an empty string falls back to white.
        if(screenData.backgroundColor.isEmpty()==false)
            backgroundColor = ColorUtils.colorForColorString(activity,screenData.backgroundColor);
        else
            backgroundColor = Color.WHITE;
        // Card screens get their own padding and an optional tap overlay.
        if(this.screenData.params.contains("TDScreenOptionIsCard"))
            cardSetupScreenWithData();
        // offsets
        View widthReterence = rootView;
        if(rootScrollView!=null)
            widthReterence = rootScrollView;
        widthReterence.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getWidth()!= width || v.getHeight()!= height) {
                    width = v.getWidth();
                    height = v.getHeight();

                    onSizeChanged(width,height);
                }
            }
        });

        // Applies the optional nav-bar overlay fields, action, icon and icon colour from screen
        // data.
        setNavBarOverlay();

        uiFactory.resolveScreenLayout();

        // Created last; any field state sent before this point is ignored.
        setUpFieldStateHandler();
    }

    /**
     * The event-state handler wraps the state handler, so the state handler must be created first.
     */
    private void setUpFieldStateHandler() {
        this.fieldStateHandler = createFieldStateHandler();
        this.fieldActionEventStatesHandler = createFieldEventStateHandler(fieldStateHandler);
    }

    /**
     * The lambda reads this.screenData each time it is invoked, so the view set it returns
     * reflects the fields present at that moment, including views inside nested fields through
     * FieldUtils.allViews.
     */
    protected IFieldStateHandler createFieldStateHandler(){
        return new FieldStateHandler(() -> {
            List<Field> allFields = ScreenUtils.getAllFields(this.screenData);
            List<View> allViews = new ArrayList<>();
            for (Field field : allFields) { allViews.addAll(FieldUtils.allViews(field)); }
            return new HashSet<>(allViews);
        }, createDefaultStateHandlersProvider());
    }

    /**
     * Subclasses may return a different event-state handler; the default forwards resulting states
     * to fieldStateHandler.
     */
    protected IFieldActionEventStatesHandler createFieldEventStateHandler(IFieldStateHandler fieldStateHandler){
        return new FieldActionEventStatesHandler(fieldStateHandler);
    }

    /**
     * Subclasses may supply their own default property handlers.
     */
    protected IPropertyDefaultHandlersProvider createDefaultStateHandlersProvider(){
        return PropertyDefaultHandlersProvider.Factory.create();
    }

    /**
     * Always returns the singleton; screen palettes are only added once it has been initialized.
     */
    private PaletteManager updatePaletteManager() {
        final PaletteManager paletteManager = PaletteManager.INSTANCE;
        final boolean isInitialized = PaletteManager.isInitialized();
        if(isInitialized) {
            paletteManager.addPalettesFromScreen(this.screenData);
        }
        return paletteManager;
    }

    //region Color Manager Methods
    @NonNull
    protected ColorManager createHeaderColorManager(@NonNull TDPalette palette){
        return createDefaultScreenColorManager(palette);
    }

    @NonNull
    protected ColorManager createScreenColorManager(@NonNull TDPalette palette){
        return createDefaultScreenColorManager(palette);
    }

    @NonNull
    protected ColorManager createFooterColorManager(@NonNull TDPalette palette){
        return createDefaultScreenColorManager(palette);
    }

    @NonNull
    private ColorManager createDefaultScreenColorManager(@NonNull TDPalette palette){
        return DefaultColorManagerFactory.createScreenColorManager(activity, palette);
    }
    //endregion



    /**
     * Set up the FloatingActionButton (FAB)
     */
    private void setUpFAB() {
        if (fab != null) {
            return;
        }

        Field floatingActionButtonField = new Field();
        floatingActionButtonField.type = "FAB";

        Object data = Misc.screenDataObject(screenData, "fab_field");
        floatingActionButtonField.data.put("FAB_FIELD", data);

        uiFactory.createFieldView((ViewGroup) rootView, null, floatingActionButtonField);

        // Assumes the factory produced a FloatingActionButton for type "FAB".
        fab = (FloatingActionButton) floatingActionButtonField.view;

        connectedViewCallback = new BottomElevationCalculator(fab);
    }

    /**
     * Set up listeners for fields presence for the given list of fields
     * @param pertinentFields The fields to set the listeners on
     */
    private void setUpListenersForFieldsPresence(List<Field> pertinentFields) {
        for (Field pertinentField : pertinentFields) {
            if (pertinentField.params.contains("TDFieldOptionIgnore")) {
                // Don't set a listener on the field if the TDFieldOptionIgnore param is present
                continue;
            }

            // Fetched per field, but it is the same manager list each time.
            List<Field> allFields = fieldRulesManager.getAllFields();

            String type = pertinentField.type;
            View view = pertinentField.view;
            // Set a listener on a field to react to the notification that the value of a field being changed.
            if (type.equals("formTextField") && view instanceof FormTextFieldContainer) {
                FormTextFieldContainer container = (FormTextFieldContainer) view;

                container.setDropDownSelectedListener(detail -> handleFieldsPresence(allFields));
            }

            // Set a listener on a slider to react to the notification that the progress of the slider as being changed.
            if (type.equals(FormSlider.TYPE) && view instanceof FormSlider) {
                FormSlider formSlider = (FormSlider) view;

                formSlider.setOnSeekBarProgressChangeListener((seekBar, progress) -> handleFieldsPresence(allFields));
            }
        }
    }

    /**
     * For every field that has rules, inserts the field after its preceding field when its rules
     * are met, and removes it otherwise.
     * @param pertinentFields The fields to handle presence logic for
     */
    private void handleFieldsPresence(List<Field> pertinentFields) {
        for (Field pertinentField : pertinentFields) {
            if (!pertinentField.rules.isEmpty()) {
                // Position in the rules manager's list, not in the screen container.
                int index = pertinentFields.indexOf(pertinentField);
                index = (index > 0) ? (index - 1) : 0;

                ArrayList<Field> fieldToInsert = new ArrayList<Field>() {
                    {
                        add(pertinentField);
                    }
                };

                // Asks the rules manager whether this field's rules currently pass, given the
                // other fields' values.
                boolean shouldInsertField = fieldRulesManager.checkRules(pertinentField.name);

                if (shouldInsertField) {
                    // Skipped inside insertDropdownFields when the field is still present, so
                    // repeated passing checks do not add duplicates.
                    insertDropdownFields(fieldToInsert, pertinentFields.get(index).view, false);

                    // We'll set a listener for fields' presence in order to know when a field is being changed
                    setUpListenersForFieldsPresence(fieldToInsert);
                } else {
                    removeDropdownFields(fieldToInsert);
                }
            }
        }
    }

    /**
     * Reads four optional screen-data entries, each applied on its own. Overlay fields are
     * replaced only by a non-empty array, and an icon name that matches no drawable is ignored.
     */
    private void setNavBarOverlay() {
        Object fieldsObj = Misc.screenDataObject(screenData,"nav_bar_overlay_fields");
        if (fieldsObj instanceof JSONArray) {
            JSONArray fieldsArray = (JSONArray) fieldsObj;
            if (fieldsArray.length() > 0) {
                // Cleared before parsing so repeated setup does not accumulate overlay fields.
                navBarOverlayFields.clear();

                ScreenParser.parseFields(navBarOverlayFields, fieldsArray, false, null, null);

                Logger.TDLogI(this, screenData.name + " contains " + navBarOverlayFields.size() + " nav bar overlay fields");
                navigationController.setNavBarOverlayFields(navBarOverlayFields, this);
            }
        }

        Object actionObj = Misc.screenDataObject(screenData,"nav_bar_overlay_action");
        if (actionObj instanceof JSONObject) {
            navigationController.setNavBarGlobalAction(ScreenParser.parseAction((JSONObject) actionObj));
        }

        Object iconObj = Misc.screenDataObject(screenData,"nav_bar_overlay_icon");
        if (iconObj instanceof String) {
            int iconId = Misc.getImageResourceId(activity, (String)iconObj);
            if (iconId != 0) {
                navigationController.setNavBarIconResource(iconId);
            }
        }

        Object iconColorObj = Misc.screenDataObject(screenData,"nav_bar_overlay_icon_color");
        if (iconColorObj instanceof String) {
            int iconColor = ColorUtils.colorForColorString(mainAct, (String)iconColorObj);
            navigationController.setNavBarIconColor(iconColor);
        }
    }

    /**
     * Stops the timer first so a scheduled refresh does not overlap the manual one;
     * refreshWasPulled(true) then schedules it again.
     */
    protected void swipeRefreshActivated() {
        stopRefreshTimer();
        refreshWasPulled(true);
    }

    /**
     * Child screens with a parent screen keep their padding. All other screens get zero left, top
     * and right padding and a bottom padding equal to the dimension plus the field top margin.
     */
    public void setScreenItemsContainerBottomPadding() {
        if (screenData.parentScreen != null) {
            return;
        }

        screenItemsContainer.setPadding(0, 0, 0, mainAct.pixDimen(R.dimen.gardafen_screen_items_container_bottom_padding) + FormFields.getFieldTopMargin(screenItemsContainer));
    }

    /**
     * The event that is triggered when a swipe refresh action is activated. The method will
     * either execute the refresh_action on the screen or stop the refreshing indicator.
     * @param userInteracted If the refresh was pulled by user
     */
    public void refreshWasPulled(boolean userInteracted) {
        Object actionObj = Misc.screenDataObject(screenData,"refresh_action");
        Action action = (actionObj instanceof JSONObject) ? ScreenParser.parseAction((JSONObject)actionObj) : null;

        Logger.TDLogI(this, "refreshWasPulled called, by user?: " + userInteracted + " action: " + action);

        if (action != null) {
            handleAction(action, null);
        } else if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()){
            swipeRefresh.setRefreshing(false);
        }

        if (userInteracted) {
            activateRefreshTimer();
        }
    }

    /**
     * Gives card screens more bottom padding when the last child is a call-to-action button. When
     * the screen has an action with a type and value, the whole card becomes tappable after its
     * first non-empty layout through a full-height overlay with a corner arrow and chevron.
     */
    private void cardSetupScreenWithData() {
        boolean hasCta = screenItemsContainer.getChildCount() != 0 &&
                screenItemsContainer.getChildAt(screenItemsContainer.getChildCount() - 1) instanceof CallToActionButton;

        // Set up cards view
        screenItemsContainer.setPadding(0, 0, 0, (hasCta)
                ? mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding)
                : mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding_no_button));

        // Check for a screen Action
        if (screenData.action != null && !screenData.action.type.isEmpty() && !screenData.action.value.isEmpty()) {
            // Make screen tap able
            final View outerContainer = (View)screenItemsContainer.getParent();
            outerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Skips layout passes that have not sized the container yet.
                    if (v.getHeight() == 0) {
                        return;
                    }
                    // Posted so the root has been measured before the overlay takes its height.
                    outerContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            // Show the background image
                            backgroundImage.setVisibility(View.VISIBLE);

                            // The overlay needs a FrameLayout root; this local shadows the
                            // rootView field.
                            final FrameLayout rootView = (FrameLayout) BaseViewController.this.rootView;
                            final RelativeLayout relativeLayout = new RelativeLayout(activity);
                            relativeLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    screenActionRequested();
                                }
                            });

                            /* Set the automation identity on the screenActionRequested tap tray if applicable. */
                            if(ApiInstance.isAutomatedTesting && screenData.name != null && screenData.name.contains("MyGardafen.EHRUpdate")) {
                                if(screenData.action.data != null) {
                                    relativeLayout.setContentDescription("_update_mhd|" + screenData.action.data.optString("member_name","").toUpperCase());
                                }
                            }
                            
                            // Height is fixed to the root's height at this moment, not tied to
                            // later size changes.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight());
                            relativeLayout.setLayoutParams(lp);
                            rootView.addView(relativeLayout);

                            // Add corner arrow
                            ImageView cornerArrow = new ImageView(activity);
                            RelativeLayout.LayoutParams cornerArrowLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cornerArrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            cornerArrowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            cornerArrow.setLayoutParams(cornerArrowLp);
                            cornerArrow.setImageResource(R.drawable.corner_arrow_purple);
                            // Corner arrow follows the bar colour; the chevron on top of it
                            // follows the background colour.
                            cornerArrow.setColorFilter(ColorUtils.colorForColorString(activity, screenData.barColor));
                            relativeLayout.addView(cornerArrow);

                            // Add carrot_fwd image
                            ImageView forwardCarrot = new ImageView(activity);
                            RelativeLayout.LayoutParams forwardCarrotLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            forwardCarrotLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            forwardCarrotLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            // Margins are in dp scaled by density; at density 2.0 these become 25
                            // px and 32 px.
                            forwardCarrotLp.rightMargin = Math.round(12.5f * ApiInstance.density);
                            forwardCarrotLp.bottomMargin = Math.round(16f * ApiInstance.density);
                            forwardCarrot.setLayoutParams(forwardCarrotLp);
                            forwardCarrot.setImageResource(R.drawable.icn_carrot_fwd_12);
                            forwardCarrot.setColorFilter(ColorUtils.colorForColorString(activity, screenData.backgroundColor));
                            relativeLayout.addView(forwardCarrot);
                        }
                    });

                    // Removed after the first non-zero layout, so the overlay is added only once.
                    outerContainer.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Initial pass over the screen's conditionals. For each trigger field present in the fields
     * map that reports a value, checks the value itself when it is a String, or each String value
     * when it is a HashMap.
     */
    private void insertConditionalFields(Screen screen) {
        // Check for fields with conditionals
        for (Conditional condition : screen.conditionals) {
            // Only fields present on the screen are checked
            if (fields.containsKey(condition.fieldName)) {
                View fieldView = fields.get(condition.fieldName);

                // Handle all cases
                if (fieldView instanceof FieldValueHandler) {
                    Object fieldValue = ((FieldValueHandler)fieldView).getFieldValue();

                    if (fieldValue instanceof HashMap) {
                        HashMap mapValue = (HashMap)fieldValue;

                        for (Object key : mapValue.keySet()) {
                            if ((key instanceof String && mapValue.get(key) instanceof String)) {
                                checkConditionalType(condition, (String)mapValue.get(key));
                            }
                        }
                    } else if (fieldValue instanceof String) {
                        checkConditionalType(condition, (String)fieldValue);
                    }
                }
            }
        }
    }

    /**
     * Decides insertion for one value. "equal" inserts on an exact match. "notEqual" with pipes
     * forbids every listed option, plus the empty string when the list ends with "|". No case
     * removes fields here, since this runs only for the initial pass.
     */
    private void checkConditionalType(Conditional conditional, String fieldValue) {
        // Based on the type, insert or delete fields
        switch(conditional.type) {
            case "equal": {
                boolean shouldInsertField = (fieldValue.equals(conditional.value));

                if (shouldInsertField) {
                    insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                }
                break;
            }

            case "notEqual": {

                // Example: value "a|b" with "c" stays true and inserts, while "a" turns false in
                // the loop below. "a|" with "" is false at once, because split drops trailing
                // empty strings and so the loop alone could not catch the empty case.
                boolean shouldInsertField = (!conditional.value.contains("|"))
                        ? !fieldValue.equals(conditional.value)
                        : !(conditional.value.endsWith("|") && fieldValue.equals(""));

                if (shouldInsertField && conditional.value.contains("|")) {
                    for (String option : conditional.value.split("\\|")) {
                        if (fieldValue.equals(option)) {
                            shouldInsertField = false;
                            break;
                        }
                    }
                }

                if (shouldInsertField) {
                    insertDropdownFields(conditional.fields, fields.get(conditional.fieldName), false);
                }

                break;
            }

            case "updateFieldValue": {
                if (conditional.value.equals(fieldValue)) {
                    for (Field field : conditional.fields) {
                        // Each named field must exist in the fields map as a FieldValueHandler;
                        // its value is replaced with that entry's text.
                        FieldValueHandler fieldView = (FieldValueHandler) fields.get(field.name);

                        fieldView.setFieldValue(field.text);
                    }
                }
                break;
            }
        }
    }

    /**
     * Attaches change listeners for every conditional's trigger field, so a change calls the
     * matching conditional handler. Called at setup and again after each insertion so new views
     * are wired too.
     */
    protected void observeFieldsWithConditionals(Screen screen) {
        // Check for fields with conditionals
        for (Conditional condition : screen.conditionals) {
            View fieldView = fields.get(condition.fieldName);

            // In the case of a container, observe its first child
            if (fieldView instanceof Container) {
                Container container = ((Container)fieldView);
                // A container is observed through its first child; an empty container is observed
                // as itself.
                if (container.getChildCount() > 0) {
                    fieldView = container.getChildAt(0);
                }
            }

            if (fieldView == null) {
                continue;
            }

            // Handle all cases
            if (fieldView instanceof FormTextFieldContainer) {
                FormTextFieldContainer container = (FormTextFieldContainer)fieldView;
                container.setItemChangedListener(() -> conditionalItemSelected(container.getField().name, container.getFieldValue()));
            } else if (fieldView instanceof FormCellWithSwitch) {
                FormCellWithSwitch fcws = (FormCellWithSwitch)fieldView;
                fcws.setOnCheckedChangeListener((buttonView, isChecked) -> conditionalSwitchItemSelected(fcws));
            } else if (fieldView instanceof FormRadioButtons) {
                FormRadioButtons buttons = (FormRadioButtons)fieldView;
                buttons.setSelectionChangeListener(() -> conditionalItemSelected(buttons.getField().name, buttons.getFieldValue()));
            } else if (fieldView instanceof FormCheckboxContainer) {
                FormCheckboxContainer container = (FormCheckboxContainer)fieldView;
                // For a checkbox group, only the option whose name equals the conditional's field
                // name gets the listener.
                CheckBoxFieldButton cbox = container.optionFields.get(condition.fieldName);
                if (cbox != null) {
                    cbox.setCheckedChangeListener((buttonView, isChecked) -> conditionalCheckboxItemSelected(condition, container, isChecked));
                }
            }
        }
    }

    /**
     * Finds the last editable text field, looking at top-level children and one level inside
     * tagged wrapper containers. Its keyboard shows Go when the screen has an action and no action
     * otherwise. Enter then runs the screen action unless handleInput takes over. Runs again after
     * insertions so the handling moves to the new last field.
     */
    public void setLastFieldActionGo() {
        FormTextFieldContainer lastFormTextField = null;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view.getTag(R.id.container_key) != null) {
                ViewGroup container = (ViewGroup)view;
                for (int j = 0; j < container.getChildCount(); j++) {
                    View v = container.getChildAt(j);
                    if (v instanceof FormTextFieldContainer) {
                        FormTextFieldContainer ftf = (FormTextFieldContainer)v;
                        if (ftf.isEditable() && ftf.getEditText() != null) {
                            lastFormTextField = ftf;
                        }
                    }
                }
            } else {
                if (view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer ftf = (FormTextFieldContainer)view;
                    if (ftf.isEditable() && ftf.getEditText() != null) {
                        lastFormTextField = ftf;
                    }
                }
            }
        }

        if (lastFormTextField != null && lastFormTextField.getEditText() != null) {
            if (screenData.action == null) {
                lastFormTextField.getEditText().setImeOptions(EditorInfo.IME_ACTION_NONE);
            } else {
                lastFormTextField.getEditText().setImeOptions(EditorInfo.IME_ACTION_GO);
            }
            final FormTextFieldContainer finalLastFormTextField = lastFormTextField;
            lastFormTextField.getEditText().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of Enter is acted on; consuming it stops the default Enter
                    // behaviour while a screen action exists.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        if (screenData.action != null) {
                            if (!handleInput(finalLastFormTextField)) {
                                handleAction(screenData.action, null);  // Handle input should override
                            }
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Default hides the keyboard and returns false, so Enter falls through to the screen action;
     * subclasses return true to handle the input themselves.
     */
    public boolean handleInput(FormTextFieldContainer textField) {
        Misc.hideSoftKeyboard(mainAct);
        return false; // Default to false..can be overridden
    }

    public View getRootView() {
        return rootView;
    }

    public URLRequest buildURLRequest() {
        return urlRequestBuilder.buildURLRequest();
    }

    public void addParamsToUrlRequest(URLRequest urlRequest) {
        urlRequestBuilder.addParamsToUrlRequest(urlRequest);
    }

    /**
     * Ignores out-of-range indexes. Otherwise it first fires an "onItemSelect" event carrying the
     * option's name through the field's event states, then runs the option's own action if it has
     * one.
     */
    public void dropDownItemSelected(FormTextFieldContainer tf, String option, int optionIndex) {
        Field field = tf.getField();
        List<FieldOption> options = field.options;

        if (optionIndex >= 0 && optionIndex < options.size()) {
            FieldActionEvent actionEvent = new FieldActionEvent("onItemSelect", options.get(optionIndex).name);

            handleActionEvent(actionEvent, FieldActionEventUtil.getActionEventStates(field));

            Action optionAction = options.get(optionIndex).action;

            if (optionAction != null) {
                handleAction(optionAction, field);
            }
        }
    }

    public String locationAlertTitle() {
        return ApiInstance.activityHelper.getLocalizedString("Let us know where you are");
    }

    public String locationAlertMessage() {
        return ApiInstance.activityHelper.getLocalizedString("Sharing your location can expedite your visit requests, help you find nearby pharmacies and enable helpful alerts.");
    }

    /* ----------------------------------
     *           Main Actions
     * ---------------------------------- */
    /**
     * Handle form item selection from checkbox group
     */
    public void conditionalCheckboxItemSelected(Conditional conditional, FormCheckboxContainer checkContainer, boolean status) {

        if (navigationController.isActionDisallowed()) {
            return; // Action is blocked
        }

        if (conditional == null) {
            return; // No conditional provided
        }

        if (conditional.type.equals("equal")) {
            if (status) {
                insertDropdownFields(conditional.fields, checkContainer, true);
            } else {
                removeDropdownFields(conditional.fields);
            }
        } else {
            removeDropdownFields(conditional.fields);
        }
    }

    /**
     * Handle form item selection from a switch cell
     */
    public void conditionalSwitchItemSelected(FormCellWithSwitch sender) {

        if (navigationController.isActionDisallowed()) {
            return; // Action is blocked
        }

        if (sender == null) {
            return; // No switch cell provided
        }

        for (Conditional conditional : screenData.conditionals) {

            if (!conditional.fieldName.equals(sender.getField().name)) {
                continue; // Field name does not match
            }

            else if (sender.getField() == null || sender.getField().options.size() == 0) {
                continue; // Field params/options missing or empty
            }

            if (conditional.type.equals("equal")) {
                if ((boolean) sender.isChecked()) {
                    insertDropdownFields(conditional.fields, sender, true);
                } else {
                    removeDropdownFields(conditional.fields);
                }
            } else {
                removeDropdownFields(conditional.fields);
            }
        }
    }

    /**
     * Handle form item selection.
     */
    public void conditionalItemSelected(String fieldName, String value) {
        if (navigationController.isActionDisallowed()) {
            return; // Action is blocked
        }

        Logger.TDLogI(this, "conditionalItemSelected, fieldName: " + fieldName + ", value: " + value + ", conditionals count: " + screenData.conditionals.size());

        for (Conditional conditional : screenData.conditionals) {

            View refView = null;

            if (!TextUtils.isEmpty(conditional.insertAfter)) {
                // The anchor must implement FieldValueHandler, since the check below casts it.
                refView = (View)fields.get(conditional.insertAfter);
            } else {
                refView = formTextFieldForConditional(conditional);
            }

            // Check if selected field is conditional
            if (!conditional.fieldName.equals(fieldName)) {
                continue; // Field name does not match
            }

            else if (refView == null || ((FieldValueHandler) refView).getField() == null) {
                continue; // Field params/options missing
            }

            else if (value == null) {
                continue; // Value is empty
            }

            // Selection affects fields conditionals?
            if (conditional.type.equals("equal")) {

                if (conditional.value.equals(value)) {
                    Logger.TDLogI(this, "conditionalItemSelected, equal INSERT " + value);
                    insertDropdownFields(conditional.fields, refView, true);
                } else {
                    Logger.TDLogI(this, "conditionalItemSelected, equal REMOVE " + value);
                    removeDropdownFields(conditional.fields);
                }

            } else if (conditional.type.equals("notEqual")) {

                Logger.TDLogI(this, "conditionalItemSelected, notEqual " + value);

                // Here shouldRemoveConditional true leads to insertion. Example: with "a|b", value
                // "c" inserts and "a" removes. With "a|", value "" removes. A value equal to the
                // whole rule string, such as "a|b", removes through the else branch.
                if (!conditional.value.equals(value)) {

                    boolean shouldRemoveConditional = true;

                    // For values which separated in rule by '|' presence in permissible values will result in removal
                    if (conditional.value.contains("|")) {

                        shouldRemoveConditional = !(conditional.value.endsWith("|") && value.equals(""));

                        if (shouldRemoveConditional) {
                            String[] notAllowedValues = conditional.value.split("\\|");
                            for (String notAllowedValue : notAllowedValues) {
                                if (value.equals(notAllowedValue)) {
                                    shouldRemoveConditional = false;
                                }
                            }
                        }
                    }

                    if (shouldRemoveConditional) {
                        insertDropdownFields(conditional.fields, refView, true);
                    } else {
                        removeDropdownFields(conditional.fields);
                    }

                } else {
                    removeDropdownFields(conditional.fields);
                }
            } else if (conditional.type.equals("runFieldAction")) {
                Logger.TDLogI(this, "conditionalItemSelected, runFieldAction " + value);
                View fieldView = fields.get(conditional.value);
                if (fieldView instanceof FieldValueHandler) {
                    ((FieldValueHandler)fieldView).conditionalFieldAction();
                }
            } else if (conditional.type.equals("updateFieldValue")) {
                Logger.TDLogI(this, "conditionalItemSelected, updateFieldValue " + value);
                if (conditional.value.equals(value)) {
                    // Each named field must be present in the fields map as a FieldValueHandler.
                    for (Field field : conditional.fields) {
                        ((FieldValueHandler) fields.get(field.name)).setFieldValue(field.text);
                    }
                }
            }
        }
    }

    /******************* Fields creation/removal *********************/

    /**
     * Remove fields that are inserted by a dropdown or switch
     */
    private void removeDropdownFields(List<Field> dropdownFields) {
        screenData.fields.removeAll(dropdownFields);

        for (Field dropdownField : dropdownFields) {
            // A name no longer in the map is skipped. Because a name leaves the map before its
            // dependents are handled, each name recurses at most once, even if conditionals refer
            // back to each other.
            View fieldView = fields.remove(dropdownField.name);

            if (fieldView == null) {
                continue;
            }

            int fieldIndex = -1;

            fieldIndex = screenItemsContainer.indexOfChild(fieldView);
            Logger.TDLogI(this, "removing conditional field with name: " + dropdownField.name +
                    " and index: " + fieldIndex);

            removeConditionalFieldsForFieldName(dropdownField.name);

            // A view that is not a direct child sits inside a wrapper, and the whole wrapper is
            // removed, including any other views it holds.
            if (fieldIndex == -1) {
                ViewGroup containerView = null;
                // Perhaps the view is inside of a sub-container?
                // Try to find the view in children sub-containers
                for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                    View dropdownConditional = screenItemsContainer.getChildAt(i);
                    if (dropdownConditional instanceof ViewGroup) {
                        if (((ViewGroup)dropdownConditional).indexOfChild(fieldView) != -1) {
                            containerView = (ViewGroup)dropdownConditional;
                        }
                    }
                }
                if (containerView != null) {
                    screenItemsContainer.removeViewInLayout(containerView);
                }
            } else {
                screenItemsContainer.removeViewInLayout(fieldView);
            }
        }

        screenItemsContainer.requestLayout();
    }

    private void removeConditionalFieldsForFieldName(String fieldName) {
        for (Conditional conditional : screenData.conditionals) {
            if (conditional.fieldName.equals(fieldName)) {
                removeDropdownFields(conditional.fields);
            }
        }
    }

    /**
     * Insert new field to screen view
     */
    public void insertField(Field field, Field refField) {

        if (fields.containsKey(field.name)) {
            return; // Field already exist
        }

        if (refField.view == null) {
            return;
        }

        int fieldIndex = 0;

        // If the anchor's parent is a tagged wrapper, the wrapper's index is the anchor position.
        if (((View)refField.view.getParent()).getTag(com.gardafen.members.sdk.R.id.container_key) != null) {
            fieldIndex = screenItemsContainer.indexOfChild((View)refField.view.getParent());
        } else {
            // A view inside a wrapper (a label in its container) counts as the wrapper's child of
            // the screen container.
            View refView = refField.view;
            while (refView.getParent() != screenItemsContainer) refView = (View) refView.getParent();
            fieldIndex = screenItemsContainer.indexOfChild(refView);
        }

        fieldIndex++;
        uiFactory.createFieldView(screenItemsContainer, fieldIndex, field);
    }

    /**
     * Remove field from screen view
     */
    public void removeField(String fieldName) {
        View fieldView = fields.get(fieldName);
        int fieldIndex = -1;

        Field field = null;
        if (fieldView instanceof FieldValueHandler) {
            field = ((FieldValueHandler) fieldView).getField();
        }
        fields.remove(fieldName);
        if (fieldView == null) {
            return;
        }

        fieldIndex = screenItemsContainer.indexOfChild(fieldView);
        if (fieldIndex != -1) {
            screenItemsContainer.removeView(fieldView);
            if(field != null && screenData.fields.contains(field)) {
                screenData.fields.remove(field);
            }
            return;
        }

        // Reaching here requires a footer container.
        fieldIndex = footerItemsContainer.indexOfChild(fieldView);

        if (fieldIndex != -1) {
            footerItemsContainer.removeView(fieldView);
            if(field != null && screenData.footerFields.contains(field)) {
                screenData.footerFields.remove(field);
            }
        }
    }

    /**
     * Insert new fields to dropdown
     */
    private void insertDropdownFields(List<Field> fieldsToAdd, View refView, boolean delay) {
        int fieldIndex = 0;

        if (refView != null && refView.getParent() != null) {
            // A view in a tagged wrapper is positioned by its wrapper; otherwise by the view
            // itself.
            if (((View) refView.getParent()).getTag(com.gardafen.members.sdk.R.id.container_key) != null) {
                fieldIndex = screenItemsContainer.indexOfChild((View) refView.getParent());
            } else {
                fieldIndex = screenItemsContainer.indexOfChild(refView);
            }
        }

        // An anchor not found among the children places the insertion relative to the last child.
        if (fieldIndex == -1) {
            fieldIndex = screenItemsContainer.getChildCount() - 1;
        }

        // Do not insert conditional if at least one field name exists
        for (Field field : fieldsToAdd) {
            // All-or-nothing: one existing name cancels the whole batch.
            Field someField = Field.getFieldByName(screenData.fields, field.name);
            if (someField != null) {
                return;
            }
        }

        ViewGroup parentView;

        if (!delay) {
            parentView = screenItemsContainer;
            setLastFieldActionGo();
            onDropDownFieldsInserted(fieldsToAdd);
        } else {
            DropdownOptionsLayout layout = new DropdownOptionsLayout(mainAct);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Skips any dropdown layouts already waiting at that spot, so several pending batches
            // stay in order.
            int pos = getConditionalFinalPosition(fieldIndex + 1);
            screenItemsContainer.addView(layout, pos);
            parentView = layout;

            layout.setOnLayoutActionsListener(new DropdownOptionsLayout.LayoutActionsListener() {
                @Override
                public void onMeasured() {
                }

                @Override
                public void onExpanded() {
                    // Order fields as written in JSON
                    int localFieldIndex = screenItemsContainer.indexOfChild(parentView);
                    // Always takes child 0 and places it at a growing index, which keeps the JSON
                    // order. Example: children A, B at wrapper index 5 become A at 5, B at 6, and
                    // then the empty wrapper is removed.
                    int childCount = parentView.getChildCount();
                    for (int i = 0; i < childCount; ++i) {
                        View childView = parentView.getChildAt(0);
                        parentView.removeView(childView);
                        screenItemsContainer.addView(childView, localFieldIndex);

                        // For next child item
                        localFieldIndex++;
                    }
                    screenItemsContainer.removeView(parentView);

                    // Append fields to target list
                    setLastFieldActionGo();
                    onDropDownFieldsInserted(fieldsToAdd);
                }
            });;
        }

        int insertFieldPos = 0;
        // Inside a new wrapper, creation starts at its first slot; without an anchor it starts at
        // the container's top.
        if (delay || refView == null) {
            insertFieldPos = 0;
        } else {
            insertFieldPos = fieldIndex + 1;
        }

        // Create views
        for (int i = 0; i < fieldsToAdd.size(); i++) {
            Field newField = fieldsToAdd.get(i);

            String name = newField.name;
            String type = newField.type;
            ArrayList<String> params = newField.params;

            Logger.TDLogI(this, " inserting conditional field: " + name + ", type: " + type + ", params: " + params);

            // A single inserted field is marked as a single dropdown conditional
            if (fieldsToAdd.size() == 1) {
                if (!params.contains("TDFieldOptionSingleConditional")) {
                    params.add("TDFieldOptionSingleConditional");
                }
                if (!params.contains("TDFieldOptionDropdownConditional")) {
                    params.add("TDFieldOptionDropdownConditional");
                }
            }

            // Opening via switch
            if (type.equals("formTextField") && refView instanceof FormCellWithSwitch) {
                params.add("TDFieldOptionDropdownConditional");

                // If this first index on list, hide with switch
                if (i == 0) {
                    params.add("TDFieldOptionDropdownFirst");
                }


                // We must remove some margins
                Padding tempPadding = newField.padding;
                tempPadding.top = 0f;
                tempPadding.bottom = 0f;
                newField.topMargin = 0;
            }

            // Opening via switch
            if (type.equals("cellWithSwitch") && refView instanceof FormCellWithSwitch) {
                params.add("TDFieldOptionDropdownConditionalSwitch");

                // If this first index on list, hide with switch
                if (i == 0) {
                    params.add("TDFieldOptionDropdownFirst");
                }

                // We must remove some margins
                Padding tempPadding = newField.padding;
                tempPadding.top = 0f;
                tempPadding.bottom = 0f;
                newField.topMargin = 0;
            }

            boolean wasFieldCreated = uiFactory.createFieldView(parentView, insertFieldPos, newField);

            // The position advances only for views actually created, so a skipped field leaves no
            // gap.
            if (wasFieldCreated) {
                insertFieldPos++;
            }
        }

        // Add new fields to memory
        int dropdownIndex = 0;
        // Model order follows the view: the fields go right after the anchor's Field in
        // screenData.fields. When the anchor is not found they land at index 1.
        for (int i = 0; i < screenData.fields.size(); i++) {
            Field field = screenData.fields.get(i);
            if (field.view != null && field.view.equals(refView)) {
                dropdownIndex = i;
                break;
            }
        }

        screenData.fields.addAll(dropdownIndex + 1, fieldsToAdd);

        // Wires conditional listeners on any trigger fields just created.
        observeFieldsWithConditionals(screenData);
    }

    /**
     * Only a text field or radio group can serve as its own anchor; other views give null and the
     * conditional is skipped.
     */
    private View formTextFieldForConditional(Conditional conditional) {
        View fieldView = fields.get(conditional.fieldName);
        if (fieldView instanceof FormTextFieldContainer || fieldView instanceof FormRadioButtons) {
            return fieldView;
        } else {
            return null;
        }
    }

    /**
     * Returns the first index at or after the given one not occupied by a DropdownOptionsLayout.
     * Example: with wrappers at 5 and 6, index 5 yields 7. Past the last child getChildAt returns
     * null, so the index is returned and the layout is appended.
     */
    private int getConditionalFinalPosition(int index) {
        // Skip past dropdown layouts already placed at this position
        View aChild = screenItemsContainer.getChildAt(index);
        if (aChild instanceof DropdownOptionsLayout) {
            return getConditionalFinalPosition(index + 1);
        }
        return index;
    }

    /* ----------------------------------
     *           Helper Methods
     * ---------------------------------- */

    public boolean isHome() {
        return screenData.params.contains("TDScreenOptionIsHome");
    }

    public boolean isBarHidden() {
        // MyGardafenViewController never shows the bar; other screens hide it with
        // TDScreenOptionNoBar.
        if (this instanceof MyGardafenViewController || (screenData != null && screenData.params.contains("TDScreenOptionNoBar"))) {
            return true;
        } else {
            return false;
        }
    }

    /****** Private Helpers *******/

    private void handleTrackedAction(Field field, Action action) {
        if (field != null
                && field.params.contains("TDFieldOptionTrackAction")
                && ApiInstance.activityHelper != null) {

            String screenName = (action.screen == null || action.screen.name.isEmpty()) ?
                    "N/A" : action.screen.name;

            String fieldName = (action.field == null || action.field.name.isEmpty()) ?
                    "N/A" : action.field.name;

            String fieldTitle = (action.field == null || action.field.title.isEmpty()) ?
                    "N/A" : action.field.title;

            ApiInstance.activityHelper.trackEvent(fieldName, screenName, fieldTitle);
        }

        trackActionEvents(action);
        handleTrackingDimension(action);
    }

    /**
     * Sets an analytics dimension from action.data.tracking_dimension. A missing or zero id is
     * ignored. Without a value, the named url_param is read from a freshly built request, which
     * also replaces urlRequest. Example: {"id":3,"url_param":"plan"} with plan=gold in the params
     * sets dimension 3 to "gold".
     */
    private void handleTrackingDimension(@NonNull Action action) {
        JSONObject jsonResp = action.data;

        if (jsonResp == null) {
            return;
        }

        JSONObject trackingDimension = jsonResp.optJSONObject("tracking_dimension");
        if (trackingDimension == null) {
            return;
        }

        Logger.TDLogI(this, "action tracking dimension data: " + trackingDimension);

        int id = trackingDimension.optInt("id");
        if (id == 0) {
            return;
        }

        String value = trackingDimension.optString("value");

        // If no value returned in response, attempt to find param in URLRequest
        if (value.isEmpty()) {
            // Refresh url request
            urlRequest = buildURLRequest();
            String param = trackingDimension.optString("url_param");
            Object paramVal = urlRequest.params.get(param);

            if (paramVal != null) {
                value = paramVal.toString();
            } else {
                // No param found, return
                return;
            }
        }

        ApiInstance.setTrackingDimension(id, value);
    }

    // Track the action under its own tracking key
    private void trackActionEvents(Action action) {
        // Sent with the action's tracking key and "N/A" for screen and title.
        if (action.shouldTrackAction()) {
            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackEvent(action.trackingKey, "N/A", "N/A", true);
            }
        }
    }

    /**
     * Two-argument form keeps the navigation-disallowed check in place.
     */
    @Override
    public void handleAction(Action action, Field target) {
        handleAction(action, target, false);
    }

    /**
     * Only "url" actions do anything. The payload message has its HTML stripped, falls back to a
     * loading text, and is shown in a HUD with the payload. A forgot-password-token URL first logs
     * the current user out. payload must contain "value".
     */
    public void handleNotificationAction(Action action, HashMap<String, Object> payload) {
        Logger.TDLogI(this, "handleNotificationAction " + action.type + " | " + action.value);
        if (action.type.equals("url")) {
            try {
                String urlStr = payload.get("urlString").toString();
            } catch (NullPointerException exception) {

            }
            String message = "";

            if (payload.containsKey("message")) {
                Spanned result = Html.fromHtml(payload.get("message").toString());
                message = result.toString();
            }

            if (message.isEmpty()) {
                message = ApiInstance.activityHelper.getLocalizedString("We are loading your request.");
            }

            String url = payload.get("value").toString();
            if (url.contains("screens/authentication/forgot_password_token")) {
                // Reloads the stored user so the null check below reflects it.
                ApiInstance.data.currentUser();
                if (ApiInstance.currentUser != null) {
                    mainAct.logOutUser(false);
                }
            } else if (url.contains("screens/one_click_video")){
                // Do nothing
            }
            mainAct.showHUDView(this, null, message, payload, action, null);
        }
    }

    @NotNull
    @Override
    public Screen getScreen() {
        return screenData;
    }

    @NotNull
    @Override
    public LinkedHashMap<String, View> getFields() {
        return fields;
    }

    @Nullable
    @Override
    public URLRequest getUrlRequest() {
        return urlRequest;
    }

    @Override
    public void setUrlRequest(@Nullable URLRequest urlRequest) {
        this.urlRequest = urlRequest;
    }

    @Nullable
    @Override
    public URLResponse getUrlResponse() {
        return urlResponse;
    }

    @Override
    public void setUrlResponse(@Nullable URLResponse urlResponse) {
        this.urlResponse = urlResponse;
    }

    @NotNull
    @Override
    public HashMap<String, Object> getSelectedData() {
        return selectedData;
    }

    @NotNull
    @Override
    public MainActivity getMainAct() {
        return mainAct;
    }

    @NotNull
    @Override
    public ActivityBase getActivity() {
        return activity;
    }

    @NotNull
    @Override
    public NavigationController getNavigationController() {
        return navigationController;
    }

    /**
     * Lets helpers and subclasses create field views through the same factory as setup.
     */
    public boolean createViewForField(ViewGroup parent, Integer position, Field field) {
        return uiFactory.createFieldView(parent, position, field);
    }

  // Handles an action triggered by a field or by the screen. bypassNavCheck skips the check
  // for whether the navigation controller currently disallows actions.
  @Override
  public void handleAction(@Nullable Action action, @Nullable Field actionField, boolean bypassNavCheck) {
    // Logs and returns on a null action before any focus or keyboard change.
    if ( action == null ) {
      Logger.TDLogE(this, " handleAction: NULL action");
      return;
    }

    if (!bypassNavCheck && navigationController != null && navigationController.isActionDisallowed())
    {
      return;
    }

    // The focused view is recorded before focus is cleared from every field, so restoreFocus can
    // return to it afterwards.
    lastFocusedControlView = activity.getCurrentFocus();
    clearViewsFocus(fields);

    // Chat screens keep their keyboard open while actions run.
    if(!(this instanceof BaseChatViewController)) {
      Misc.hideSoftKeyboard(activity);
    }

    if(navigationController != null) {
      navigationController.onWindowFocusChanged(false);
    }

    // Overlay fields show the overlay's spinner; the field is then dropped so the rest of the
    // method treats this as a screen-level action.
    if ( (actionField != null) && (navBarOverlayFields.contains(actionField)) ) {
      navigationController.getNavBarOverlayLayout().startActivityIndicatorView();
      actionField = null;
    }

    String fieldString = "[ no field ]";
    if ( actionField != null ) {
      fieldString = "field: " + actionField.name;
      if ( actionField.action != null ) {
        fieldString += " " + actionField.action.type + " : " + actionField.action.value;
      } else {
        fieldString += " no field action";
      }
    }

    Logger.TDLogI(this, " handleAction type: " + action.type + ", value: " + action.value + " | " + fieldString);
    ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "handleAction type: " + action.type + ", value: " + action.value + " | " + fieldString);
    // Reports the action as initiated before any handling or dialog dismissal.
    ApiInstance.actionTrigger(action, ActionTrigger.INITIATED, this);

    // look for a CallToActionButton with the same action.
    Field foundField = actionField;

    // With no field, the first call-to-action button whose action has the same type and value
    // stands in as the field. Example: a screen action {url, "next"} picks up the CTA declaring
    // {url, "next"}, so its spinner and selected data apply.
    if ( foundField == null ) {
      Iterator iterator = fields.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, View> nextView = (Map.Entry<String, View>) iterator.next();
        if (nextView.getValue() instanceof CallToActionButton) {
          CallToActionButton cta = (CallToActionButton) nextView.getValue();
          if ((cta.getField().action != null) && ( action.type != null ) && ( action.value != null ) &&
              ( (cta.getField().action.type != null) && (cta.getField().action.value != null) ) &&
              ( cta.getField().action.type.equals(action.type) && cta.getField().action.value.equals(action.value))
            ) {
            foundField = cta.getField();
            break;
          }
        }
      }

      // Track the action when the screen opts in
      if (screenData.params.contains("TDScreenOptionTrackAction")
          && ApiInstance.activityHelper != null)
      {
        ApiInstance.activityHelper.trackEvent(screenData.name,action.type,action.value);
      }
    }

    final Field field = foundField;

    // if this action is from a selection field, set the selected in the lookup for the
    // url request data field.
    if (( field != null ) &&
        ( field.view instanceof CallToActionButton )) {
      // An empty name or text leaves the earlier selectedData in place; on ConsultationMembers an
      // empty member_id is logged as well.
      if ((field.name.isEmpty()) || (field.text.isEmpty(  ))) {
        if ( field.name.equals("member_id")) {
          if ( screenData.name.equals("ConsultationMembers")) {
            Map<String, String> params = new HashMap<>();
            params.put("debug", Misc.getDebugString());
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "url_request_data: member_id empty text", params);
          }
        }
      } else {
        // Any other CTA replaces selectedData wholesale, e.g. {"url_request_data": {"member_id":
        // "34"}}.
        selectedData.clear();
        HashMap<String,Object> data = new HashMap<>();
        data.put(field.name,field.text);
        selectedData.put("url_request_data", data);

        Logger.TDLogI(this, " handleAction set selectedData: " + selectedData);
      }
    }

    // handle tracked actions just before any possible dialogs being triggered
    handleTrackedAction(field, action);

    // If the action asks for it, dismiss dialog views first
    if (action.preNavigation.contains("TDActionNavDismissDialog"))
    {
      mainAct.dismissDialog();
    }
    else if (action.preNavigation.contains("TDActionNavDismissDialogAsync"))
    {
      final Field finalField = field;
      mainAct.dismissDialog(   () ->
      {
        final Action finalAction = action;
        final Action processedAction = finalAction;

        // recursive call after the dialog has been dismissed - remove the async while we do this
        processedAction.preNavigation.remove("TDActionNavDismissDialogAsync");
        this.handleAction(finalAction, finalField, bypassNavCheck);
        return null;
      });
      return;
    }

    // Check for an action handler. If null, fall back
    IActionHandler actionHandler = actionHandlerFactory.getActionHandler(action, field);
    if (actionHandler != null)
    {
      actionHandler.handleAction();
    }
    else
    {
      // Opens the named screen as a modal. Validation runs first when required; the new controller
      // gets the current request, response and action data. progress -1 marks it modal, which
      // makes backNavigationAllowed false.
      if (action.type.equals("modal_screen")) {
        mainAct.hideError(    );

        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        BaseViewController vc = Screen.loadScreenByIdentifier( activity, action.value, buildURLRequest(), urlResponse, action.data);
        if (vc != null) {
          vc.screenData.modalDelegate = this;
          vc.screenData.progress = -1;

          // these screens report back to this controller through their delegate
          if ( vc instanceof ConsultationDermIntakeViewController ) {
            vc.screenData.delegate = this;
          }

          if ( vc instanceof AddTreatmentViewController ) {
            vc.screenData.delegate = this;
          }
          if ( vc instanceof SearchTreatmentViewController ) {
            vc.screenData.delegate = this;
          }
          if ( vc instanceof DoctorsListEHRViewController) {
            vc.screenData.delegate = this;
          }

          navigationController.showModalScreen(vc, null);
        } else {
          Logger.TDLogE(this, " ERROR: no screen found for indentifier: " + action.value);
        }
      } else if (action.type.equals("document")) {
        handleDocumentAction(action,field, null);
      } else if (action.type.equals("base64_document")) {
        handleBase64DocumentAction(action, null);
      } else if (action.type.equals("call")) {
        // Shows a "Call" alert for the number and dials it when Okay is tapped, asking for
        // CALL_PHONE first when needed.
        final Action callAction = action;

        String barColor = this.screenData.barColor;

        // Only dashes and parentheses are removed; "(12) 34-56" becomes "12 3456", keeping the
        // space.
        final String phone = callAction.value.replace("-", "").replace("(", "").replace(")", "");
        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = barColor;
        // A white or empty bar colour falls back to the screen background, or to lightBlue when
        // that is white or clear.
        if (( barColor.isEmpty() ) ||
            ( barColor.equalsIgnoreCase("white")) ) {
          if ( (!screenData.backgroundColor.equalsIgnoreCase("white")) &&
            (!screenData.backgroundColor.equalsIgnoreCase("clear"))) {
            okField.color = screenData.backgroundColor;
          } else {
            okField.color = "lightBlue";
          }
        }
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {

            final Intent dialIntent =  new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phone));
            dialIntent.setData(Uri.parse("tel:" + phone));

            int perm = mainAct.checkSelfPermission(Manifest.permission.CALL_PHONE);

            if( perm == PackageManager.PERMISSION_GRANTED ) {
              makePhoneCall(dialIntent, callAction);
              return;
            } else {

              // The callback must be registered before requesting, so the result reaches this
              // flow; a denial clears skipAuthPrompt and shows an error.
              mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                  mainAct.skipAuthPrompt = true;
                  // Called with the result of the permission request once the user
                  // accepts or denies it
                  switch (requestCode) {
                    // request code of the CALL_PHONE permission request below
                    case 34567: {
                      // Request for phone call
                      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        makePhoneCall(dialIntent, callAction);
                      } else {
                        // If user press deny
                        mainAct.skipAuthPrompt = false;
                        activity.showError( ApiInstance.activityHelper.getLocalizedString("Phone permission denied"));
                      }
                    }
                  }
                }
              });

              // Set before the system permission dialog appears and set again when the result
              // arrives.
              mainAct.skipAuthPrompt = true;

              mainAct.requestPermissions(new String[]{Manifest.permission.CALL_PHONE},34567);

              return;

            }

          }
        };
        otherButtons.add(okField);

        // Any current alert is dismissed first and the call alert is shown from its dismissal
        // callback.
        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
          @Override
          public void onAlertViewDismissed() {
            mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Call"), null, callAction.value, mainAct.getString(android.R.string.cancel), otherButtons, false, null);
          }
        });
      } else if (action.type.equals("webview"))  {

        mainAct.hideError(    );

        // Shows the URL in a modal web view with Done in place of Cancel; links load inside the
        // view because shouldOverrideUrlLoading returns false.
        navigationController.showWebViewModal(action.value, new NavigationController.WebViewHandler() {

          @Override
          public void onViewInflated(View view) {
            View cancelView = view.findViewById(R.id.modal_webview_cancel_button);

            // Hide the cancel button since the web view will display a done button
            cancelView.setVisibility(View.GONE);

            View doneView = view.findViewById(R.id.modal_webview_done_button);
            doneView.setVisibility(View.VISIBLE);

            doneView.findViewById(R.id.modal_webview_done_button).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                navigationController.hideModalScreen();
              }
            });
          }

          @Override
          public void onPageStarted(View view, WebView webView, String url) {

          }

          @Override
          public void onPageFinished(View view, WebView webView, String url) {

          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
          }
        });
      } else if (action.type.equals("idVerification")) {

        mainAct.hideError(    );
        // Identity verification goes through the activity only when the network is available.
        if ( Misc.isNetworkAvailable(activity) ) {
          mainAct.onFidoAuthAction(action);
        } else {
          displayNoInternetError();
        }

      } else if (action.type.equals("openUrl")) {
        openUrlAction(action,this);
      } else if (action.type.equals("pushAlert")) {
        // Shows an alert built from action.data and does nothing without message_text. An action
        // button appears only when both "action" and "value" are given and runs that action with
        // the same data. Otherwise, with no explicit cancel title, the single button is relabelled
        // OK.
        Logger.TDLogI(this, " handleAction type: pushAlert, params: " + action.data);
        if (action.data == null) {
          return;
        }
        String message = action.data.optString("message_text");
        if (message.isEmpty()) {
          return;
        }
        String alertTitle = action.data.optString("alert_title");
        if (alertTitle.isEmpty()) {
          alertTitle = ApiInstance.activityHelper.getLocalizedString("Alert");
        }
        String cancelButtonTitle = action.data.optString("cancel_button_title");
        if (cancelButtonTitle.isEmpty()) {
          cancelButtonTitle = ApiInstance.activityHelper.getLocalizedString("Not now");
        }
        String actionButtonTitle = action.data.optString("action_button_title");
        if (actionButtonTitle.isEmpty()) {
          actionButtonTitle = activity.getString(android.R.string.ok);
        }
        String actionButtonImage = action.data.optString("action_button_image");
        String actionType = action.data.optString("action");
        String actionValue = action.data.optString("value");

        ArrayList<Field> buttons = new ArrayList<>();
        if ((!actionValue.isEmpty()) && (!actionType.isEmpty())) {
          final Field actionButtonField = new Field();
          actionButtonField.title = actionButtonTitle;
          actionButtonField.color = "purple";
          actionButtonField.image = actionButtonImage;

          final Action fieldAction = new Action();
          actionButtonField.action = fieldAction;

          fieldAction.type = actionType;
          fieldAction.value = actionValue;
          fieldAction.data = action.data;

          buttons.add(actionButtonField);
        } else if (action.data.optString("cancel_button_title").isEmpty()) {
          cancelButtonTitle = activity.getString(android.R.string.ok); // In case no other fields
        }

        mainAct.showAlertView(alertTitle, null, message,
            cancelButtonTitle, buttons, false, null);
      } else if (action.type.equals("createField")) {
        BaseViewControllerUtils.createField(this, action.data);
      } else if (action.type.equals("deleteField")) {
        BaseViewControllerUtils.deleteField(this, action.data);
      } else if (action.type.equals("alert")) {
        String message = action.value;

        String alertColor = this.screenData.barColor;
        if ((alertColor.isEmpty()) ||
            (alertColor.equals("white")) ) {
          alertColor = "lightBlue";
        }

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = alertColor;
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            mainAct.dismissAlertView(true);
          }
        };

        otherButtons.add(okField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("We're sorry"), null, message,
            null, otherButtons, false, null);
      } else if (action.type.equals("gardafenHelp")) {

        String message = action.value;

        String alertColor = this.screenData.barColor;
        if ((alertColor.isEmpty()) ||
            (alertColor.equals("white")) ) {
          alertColor = "lightBlue";
        }

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = alertColor;
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            mainAct.dismissAlertView(true);
          }
        };
        otherButtons.add(okField);

        final Field callField = new Field();
        callField.title = ApiInstance.activityHelper.getLocalizedString("Call %s", ApiInstance.activityHelper.getDisplayPhone());
        callField.color = alertColor;
        callField.image = "icn-phonenumber";
        callField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            final Action callActionField = new Action();
            callActionField.type = "call";
            callActionField.value = ApiInstance.activityHelper.getDisplayPhone();

            mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
              @Override
              public void onAlertViewDismissed() {
                handleAction(callActionField, null);
              }
            });
          }
        };
        otherButtons.add(callField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("We're sorry"), null, message,
            null, otherButtons, false, null);
      } else if (action.type.equals("gardafenAppStore")) {

        final String appPackageName = mainAct.getPackageName();

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = this.screenData.barColor;
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            mainAct.dismissAlertView(true);
            try {
              mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
              mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
          }
        };
        otherButtons.add(okField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Play Store"), null, ApiInstance.activityHelper.getLocalizedString("\"You will be redirected to the Google Play Store.\""),
            activity.getString(android.R.string.cancel), otherButtons, false, null);
      } else if (action.type.equals("rateApp")) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            // Received the `ReviewInfo` object
            final ReviewInfo reviewInfo = task.getResult();
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(task1 -> {
              // The flow has finished; the app flow continues regardless of the result.
            });
          }
        });
      } else if (action.type.equals("enableField")) {

        List<Field> allFields = new ArrayList<>(screenData.fields);
        allFields.addAll(screenData.footerFields);
        for (Field otherField : allFields)
        {
          if (otherField.name.equals(action.value))
          {
            if (otherField.view instanceof CallToActionButton)
            {
              ((CallToActionButton)otherField.view).setEnabled(true);
            }
          }
        }
      } else if (action.type.equals("appStore")) {

        try {
          mainAct.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + action.value)));
        } catch ( android.content.ActivityNotFoundException anfe) {
          mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + action.value)));
        }
      } else if ( action.type.equals("selector")) {

        // Runs the named selector after optional validation; an empty value is ignored.
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }

        if ( !action.value.isEmpty() ) {
          invokeSelector(action, field);
        }
      } else if (action.type.equals("update_consult")) {
        // attempt to log into the incoming video consult.

        if ( action.data == null ) {
          return;
        }
        String consultationId = action.data.optString("consultation_id");
        String consultStatus = action.data.optString("consult_status");

        if ( (consultationId.isEmpty()) ||
            (consultStatus.isEmpty()) ) {
          return;
        }

        Logger.TDLogI(this, " handleAction, update_consult, consultation id: " + consultationId + ", status: " + consultStatus);

        if ( consultStatus.equalsIgnoreCase("Cancelled") ) {
          String statusText = action.data.optString("status_text");
          if ( statusText.isEmpty() ) {
            statusText = ApiInstance.activityHelper.getLocalizedString("Your visit has been cancelled.");
          }

          Action gardafenHelpAction = new Action();
          gardafenHelpAction.type = "gardafenHelp";
          gardafenHelpAction.value = statusText;

          handleAction(gardafenHelpAction, null);
        }

        boolean appLaunchedFromNotification = action.data.optBoolean("push_from_notification");
        Logger.TDLogI(this, " handleAction, appLaunchedFromNotification: " + appLaunchedFromNotification);
        if ( appLaunchedFromNotification ) {
          // if it's cancelled or completed, do not load the URL
          if ( (consultStatus.equalsIgnoreCase("Cancelled")) ||
               (consultStatus.equalsIgnoreCase("Completed")) ) {
            return;
          }

          // The action object is changed in place, so the re-entry below takes the "url" branch.
          action.type = "url";
          try {
            JSONObject jsonObject = new JSONObject(action.data.toString());
            jsonObject.put("message", "Loading your video visit");
            jsonObject.put("showHUD", true);

            action.data = jsonObject;
          } catch (JSONException e) {
          }
          handleAction(action,null);
        } else {

          if ((ApiInstance.videoConsultRunning) && (mainAct.videoRoomViewController != null)) {

            int incomingConsultId = action.data.optInt("consultation_id");
            int currentConsultId = (int) mainAct.videoRoomViewController.consultId;

            // Example: running consult 10 and incoming 12 shows the join alert; incoming 10 does
            // nothing.
            if ( incomingConsultId != currentConsultId ) {
              joinVideoAlert(action.data);
            }
          } else {
            joinVideoAlert(action.data);
          }
        }
      } else if (action.type.equals("url")) {
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        if(Misc.isNetworkAvailable(activity)) {
          //build up response data into url req data
          if (urlRequest != null) {
            urlRequest.populateParams(responseHiddenFields);
            if (urlResponse != null)
              urlRequest.populateParams(urlResponse.responseHiddenFields);
          }

          urlRequest = buildURLRequest();

          if (action.data != null) {
            urlRequest.populateParams(action.data);
          }
          // A spinner shows for a field view without its own indicator, or for a screen action on
          // a card screen.
          final boolean showLoading = ((field != null && field.view != null && !(field.view instanceof IndicatorViewActions)) || (field == null && screenData.params.contains("TDScreenOptionIsCard")));
          boolean showHUD = showLoading;
          // Otherwise showHUD true or 1 in action data turns on the HUD, but only for a screen
          // action or a CTA/IconButton field. Example: a CTA with data {"showHUD":1} shows the
          // HUD.
          if(!showLoading){
            if(field == null && (action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD",0) == 1))){
              showHUD = true;
            } else if(field != null && (field.view instanceof CallToActionButton || field.view instanceof IconButton)){
              if(action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD",0) == 1)){
                showHUD = true;
              }
            }
          }

          // TDActionNavShowHUD forces the HUD regardless of the checks above.
          if(action.preNavigation.contains("TDActionNavShowHUD")){
            showHUD = true;
          }

          final boolean showHudFinal = showHUD;

          // Everything runs on the main thread via the handler, whether invoked directly or later
          // by the pre-navigation handler.
          Runnable apiRunner = new Runnable() {
            @Override
            public void run() {
              mainAct.getHandler().post(new Runnable() {
                @Override
                public void run() {
                  // One leading slash is removed, so "/screens/home" is requested as
                  // "screens/home".
                  if(action.value.startsWith("/")) {
                    action.value = action.value.replaceFirst("\\/", "");
                  }

                  if(showHudFinal) {
                    String message = ApiInstance.activityHelper.getLocalizedString("One moment please...");
                    if(action.data != null && action.data.has("message")) {
                      message = action.data.optString("message");
                    }

                    String title = null;
                    if(action.data != null && action.data.has("title")) {
                      title = action.data.optString("title");
                    }

                    Logger.TDLogI(this, " showing HUD view : " + message);
                    // In HUD mode the request params and action go to showHUDView with the
                    // controller that should receive completion; the CTA's own spinner is stopped
                    // because the HUD covers the wait.
                    mainAct.showHUDView(getCompletionController(action), title, message, urlRequest.params, action, field);

                    if ( field != null ) {
                      if ( field.view != null ) {
                        if ( field.view instanceof CallToActionButton ) {
                          ((CallToActionButton)field.view).stopActivityIndicatorView();
                        }
                      }
                    }

                  } else {
                    //organize request data hashmap to save over from previous request
                    urlRequest = buildURLRequest();
                    // pass the logged in member id unless this is the auth overlay
                    if (ApiInstance.currentUser != null && !isAuthOverlay())  {
                      int currentMemberId = Misc.parseInt(ApiInstance.currentUser.getMemberID());
                      if ( currentMemberId != -1 ) {
                        urlRequest.params.put("logged_in_member_id", currentMemberId);
                      }
                    }

                    // POST unless the action's method is exactly "GET".
                    GardafenAPI.HTTPMethod method = GardafenAPI.HTTPMethod.POST;
                    if (action.method != null && action.method.equals("GET")) {
                      method = GardafenAPI.HTTPMethod.GET;
                    }
                    // This local task shadows the urlRequest field; the task still sends the
                    // field's params when it runs.
                    GardafenAPIRequest urlRequest = new GardafenAPIRequest(field, method);
                    urlRequest.execute( action.value );
                  }
                }
              });
            }
          };

          // The pre-navigation handler either takes the runner to run later or declines, in which
          // case the request starts now.
          if(handlePreNavigation(action, null, apiRunner)){
            Logger.TDLogI(this, " url action pre-navigation handled: " + action.preNavigation);
          } else {
            apiRunner.run();
          }
        } else {
          displayNoInternetError();
        }
      } else if (action.type.equals("shareSocial")) {
        mainAct.skipAuthPrompt = true;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String defaultMsg = mainAct.getResources().getString(R.string.share_story_default_text);
        String displayBrand = ApiInstance.activityHelper.getDisplayBrand();
        defaultMsg = defaultMsg.replace("display_brand", displayBrand);
        shareIntent.putExtra(Intent.EXTRA_TEXT, defaultMsg);
        mainAct.startActivity(Intent.createChooser(shareIntent, ApiInstance.activityHelper.getLocalizedString("Share your story!")));
      } else if (action.type.equals("agreement")) {
        final String agreementField = action.value;

        final AgreementViewController agreementVC = new AgreementViewController();

        if ((agreementField!=null) && !agreementField.isEmpty()) {
          agreementVC.agreementField = agreementField;
        }

        agreementVC.presentingVC = this;
        agreementVC.mainAct = mainAct;
        if ( (getScreen().data != null) &&
             (getScreen().data.containsKey("agreements_read_required_help_text")) ) {
          String readRequiredHelpText = (String)getScreen().data.get("agreements_read_required_help_text");
          if (( readRequiredHelpText != null) && (!readRequiredHelpText.isEmpty())) {
            agreementVC.readRequiredHelpText = readRequiredHelpText;
          }
        }

        if ( action.data != null ) {
          action.field = field;

          boolean isAMOS = field.params.contains("TDFieldOptionIsAgreementAMOS");
          final boolean nonRevocable = field.params.contains("TDFieldOptionNonRevocable");
          try {
            agreementVC.agreementData = JSON.toMap(action.data);
            agreementVC.setAgreementData(agreementVC.agreementData, isAMOS);
            // Closing the modal without accepting unchecks the field's checkbox, unless the
            // agreement is non-revocable.
            agreementVC.onCancel = () -> {
              if (!nonRevocable)
              {
                Field f = action.field;
                if (f != null)
                {
                  View view = f.view;
                  if (view instanceof FormCheckboxContainer)
                  {
                    FormCheckboxContainer container = ((FormCheckboxContainer) view);
                    container.setCheckOnForOptionName(false, f.name);
                  }
                }
              }
            };
            String fileUrl = (String) agreementVC.agreementData.get("file_url");
            navigationController.showWebViewModalWithController(fileUrl, agreementVC, new NavigationController.WebViewHandler() {

              @Override
              public void onViewInflated(View view) {
                agreementVC.inflatedView = view;
                agreementVC.setupScreenWithData(agreementVC.getScreen());
                View cancelView = view.findViewById(R.id.modal_webview_cancel_button);
                if (cancelView != null) {
                  cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      navigationController.hideModalScreen();
                    }
                  });
                }

                // AMOS agreements finish through the callback redirect below, so the Accept button
                // is hidden; others get an Accept button that marks the field accepted.
                if (isAMOS)
                {
                  agreementVC.hideAcceptButton();
                }
                else
                {
                  TDTextView done = (TDTextView) view.findViewById(R.id.modal_webview_done_button);
                  if (done != null) {
                    done.setText(ApiInstance.activityHelper.getLocalizedString("Accept"));
                    done.setVisibility(View.VISIBLE);

                    done.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        // Null out the onCancel handler from the VC. Otherwise when we hide
                        // the modal, it will execute the cancel handler
                        agreementVC.onCancel = null;

                        if (agreementVC.presentingVC != null) {
                          if ((agreementVC.agreementField != null) && (!agreementVC.agreementField.isEmpty())) {
                            agreementVC.presentingVC.userDidAcceptAgreementField(agreementVC.agreementField);
                          }
                        }

                        navigationController.hideModalScreen();
                      }
                    });
                  }
                }
              }

              @Override
              public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // If this is an AMOS request, and the webview is redirecting to the "callback_url"
                // we intercept the redirect, return true so the webview will ignore it,
                // then pull the results from the querystring of the "url"
                if (isAMOS)
                {
                  // Example: a query of result=%7B%22document_type%22%3A%22tos%22%7D decodes to
                  // {"document_type":"tos"} and accepts the "tos" field, enabled unless
                  // non-revocable.
                  String callbackUrl = (String)agreementVC.agreementData.get("callback_url");
                  if ((callbackUrl != null) && (url.contains(callbackUrl))) {

                    Logger.TDLogI(this, " webView handling url: " + url);
                    // Get the "result" querstring parm
                    try {
                      // Everything after the first "result=" is taken, including any later query
                      // parameters, and then URL-decoded as UTF-8 JSON. A URL without "result="
                      // is treated as carrying no result and is logged by the JSON catch below.
                      int resultIndex = url.indexOf("result=");
                      if (resultIndex < 0) {
                        throw new JSONException("No result parameter in callback url");
                      }
                      String agreementJSON = url.substring(resultIndex);
                      agreementJSON = agreementJSON.substring("result=".length());
                      agreementJSON = URLDecoder.decode(agreementJSON, StandardCharsets.UTF_8.toString());
                      JSONObject consentsResults = new JSONObject(agreementJSON);
                      String documentType = consentsResults.optString("document_type");

                      if (agreementVC.presentingVC != null) {
                        if ((agreementVC.agreementField != null) && (!agreementVC.agreementField.isEmpty())) {
                          // Verify that the document resulting from the callback is the one we expected
                          // per the renderer
                          if (documentType.equals(agreementVC.agreementField)) {
                            agreementVC.presentingVC.
                                userDidAcceptAgreementField(agreementVC.agreementField, !nonRevocable);
                          }
                        }
                      }
                    } catch (UnsupportedEncodingException e) {
                      Logger.TDLogE(this, "Error decoding consents callback results: " + e.getMessage());
                    } catch (JSONException e) {
                      Logger.TDLogE(this, "Error decoding consents callback results: " + e.getMessage());
                    }

                    // Then dismiss the modal
                    agreementVC.onCancel = null;
                    navigationController.hideModalScreen();

                    // Prevent the webview from processing the redirect
                    return true;
                  }
                }

                // If we didn't intercept a redirect, let the webView handle the onNavigationRequested
                return false;
              }

              @Override
              public void onPageStarted(View view, WebView webView, String url) {

              }

              @Override
              public void onPageFinished(View view, WebView webView, String url) {

              }
            });
          } catch (JSONException ex) {
            Logger.TDLogE(this, "agreement action exception: " + ex.getMessage());
          }
        }
      } else if ( action.type.equals("alert_url")) {
        String url = action.value;
        HashMap<String,Object> data = buildURLRequest().params;
        if ( action.data != null ) {
          Iterator<String> iterator = action.data.keys();
          String keyStr;
          Object valueObject;
          while (iterator.hasNext()) {
            keyStr = iterator.next();

            if (( keyStr.equals("alert_title") ) ||
                ( keyStr.equals("alert_supertitle") ) ||
                ( keyStr.equals("alert_message") ) ||
                ( keyStr.equals("cancel_button_title") ) ||
                ( keyStr.equals("button_title") ) ||
                ( keyStr.equals("button_image") ) ||
                ( keyStr.equals("button_color") ) ) {
              continue;
            }
            valueObject = action.data.opt(keyStr);
            data.put(keyStr, valueObject);
          }

          ArrayList<Field> fields = new ArrayList<>();

          // button title
          Field buttonField = new Field();
          buttonField.title = action.data.optString("button_title").isEmpty() ? activity.getString(android.R.string.ok) : action.data.optString("button_title");

          buttonField.image = action.data.optString("button_image");

          // button color
          String barColor = this.screenData.barColor;
          if ((barColor.isEmpty())) {
            barColor = "purple";
          }

          buttonField.color = action.data.optString("button_color").isEmpty() ? barColor : action.data.optString("button_color");

          Action buttonAction = new Action();
          buttonField.action = buttonAction;

          buttonAction.type = "url";
          buttonAction.value = url;
          try {
            buttonAction.data = (JSONObject) JSON.toJSON(data);
          } catch ( Exception jsonE ) {
            // error processing the jsonobject
          }

          fields.add(buttonField);

          mainAct.showAlertView(this,
              action.data.optString("alert_title"),
              action.data.optString("alert_supertitle"),
              action.data.optString("alert_message"),
              null,
              action.data.optString("cancel_button_title"),
              fields,
              false,
              null, false);
        }
      } else if ( action.type.equals("pop_screen") ) {
        navigationController.popScreen(true, false, null);
      } else if (action.type.equals("pop_flow") ) {
        if ( ( navigationController.getParentNavController() != null ) && (navigationController.getParentNavController().showingModalScreen()) ) {
          navigationController.getParentNavController().hideModalScreen();
        } else {
          if ((Misc.isSdk()) && (navigationController.isTopNavController())) {
            activity.finish();
          }
        }
      } else if ( action.type.equals("calendar") ) {
        // Requires action data. After init calls back, the event is created only with full
        // calendar permission; otherwise the rejection path runs.
        if ( action.data == null ) {
          return;
        }
        final TDCalendarUtility calendarUtility = new TDCalendarUtility();
        calendarUtility.init(this, action, new Runnable() {
          @Override
          public void run() {
            if (TDCalendarUtility.hasFullPermission(mainAct)) {
              calendarUtility.createCalendarEventWithConsultation(action.data );
            } else {
              calendarUtility.calendarPromptRejected();
            }
          }
        });

      } else if ( action.type.equals("map") ) {
        openMapAction(action);
      } else if ( action.type.equals("trackEvent") ) {
        trackEventAction(action);
      } else if ( action.type.equals("requestLocationPermissionAndContinue") )
      {
        // The flag lets onLocationPermissionGranted and onLocationPermissionDenied run the screen
        // action afterwards.
        shareLocationScreenShowing = true;
        mainAct.locationHandler.performLocationChecks(this::onLocationPermissionDenied, this);
      } else if ( action.type.equals("oAuth") ) {

        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }

        if ( Misc.isNetworkAvailable(activity) ) {
          // Single-element arrays serve as mutable holders that the callbacks can read.
          final CallToActionButton ctaButton[] = {null};

          if ( field != null ) {
            View view = field.view;
            if ( view instanceof CallToActionButton ) {
              ctaButton[0] = (CallToActionButton)view;
              ctaButton[0].startActivityIndicatorView();
            }
          }

          final JSONObject oauthSuccessAction[] = {null};
          final boolean confirmRedirectUrl[] = {true};
          if ( action.data != null ) {
            oauthSuccessAction[0] = action.data.optJSONObject("oAuth_success_action");
            confirmRedirectUrl[0] = action.data.optBoolean("oAuth_verify_redirect_uri", true);
          }

          // A UUID without dashes gives a 32-character hex nonce.
          String nonce = UUID.randomUUID().toString().replace("-", "");
          Uri oauthUrl = Uri.parse(action.value);
          final String redirectUriString = oauthUrl.getQueryParameter("redirect_uri");
          final String nonceString = nonce;

          // Appended with "&", so action.value must already contain a query string.
          String urlWithNonce = action.value + "&nonce=" + nonce;
          Logger.TDLogI(this, " oauth url: " + urlWithNonce);

          navigationController.showWebViewModal(urlWithNonce, new NavigationController.WebViewHandler() {
            @Override
            public void onViewInflated(View view) {
              View title = view.findViewById(R.id.modal_webview_title);
              title.setVisibility(View.GONE);
              View cancelView = view.findViewById(R.id.modal_webview_cancel_button);
              cancelView.setOnClickListener(v -> {
                navigationController.hideModalScreen();
                if (ctaButton[0] != null) {
                  ctaButton[0].stopActivityIndicatorView();
                }
              });
            }

            @Override
            public void onPageStarted(View view, WebView webView, String url) {
              ProgressSpinner progress = view.findViewById(R.id.modal_webview_progress);
              if (progress != null)
              {
                progress.setVisibility(View.VISIBLE);
              }
            }

            @Override
            public void onPageFinished(View view, WebView webView, String url) {
              ProgressSpinner progress = view.findViewById(R.id.modal_webview_progress);
              if (progress != null)
              {
                progress.setVisibility(View.GONE);
              }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
              Uri urlParse = Uri.parse(url);
              String code = urlParse.getQueryParameter("code");
              boolean urlIsValid = true;

              // Determine if we need to validate the redirect uri.
              if (confirmRedirectUrl[0])
              {
                String redirectString = urlParse.getScheme()+"://"+urlParse.getHost();
                urlIsValid = redirectUriString != null && redirectUriString.equals(redirectString);
              }

              if ((code != null) && (!code.isEmpty())) {
                if ((oauthSuccessAction[0] != null) && (urlIsValid) ) {
                  Action successAction = ScreenParser.parseAction(oauthSuccessAction[0]);
                  try {
                    successAction.data.put("code", code);
                    successAction.data.put("nonce", nonceString);
                  } catch (JSONException e) {
                  }
                  navigationController.hideModalScreen();
                  handleAction(successAction, field);
                }
              }

              // Always false, so the web view loads every URL itself even after a code is
              // captured.
              return false;
            }
          });
        } else {
          displayNoInternetError();
        }
      } else if ( action.type.equals("oAuthLogin") ) {
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        if ( Misc.isNetworkAvailable(activity) ) {
          if ( action.data == null ) {
            return;
          }

          CallToActionButton ctaButton = null;
          if ( field != null ) {
            View view = field.view;
            if ( view instanceof CallToActionButton ) {
              ctaButton = (CallToActionButton)view;
              ctaButton.startActivityIndicatorView();
            }
          }

          ApiInstance.userInteractionEnabled = false;
          HashMap<String, Object> params = buildURLRequest().params;

          try {
            if (params.containsKey("username")) {
              action.data.put("username", params.get("username"));
            }
            // JSONObject.put with a null value removes the key, so a missing password leaves none
            // in the data.
            action.data.put("password", params.get("password"));
          }  catch (Exception e) {
            // There's no username or password to dispense
          }

          boolean disableCallToActionButtonUntilFinished = ctaButton != null;

          Action completionAction =
              action.data.has("completion_action") ?
                  ScreenParser.parseAction(action.data.optJSONObject("completion_action"))
                  : null;

          Action changePasswordAction =
              action.data.has("change_password_action") ?
                  ScreenParser.parseAction(action.data.optJSONObject("change_password_action"))
                  : null;

          final CallToActionButton buttonFinal = ctaButton;
          final Action completionActionFinal = completionAction;

          navigationController.oAuthWebView = new OAuthWebView(mainAct, action.value, action.data, (ViewGroup) rootView, disableCallToActionButtonUntilFinished, (success, needsPasswordChange) -> {
            // A required password change runs its own action first; a plain success runs the
            // completion action with the field, and any other outcome turns interaction back on.
            if (needsPasswordChange && changePasswordAction != null) {
              // The password needs to be changed first, so run the change_password_action
              handleAction(changePasswordAction, null);
              if (buttonFinal != null) {
                buttonFinal.stopActivityIndicatorView();
              }
            } else if (success && completionActionFinal != null) {
              handleAction(completionActionFinal, field);
            } else {
              ApiInstance.userInteractionEnabled = true;
              if (buttonFinal != null) {
                buttonFinal.stopActivityIndicatorView();
              }
            }
          });
        } else {
          displayNoInternetError();
        }
      } else if ( action.type.equals("appAuth")) {
        if ( Misc.isNetworkAvailable(activity) ) {
          mainAct.appAuthAction(action);
        } else {
          displayNoInternetError();
        }
      } else if ( action.type.equals("oAuthChangePassword") ) {
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        CallToActionButton ctaButton = null;
        if ( field != null ) {
          View view = field.view;
          if ( view instanceof CallToActionButton ) {
            ctaButton = (CallToActionButton)view;
            ctaButton.startActivityIndicatorView();
          }
        }

        HashMap<String, Object> params = buildURLRequest().params;

        Object password = params.get("password");

        Action completionAction =
            action.data.has("completion_action") ?
                ScreenParser.parseAction(action.data.optJSONObject("completion_action"))
                : null;

        final CallToActionButton buttonFinal = ctaButton;
        final Action completionActionFinal = completionAction;

        OAuthWebView oAuthWebView = navigationController.oAuthWebView;
        if (oAuthWebView != null && oAuthWebView.stateChangePassword && password instanceof String) {
          oAuthWebView.changePassword((String) password, (success, needsPasswordChange) -> {
            if (success && completionActionFinal != null) {
              handleAction(completionActionFinal, null);
            } else if (buttonFinal != null) {
              buttonFinal.stopActivityIndicatorView();
            }
          });
        }
      } else if ( action.type.equals("dismissKeyboard") ) {
        Misc.hideSoftKeyboard(activity);
      } else if ( action.type.equals("chatPollingStart")) {
        startChatPollingService(action.data);
      } else if ( action.type.equals("chatPollingStop")) {
        stopChatPollingService();
      } else if (action.type.equals("submitFieldsStoredData")) {
        submitFieldsStoredData(action);
      } else if ( action.type.equals("chatAgentTyping")) {
        chatAgentTypingAction(action);
      } else if ( action.type.equals("email")) {
        launchEmailIntent(action);
      } else if ( action.type.equals("popToScreenName")) {
        // Pops back to the screen named in action.value.
        navigationController.popScreen(true, false, action.value);
      } else if ( action.type.equals("dialog") ) {
        handleDialogAction(action);
      } else if ( action.type.equals("showBiometricPrompt")) {
        promptBiometrics();
      }
    }
  }

    /**
     * Dismisses the current dialog, then either shows the action's validation dialog
     * (when the action needs validation) or opens the action's url in a browser.
     */
    private void openUrlAction(final Action action, final BaseViewController vc) {

        mainAct.dismissDialog(new Function0<Unit>() {
            @Override
            public Unit invoke() {

                if (action.needsValidation && action.data != null) {
                    String dialogName = action.data.optString("validationDialog");

                    TDDialog dialog = TDDialogKt.dialogByName(screenData, dialogName);

                    if (dialog != null) {
                        mainAct.showDialog(vc, dialog);
                    } else {
                        Logger.TDLogE(this, "openUrlAction error: validation dialog not found for name: " + dialogName);
                    }
                    return null;
                }

                launchBrowserIntent(action.value);

                return null;
            }
        });
    }

    /**
     * Launch failures, such as no app handling the URL, are logged and otherwise ignored.
     */
    private void launchBrowserIntent(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.TDLogE(this, "launchBrowserIntent error: " + e.getMessage());
        }
    }

    /**
     * Sends action.value as the event name with "N/A" for the other two slots.
     */
    private void trackEventAction(Action action) {
        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackEvent(action.value, "N/A", "N/A", true);
        }
    }

    /**
     * Collects the stored data of the screen's fields into the request params
     * and submits them with a "url" action.
     */
    private void submitFieldsStoredData(Action action) {

        // Looks only at direct children that are FieldValueHandlers; fields inside wrappers are
        // not collected.
        ArrayList<Object> dataArray = new ArrayList<>();
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof FieldValueHandler) {
                Field field = ((FieldValueHandler) view).getField();
                if (field != null) {
                    Object dataItem = Misc.fieldDataObject(field, "stored_data");
                    if (dataItem != null) {
                        dataArray.add(dataItem);
                    }
                }
            }
        }

        // Set on the current request before a new "url" action with the same target but no data is
        // run.
        urlRequest.params.put("fields_stored_data", dataArray);

        Action newAction = new Action();
        newAction.type = "url";
        newAction.value = action.value;
        handleAction(newAction, null);
    }

    protected void stopChatPollingService() {
        Intent intent = new Intent(mainAct, ChatPollingService.class);
        mainAct.stopService(intent);
    }

    /**
     * The JSON object must be non-null; its string form is passed to the service as an extra. Chat
     * controllers also register themselves statically with the service.
     */
    protected void startChatPollingService(JSONObject object) {
        Intent intent = new Intent(mainAct, ChatPollingService.class);
        intent.putExtra(ChatPollingService.INTENT_CHAT_POLLING_SERVICE, object.toString());
        mainAct.startService(intent);
        if (this instanceof ChatViewController) {
            ChatPollingService.chatViewController = (ChatViewController) this;
        }
    }

    /**
     * Addresses the mail to action.value and fills subject and body from data "title" and "body".
     * A JSON error is logged but the mail still opens through finally, and it opens only when some
     * app can handle it.
     */
    private void launchEmailIntent(Action action) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        if (action.value != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{action.value});
        }

        if (action.data != null) {
            try {
                if (action.data.has("title")) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, action.data.getString("title"));
                }

                if (action.data.has("body")) {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, action.data.getString("body"));
                }

            } catch (JSONException e) {
                Logger.TDLogE(this, " failed to parse email info from action: " + action.data.toString());
            } finally {
                if (emailIntent.resolveActivity(mainAct.getPackageManager()) != null) {
                    mainAct.startActivity(emailIntent);
                }
            }
        } else if (emailIntent.resolveActivity(mainAct.getPackageManager()) != null) {
            mainAct.startActivity(emailIntent);
        }
    }

    /**
     * Delegates the pre-navigation handling of the action to the PreNavigationHandler.
     */
    private boolean handlePreNavigation(Action action, BaseViewController vc, Runnable defaultContinuationCode) {
        return preNavigationHandler.handlePreNavigation(action, vc, defaultContinuationCode);
    }

    /**
     * Determines whether this view controller is the modal screen presented by the parent navigation controller.
     */
    private boolean isModalScreen() {
        if (navigationController.getParentNavController() == null) return false;

        if (!navigationController.getParentNavController().showingModalScreen()) return false;

        return navigationController.getParentNavController().presentedViewController == this;
    }

    /**
     * Returns this controller, unless this controller is modal or the action closes the modal screen
     * and a parent navigation controller exists; then the parent's top controller is used for the completion.
     */
    private BaseViewController getCompletionController(Action action) {
        return (!isModalScreen() && !action.preNavigation.contains("TDActionNavCloseModalScreen")) || navigationController.getParentNavController() == null ?
                this : navigationController.getParentNavController().getTopController();
    }

    /**
     * Parses the multi-line address in the action value and shows it on the map screen.
     */
    private void openMapAction(Action action) {
        if (action == null || action.value == null) return;
        if (!this.isGoogleMapsInstalled() || !Misc.doesHaveGoogleMaps() || !Misc.doesHaveGeoApiKey(activity)) {
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Google Maps Not Found."));
            return;
        }
        StringTokenizer multiTokenizer = new StringTokenizer(action.value, "\n");
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "Open map action [" + action.value + "]");
        try {
            if (multiTokenizer.countTokens() > 0) {
                String doctorName = "";
                String officeString = "";

                // countTokens counts only the tokens left, so these checks shrink as tokens are
                // consumed.
                if (multiTokenizer.countTokens() == 3) {
                    doctorName = multiTokenizer.nextToken();
                }

                if (multiTokenizer.countTokens() > 1) {
                    officeString = multiTokenizer.nextToken();
                }

                if (multiTokenizer.hasMoreTokens()) {
                    String cityStateZipString = multiTokenizer.nextToken();
                    StringTokenizer cityStateZipTokenizer = new StringTokenizer(cityStateZipString, ",");
                    if (cityStateZipTokenizer.countTokens() > 1) {
                        String city = cityStateZipTokenizer.nextToken();
                        // substring(1) drops the space after the comma before state and ZIP are
                        // split.
                        String stateZipString = cityStateZipTokenizer.nextToken().substring(1);
                        StringTokenizer stateZipTokenizer = new StringTokenizer(stateZipString, " ");

                        if (stateZipTokenizer.countTokens() > 1) {
                            String state = stateZipTokenizer.nextToken();
                            String zip = stateZipTokenizer.nextToken();
                            StringBuilder coordinatesStringBuilder = new StringBuilder(officeString);
                            coordinatesStringBuilder.append(" ").append(city);
                            coordinatesStringBuilder.append(", ").append(state);
                            coordinatesStringBuilder.append(" ").append(zip);
                            if (!doctorName.isEmpty()) {
                                coordinatesStringBuilder.append("(").append(doctorName).append(")");
                            }
                            String coordinates = coordinatesStringBuilder.toString();
                            // Without a MapScreen definition nothing is shown.
                            Screen mapScreen = ApiInstance.data.getScreenByName("MapScreen");

                            if (mapScreen == null) {
                                return;
                            }

                            MapViewController mapViewController = new MapViewController();
                            mapViewController.screenData = mapScreen;
                            ArrayList<String> array = new ArrayList<>();
                            array.add(coordinates);
                            mapViewController.setAddressDictionary(array);
                            mainAct.navigationController.showModalScreen(mapViewController, null);

                        } else {
                            ApiInstance.activityHelper.logException(new Exception("Open map action exception: stateZipTokenizer"));
                        }
                    } else {
                        ApiInstance.activityHelper.logException(new Exception("Open map action exception: cityStateZipTokenizer"));
                    }
                }
            }
        } catch (Exception exception) {
            ApiInstance.activityHelper.logException(new Exception("Open map action: " + exception.getMessage()));
        }
    }

    /**
     * Dismisses the alert and starts the dial intent. Fields with TDFieldOptionDismissOnAction
     * also go back once the alert is gone, and in SDK mode finish the activity.
     */
    private void makePhoneCall(Intent intent, Action action) {
        final boolean dismissOnAction = action != null &&
                action.field != null &&
                action.field.params.contains("TDFieldOptionDismissOnAction");

        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
                if (dismissOnAction) {
                    mainAct.onBackPressed();
                }
            }
        });

        mainAct.permissionFlag = true;
        mainAct.startActivity(intent);
        if (dismissOnAction && Misc.isSdk()) {
            mainAct.finish();
        }
    }

    /**
     * Shows the join alert only when data has "value". Its Start button runs a "url" action with
     * the same data. An open menu is hidden first and the alert shown afterwards.
     */
    private void joinVideoAlert(JSONObject data) {
        Logger.TDLogI(this, " joinVideoAlert: " + (data != null ? data.toString() : ""));
        if (data == null || !data.has("value")) {
            return;
        }

        String alertTitle = data.optString("alert_title");
        if (alertTitle.isEmpty()) {
            alertTitle = ApiInstance.activityHelper.getLocalizedString("Your video visit is ready!");
        }

        String message = data.optString("message_text");
        String cancelButtonTitle = data.optString("cancel_button_title");
        if (cancelButtonTitle.isEmpty()) {
            cancelButtonTitle = ApiInstance.activityHelper.getLocalizedString("No");
        }

        String actionButtonTitle = data.optString("action_button_title");
        if (actionButtonTitle.isEmpty()) {
            actionButtonTitle = ApiInstance.activityHelper.getLocalizedString("Start");
        }

        final String fTitle = alertTitle;
        final String fCancelButtonTitle = cancelButtonTitle;

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field field = new Field();
        field.title = actionButtonTitle;
        field.color = "purple";
        field.image = "icn-videocamera";
        field.action = new Action();
        field.action.type = "url";
        field.action.value = data.optString("value");
        field.action.data = data;
        otherButtons.add(field);

        if (mainAct.menuHandler.isMenuOpen()) {
            mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                @Override
                public void run() {
                    mainAct.showAlertView(fTitle, null, message, fCancelButtonTitle, otherButtons,
                            false, null);
                }
            });
        } else {
            mainAct.showAlertView(alertTitle, null, message,
                    fCancelButtonTitle, otherButtons, false, null);
        }
    }

    @Override
    public void openUrl(String url) {
        openUrl(url, null);
    }

    public void userDidAcceptAgreementField(String fieldName) {
        userDidAcceptAgreementField(fieldName, true);
    }

    /**
     * The checkbox's field name doubles as its option name; enable false leaves a non-revocable
     * agreement checked and locked.
     */
    public void userDidAcceptAgreementField(String fieldName, boolean enable) {
        if (fieldName != null && !fieldName.isEmpty() && fields.containsKey(fieldName) &&
                fields.get(fieldName) instanceof FormCheckboxContainer) {
            FormCheckboxContainer checkbox = (FormCheckboxContainer) fields.get(fieldName);
            checkbox.setCheckOnForOptionName(true, fieldName);
            checkbox.getCheckbox().setEnabled(enable);
        }
    }

    /**
     * Updates the text of an existing hidden field or appends a new one tied to this screen.
     */
    public void addHiddenFields(HashMap<String, String> fieldValuePairs) {
        for (Map.Entry entry : fieldValuePairs.entrySet()) {
            Field field = Field.getFieldByName(screenData.hiddenFields,
                    entry.getKey().toString());

            if (field != null) {
                field.text = entry.getValue().toString();
            } else {
                field = new Field();
                field.name = entry.getKey().toString();
                field.text = entry.getValue().toString();
                field.screenHiddenFields = screenData;
                screenData.hiddenFields.add(field);
            }
        }
    }

    /**
     * hasFocus is also true when a descendant has focus, so focus inside compound fields is
     * cleared as well.
     */
    private static void clearViewsFocus(HashMap<String, View> views) {
        Iterator it = views.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, View> entry = (HashMap.Entry) it.next();
            View view = entry.getValue();
            if (view.hasFocus()) {
                view.clearFocus();
            }
        }
    }

    public void screenActionRequested() {
        Action action = screenData.action;
        if (action != null) {
            handleAction(action, null);
        }
    }

    /**
     * Also stops any overlay spinner and refresh spinner so nothing keeps spinning after the
     * error.
     */
    public void displayNoInternetError() {
        if (screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            navigationController.getNavBarOverlayLayout().stopActivityIndicatorView();
        }
        activity.showError(ApiInstance.activityHelper.getLocalizedString("The Internet connection appears to be offline"));
        if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Validates the screen fields. When some are invalid, scrolls to the first of them
     * and triggers the error event listener.
     *
     * @return true when all fields are valid
     */
    public boolean validateFieldCompletion(Field field) {
        List<Field> missingRequiredFields = screenFieldsValidator.validateScreenFields();

        if (CollectionUtils.isEmpty(missingRequiredFields)) {
            return true;
        }

        View view = missingRequiredFields.get(0).view;
        rootScrollView.post(() -> {
            rootScrollView.smoothScrollTo(0, view.getTop());
            if (ApiInstance.isTalkbackEnabled()) {
                AccessibilityUtils.focusAccessibility(view);
            }
        });

        triggerErrorEventListener(missingRequiredFields);

        return false;
    }

    public boolean validateFieldCompletion() {
        return validateFieldCompletion(null);
    }

    /**
     * Turns an "http://gardafen/action/<type>/<value>?<query>" url into an action and handles it;
     * any other http url is handled as a "webview" action.
     */
    @Override
    public void openUrl(String urlString, Field field) {

        if (urlString == null || urlString.isEmpty()) {
            return;
        }

        String[] paths = null;
        String url_action = null;
        String url_value = null;
        String url_query = null;
        int url_count = 0;
        int start_index = 0;

        URL url = null;
        try {
            url = new URL(urlString);
            // "/action/url/x" splits to ["", "action", "url", "x"], so the type and value follow
            // the "action" segment.
            paths = url.getPath().split("\\/");
            url_count = paths.length;

            for (int i = start_index; i < paths.length; ++i) {
                if (paths[i].equals("action")) {
                    start_index = i;
                    break;
                }
            }
        } catch (Exception exception) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + exception.getMessage());
        }

        try {
            url_action = paths[start_index + 1];
            url_value = paths[start_index + 2];
            url_query = url.getQuery();
        } catch (Exception exception) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + exception.getMessage());
        }

        // Paths stay null when the URL fails to parse, which skips this branch.
        if (paths != null && Arrays.asList(paths).contains("action") && urlString.contains("http://gardafen/action/")) {
            if (urlString.contains("http://gardafen/action/") && url_count > start_index + 2 && url_action != null && url_value != null) {
                if (url_action.equals("url") || url_action.equals("alert_url") || url_action.equals("openUrl")) {
                    // the value of url actions is the whole rest of the path
                    try {
                        url_value = "";
                        for (int i = start_index + 2; i < url_count; ++i) {
                            url_value = url_value + "/" + paths[i];
                        }
                    } catch (Exception exception) {
                        Logger.TDLogE(this, "openUrl: Error formatting \"url\" action type value: " + exception.getMessage());
                    }
                }

                Action action = new Action();
                action.type = url_action;
                action.value = url_value;

                if (url_query != null) {
                    try {
                        String param_name;
                        String param_value;
                        action.data = new JSONObject();
                        String[] params = url_query.split("&");
                        for (String param : params) {
                            // A pair keeps its first and last parts, so "k=a=b" yields k -> "b";
                            // pieces without "=" are skipped.
                            String[] param_pair = param.split("=");
                            if (param_pair.length >= 2) {
                                param_name = URLDecoder.decode(param_pair[0], "UTF-8");
                                param_value = URLDecoder.decode(param_pair[param_pair.length - 1], "UTF-8");
                                if (param_name.equals("needsValidation") &&
                                        (param_value.equals("true") || param_value.equals("false"))) {
                                    action.needsValidation = Boolean.parseBoolean(param_value);
                                } else {
                                    addEncodedParam(action.data, param_name, param_value);
                                }
                            }
                        }
                    } catch (Exception exception) {
                        Logger.TDLogE(this, "openUrl: Error setting action data: " + exception.getMessage());
                    }
                }

                mainAct.hideError();
                handleAction(action, field);
            }
        } else if (urlString.contains("http") && !urlString.equals("http://bold")) {
            Action action = new Action();
            action.type = "webview";
            action.value = urlString;
            mainAct.hideError();
            handleAction(action, field);
        }
    }

    /**
     * Work to run after the navigation controller finishes refreshing the stack.
     */
    public interface PostRefreshStackTask {
        void execute();
    }

    // Puts a bracketed key such as "a[b]" or "a[][b]" into nested objects/arrays
    private void addEncodedParam(@NonNull JSONObject object, @NonNull String key, @NonNull String value) throws JSONException {
        if (key.contains("[") && key.contains("]")) {
            int bracketIndex = key.indexOf("[");
            String parentKey = key.substring(0, bracketIndex);
            boolean isArray = key.startsWith("[]", bracketIndex);
            // For "a[][b]" the rest becomes "[b]", which the array branch trims to the child key
            // "b".
            String remainingKey = key.substring(bracketIndex + 1).replaceFirst("]", "");
            Object existing = object.opt(parentKey);
            if (isArray) {
                String childKey = remainingKey.replaceFirst("\\[", "").replaceFirst("]", "");
                if (existing == null) {
                    JSONArray array = new JSONArray();
                    JSONObject element = new JSONObject();
                    array.put(element);
                    object.putOpt(parentKey, array);
                    addEncodedParam(element, childKey, value);
                } else if (existing instanceof JSONArray) {
                    JSONArray array = (JSONArray) existing;
                    JSONObject lastElement = array.getJSONObject(array.length() - 1);
                    // start a new element once the last one already holds this key
                    if (lastElement.has(childKey)) {
                        JSONObject element = new JSONObject();
                        array.put(element);
                        addEncodedParam(element, childKey, value);
                    } else {
                        addEncodedParam(lastElement, childKey, value);
                    }
                }
            } else {
                if (existing == null) {
                    existing = new JSONObject();
                    object.putOpt(parentKey, existing);
                }
                addEncodedParam((JSONObject) existing, remainingKey, value);
            }
        } else {
            object.putOpt(key, value);
        }
    }

    @Override
    public void onFieldNextAction(@NonNull FormTextFieldContainer field) {
        ViewFocusUtils.requestNextFormTextFieldContainer(screenItemsContainer, field);
    }

    /**
     * Tab moves focus forward and Shift+Tab backward on key-down; Tab key-up is consumed, and
     * other modifier combinations fall back to default handling.
     */
    @Override
    public boolean onFieldKeyEvent(@NotNull FormTextFieldContainer field, @NotNull KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                //If we return true and keyboard does not close, default behaviour of focusing the next view is prevented. If we return false then default behaviour proceeds.
                if (event.hasNoModifiers()) {
                    return ViewFocusUtils.requestNextFocusableView(screenItemsContainer, field, true);
                } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    return ViewFocusUtils.requestNextFocusableView(screenItemsContainer, field, false);
                }
                return false;
            } else {
                return true;
            }
        }

        return false; //Return false for non tab key events to preserve default behaviours like background clicks to keyboard
    }


    /**
     * Full opacity only on screens with the nav-bar overlay option.
     */
    public float chatButtonAlpha()
    {
        if (this.screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            return 1.f;
        }

        return 0.f;
    }

    public void setSavedAccessibilityFocusedView(@Nullable View view) {
        this.savedAccessibilityFocusedView = view;
    }

    @Nullable
    public View getSavedAccessibilityFocusedView() {
        return this.savedAccessibilityFocusedView;
    }

    /**
     * State and event calls that arrive before setupScreenWithData finishes are dropped.
     */
    @Override
    public void handleActionEvent(@NotNull FieldActionEvent event, @Nullable List<FieldActionEventState> eventStates) {
        if (fieldActionEventStatesHandler != null) {
            fieldActionEventStatesHandler.handleActionEvent(event, eventStates);
        }
    }

    @Override
    public void handleState(@NotNull FieldState state) {
        if (fieldStateHandler != null) {
            fieldStateHandler.handleState(state);
        }
    }

    @Override
    public void handleStates(@NotNull List<FieldState> states) {
        if (fieldStateHandler != null) {
            fieldStateHandler.handleStates(states);
        }
    }

    /**
     * Downloads a document with a POST and opens it. Params carry the member id and consult id,
     * and action data overrides them. The call runs off the main thread with user interaction
     * disabled, and results are handled on the main thread. Failures show the error and then post
     * errorAction.
     */
    public void handleDocumentAction(Action action, Field field, Runnable errorAction) {
        String url = action.value;

        if (field != null && field.view instanceof IndicatorViewActions) {
            ((IndicatorViewActions)field.view).startActivityIndicatorView();
        }

        HashMap<String, Object> params = new HashMap<>();

        ApiInstance.data.currentUser();
        if (ApiInstance.currentUser != null) {
            params.put("member_id", ApiInstance.currentUser.getMemberID());
        }

        // A non-zero consult id from screen_data.selectedData is used unless the request has
        // consultation_id, which overrides it.
        Object currentScreenData = this.screenData.data.get("screen_data");
        if (currentScreenData instanceof JSONObject) {
            JSONObject currentSelectedData = ((JSONObject)currentScreenData).optJSONObject("selectedData");
            if (currentSelectedData != null) {
                int consultationId = currentSelectedData.optInt("consultation_id");
                if (consultationId != 0) {
                    params.put("consult_id", consultationId);
                }
            }
        }
        if (this.urlRequest.params.containsKey("consultation_id")) {
            params.put("consult_id",this.urlRequest.params.get("consultation_id"));
        }
        // add data
        if (action.data != null) {
            try {
                HashMap<String, Object> additionalParams = JSON.toMap(action.data);
                if (additionalParams != null && additionalParams.keySet().size() > 0) {
                    for (String key : additionalParams.keySet()) {
                        params.put(key, additionalParams.get(key));
                    }
                }
            } catch (JSONException e) {
                Logger.TDLogE(this, "handleDocumentAction: Error setting action.data params: " + e.getMessage());
            }
        }

        // TODO: Handle this request in a background thread within the API class
        BaseViewController self = this;
        NamedThread.Factory.create(new Runnable() {
            @Override
            public void run() {
                // disable user interaction
                ApiInstance.userInteractionEnabled = false;
                Pair<Boolean, ?> requestResult = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url,
                        params, false);

                // re-enable user interaction
                ApiInstance.userInteractionEnabled = true;

                // Handle results
                mainAct.getHandler().post(() -> {
                    if (field != null && field.view instanceof IndicatorViewActions) {
                                ((IndicatorViewActions) field.view).stopActivityIndicatorView();
                    }

                    // List screens stop every row's spinner, since the tapped row is not tracked
                    // here.
                    if (self instanceof ListViewController){
                        ((ListViewController)self).stopActivityIndicatorViewForAllRows();
                    }

                    if (requestResult.first) {
                        ResponseFile responseFile = (ResponseFile) requestResult.second;
                        Misc.actionViewIntent(mainAct, responseFile.file, responseFile.type, errorAction);
                    } else {
                        com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) requestResult.second;
                        activity.showError(error.errorString);
                        if (errorAction != null) {
                            mainAct.getHandler().post(errorAction);
                        }
                    }
                });
            }
        }, this.screenData.osController + "_handleDocumentAction_" + url).start();
    }

    /**
     * Decodes selectedData's base64 file into the shared directory off the main thread and opens
     * it by its extension's type. Any failure, including missing data, shows a write error and
     * posts errorAction.
     */
    public void handleBase64DocumentAction(@NonNull Action action, @Nullable Runnable errorAction) {
        NamedThread.Factory.create(() -> {
            // disable user interaction
            ApiInstance.userInteractionEnabled = false;

            try {
                Base64File base64File = Base64File.fromJson(action.data.getJSONObject("selectedData"));
                String type = ResponseFile.Extensions.typeForExtension(base64File.getExtension());


                File file = FileUtils.createFileInSharedDir(mainAct, base64File.getFilename());
                FileUtils.decodeBase64(base64File.getBase64Content(), file);

                mainAct.getHandler().post(() -> {
                    Misc.actionViewIntent(mainAct, file, type, errorAction);
                });
            } catch (Exception e) {
                Logger.TDLogE(this, e.getMessage());
                mainAct.getHandler().post(() -> {
                    activity.showError(ApiInstance.activityHelper.getLocalizedString("Failed to write file to disk"));
                    if (errorAction != null) {
                        mainAct.getHandler().post(errorAction);
                    }
                });
            }
            // re-enable user interaction
            ApiInstance.userInteractionEnabled = true;
        }, this.screenData.osController + "_handleBase64DocumentAction").start();
    }

    /**
     * True when this controller is what the parent navigation controller presented, whether or not
     * a modal is showing now.
     */
    public boolean isThisAModalScreen() {

        if (navigationController.getParentNavController() == null)
        {
            return false;
        }
        if (navigationController.getParentNavController().presentedViewController == null) {
            return false;
        }

        return navigationController.getParentNavController().presentedViewController == this;
    }

    /**
     * Fires the success event for the field, then applies field states carried in the response
     * JSON to existing fields.
     */
    protected void handleSuccessEvent(JSONObject actionJson, Field field) {
        // Here we handle the state changes for the on success event triggered on the field,
        // or forms etc. attached to the current row.
        if (field != null) {
            handleActionEvent(FieldActionEvent.ON_API_CALL_SUCCESS_EVENT, FieldActionEventUtil.getActionEventStates(field));
        }

        // Here we check all the fields on the screen and the new response data, and trigger
        // changes depending on the data.
        List<FieldState> newStates = FieldActionEventUtil.getExistingFieldsStates(actionJson);
        if (newStates != null) {
            handleStates(newStates);
        }
    }

    public void actionSuccessCompletion(URLResponse response) {
        actionSuccessCompletion(response,null);
    }

    /**
     * The sender is held softly, so the indicator may already be gone.
     */
    public static void stopActivityIndicatorView(URLResponse response) {
        IndicatorViewActions indicatorViewActions = (IndicatorViewActions)response.sender.get();
        if (indicatorViewActions != null) {
            indicatorViewActions.stopActivityIndicatorView();
        }
    }

    /**
     * Order: a completion handler may consume the response; swipe spinner and hidden fields are
     * updated; screens may refresh the stack; dismiss, show-screen or stop-spinner follows;
     * response actions run; authentication data is saved. Early returns skip storing urlResponse.
     */
    public void actionSuccessCompletion(URLResponse response, BaseViewController.PostRefreshStackTask postRefreshStackTask) {
        mainAct.hideError();

        IActionCompletionHandler actionCompletionHandler = actionCompletionHandlerFactory.getActionCompletionHandler(response);
        if (actionCompletionHandler != null) {
            boolean handle = actionCompletionHandler.handleActionCompletion();
            if (handle) {
                // handled, eject
                return;
            }
        }

        // Check to see if the request came from swipe to refresh
        boolean hadSwipeRefresh = swipeRefresh != null && swipeRefresh.isRefreshing();
        if (hadSwipeRefresh) {
            swipeRefresh.setRefreshing(false);
            focusBestAccessibilityView();
        }

        ApiInstance.activityHelper.endInteraction("Background Processing");
        ApiInstance.activityHelper.beginInteraction("Rendering");

        // Save hidden fields
        responseHiddenFields = response.responseHiddenFields;

        // check to see if we're refreshing the stack
        if (response.hasScreens()) {
            BaseViewController.PostRefreshStackTask finalTask;
            // With TDScreenOptionWaitForRefresh, response actions run only after the refresh
            // finishes, replacing the caller's task.
            if (this.screenData.params.contains("TDScreenOptionWaitForRefresh") && response.hasActions()) {
                finalTask = () -> mainAct.getHandler().post(() -> {
                    for (Action action : response.responseActions) {
                        handleAction(action, null);
                    }
                });
            } else {
                finalTask = postRefreshStackTask;
            }

            ScreenActivityType screenActivityType = hadSwipeRefresh ?
                    ScreenActivityType.USER_SWIPE_REFRESH : ScreenActivityType.REFRESH_STACK;
            this.navigationController.refreshStack(response.responseScreens,this, finalTask, screenActivityType);
        }
        Logger.TDLogI(this," # of screens in response: " + response.responseScreens.size());

        // check to see if has the dismiss screen param
        if (this.screenData.params.contains("TDScreenOptionActionDismiss")) {
            if (this.isThisAModalScreen()) {
                BaseViewController parent = navigationController.getParentNavController().getTopController();
                // The modal's selectedData is handed to the parent's top controller before the
                // modal closes.
                parent.selectedData = this.selectedData;
                Logger.TDLogI(this,
                        "TDScreenOptionActionDismiss setting selected data for: " + parent.screenData.name + " | " + parent.screenData.osController + ", data: " + parent.selectedData);
            }

            this.mainAct.navigationController.hideModalScreen();
            stopActivityIndicatorView(response);
        } else if (response.shouldShowScreens()) {
            boolean shouldEjectFromCompletionHandler = configureResponseScreen(response);
            if (shouldEjectFromCompletionHandler) {
                return;
            }
        } else {
            stopActivityIndicatorView(response);
        }

        // Actions already deferred to the refresh are not run a second time here.
        boolean shouldExecuteActions = !(this.screenData.params.contains("TDScreenOptionWaitForRefresh") && response.hasScreens());
        if (response.hasActions() && shouldExecuteActions)
        {
            for (Action action : response.responseActions) {
                Field actionField = null;
                // TDActionNavForwardActionField passes the sending view's field to the action, so
                // its spinner and selected data apply.
                if (action.preNavigation.contains("TDActionNavForwardActionField")) {
                    Object sender = response.sender.get();
                    if (sender instanceof FieldValueHandler) {
                        actionField = ((FieldValueHandler)sender).getField();
                    }
                }
                this.handleAction(action, actionField);
            }
        }


        // Handle the authentication response
        if (response.hasMember() && response.hasAuthentication()) {

            JSONObject responseData;
            try {
                // A copy of the authentication JSON receives the member entries before the user is
                // created from it.
                responseData = new JSONObject(response.responseAuthentication.toString());
            } catch (Exception e) {
                responseData = null;
            }

            // set the response member data to the data object
            if ((responseData != null) && (response.responseMember != null)) {
                Misc.addEntriesFromJson(responseData, response.responseMember);
            }

            // save the user
            User newUser = User.createUserWithData(responseData);

            ApiInstance.data.saveUser(newUser);

            // Migrate the data manager to memory
            ApiInstance.dataManager.migrateToMemory();

            // Prepare geofences
            if (LocationHandler.locationPermissionGranted(ApiInstance.appContext)) {
                ApiInstance.activityHelper.prepareGeofences();
            }
        }

        // Done, save the response
        this.urlResponse = response;
    }

    /**
     * A pull-to-refresh screen receiving itself only stops its spinners and returns true, which
     * ends completion without running actions. Other responses show the first screen.
     */
    protected boolean configureResponseScreen(URLResponse response) {
        final Screen responseScreen = response.responseScreens.get(0);
        if (this.screenData.params.contains("TDScreenOptionPullToRefresh") && responseScreen.name.equals(this.screenData.name)) {
            stopActivityIndicatorView(response);
            if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
                swipeRefresh.setRefreshing(false);
            }

            return true;
        }
        showResponseScreen(response, responseScreen);
        return false;
    }

    /**
     * Reuses the controller registered for the response's osController, giving it the current
     * request, the response and the new screen. Without a registered controller, only the spinner
     * stops.
     */
    private void showResponseScreen(final URLResponse response, final Screen responseScreen) {
        BaseViewController newVC =  activity.viewControllers.get(responseScreen.osController);
        if (newVC != null) {
            newVC.urlRequest = buildURLRequest();
            newVC.urlResponse = response;
            newVC.screenData = responseScreen;

            final NavigationController newNavigationController;
            if (isAuthOverlay()) {    // If we are currently in the auth overlay, then we know the controller will go to the main navigation controller
                newNavigationController = mainAct.navigationController;
            } else {
                newNavigationController = this.navigationController;
            }

            // Force Modal Screen related hack
            if(responseScreen.progress == -1 && screenData.progress == -1 &&
                    !(newVC instanceof ChatViewController) && !responseScreen.params.contains("TDScreenOptionForceModalScreen")){
               responseScreen.progress = 100;
            }

            // A -1 screen without TDScreenOptionStartNewFlow is shown as a modal, after any
            // current modal is hidden.
            if(responseScreen.progress == -1 && !responseScreen.params.contains("TDScreenOptionStartNewFlow"))
            {
                if(this.navigationController.showingModalScreen()) {
                    this.navigationController.hideModalScreenAnimated(() -> mainAct.getHandler().post(() -> newNavigationController.showModalScreen(newVC, response)));
                } else {
                    mainAct.getHandler().post(() -> newNavigationController.showModalScreen(newVC, response));
                }
            } else {
                // From the auth overlay, the screen goes onto the main navigation without
                // animation and the overlay is hidden.
                if (isAuthOverlay()) {
                    mainAct.getHandler().post(() -> newNavigationController.pushViewController(newVC,false));
                    mainAct.authOverlay.hide();
                } else {
                    mainAct.getHandler().post(() -> newNavigationController.pushViewController(newVC, true));
                }

            }

        } else {
            stopActivityIndicatorView(response);
        }
    }

    public void triggerErrorEventListener(List<Field> failedFields) {
        triggerErrorEventListener(ApiInstance.activityHelper.getLocalizedString("The following fields need to be corrected:"), failedFields);
    }

    /**
     * Sends nothing unless a listener is registered. Example output: "The following fields need to
     * be corrected: Email, zip". Titles lose a trailing asterisk and blank titles fall back to the
     * field name.
     */
    public void triggerErrorEventListener(String message, @Nullable List<Field> invalidFields) {
        Gardafen.ErrorEventListener listener = Gardafen.getErrorEventListener();
        if (listener != null) {

            StringBuilder sb = new StringBuilder(message);

            if (!CollectionUtils.isEmpty(invalidFields)) {
                sb.append(" ");
                for (int i = 0; i < invalidFields.size(); i++) {
                    String fieldTitle = Misc.trimAsteriskFromStringEnd(invalidFields.get(i).title);
                    if (fieldTitle == null || fieldTitle.isEmpty() || fieldTitle.trim().isEmpty()) {
                        fieldTitle = invalidFields.get(i).name;
                    }

                    sb.append(fieldTitle);

                    if (i != invalidFields.size() - 1) {
                        sb.append(", ");
                    }
                }
            }

            listener.onError(sb.toString(), Gardafen.isLoggedIn());
        }

    }

    /**
     * A 401 also logs the user out.
     */
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        activity.showError(error.errorString);

        if (error.code == 401) {
            mainAct.logOutUser(true);
        }
    }

    public void invokeSelector(Action action, @Nullable Field field) {
        invokeSelector(action.value);
    }

    /**
     * Unknown selector names are ignored.
     */
    public void invokeSelector(String selector) {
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

        appSettingsIntent.setData(Uri.fromParts("package", mainAct.getPackageName(), null));

        mainAct.startActivity(appSettingsIntent);
    }

    /**
     * mainAct must be assigned before setActivity, which builds the UI factory with it.
     */
    public void setNavigationController(NavigationController navController, View rootView) {
        navigationController = navController;
        this.rootView = rootView;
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

    /**
     * Each call builds a fresh UI factory for this controller.
     */
    public void setActivity(ActivityBase activity) {
        this.activity = activity;
        uiFactory = new UIFactory(mainAct, this);
    }

    /**
     * Returns null until scrollBounds has a height. Otherwise returns children whose top is within
     * the placeholder height, plus the footer container when there are footer fields.
     */
    public ArrayList<View> getEnteringPushOrderedViews() {
        final ArrayList<View> ret = new ArrayList<>();

        if (scrollBounds.height() == 0) {
            return null;
        }

        final int children = screenItemsContainer.getChildCount();
        for (int i = 0; i < children; i++) {
            if (screenItemsContainer.getChildAt(i).getTop() <= navigationController.getScreenPlaceholderHeight()) {
                ret.add(screenItemsContainer.getChildAt(i));
            }
        }

        if (screenData.footerFields.size() > 0) {
            ret.add(footerItemsContainer);
        }

        return ret;
    }

    /**
     * Returns the children that are at least partly visible, plus the footer when there are footer
     * fields, or null when the container has no height yet.
     */
    public ArrayList<View> getOrderedViews() {
        ArrayList<View> ret = new ArrayList<View>();

        if (scrollBounds.height() == 0) {
            screenItemsContainer.getHitRect(scrollBounds);

            if (scrollBounds.height() == 0)
                return null;
        }

        int children = screenItemsContainer.getChildCount();

        for (int i = 0; i < children; i++) {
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

    /**
     * Re-resolves the layout and, on app-entry screens, centres the content again.
     */
    public void onSizeChanged(int w, int h) {
        uiFactory.resolveScreenLayout();

        if (screenData.params.contains("TDScreenOptionIsAppEntry")) {
            centerContentVertically();
        }

    }

    /**
     * Example: scroll 1000, footer 200, content 500 gives a top padding of 150; negative results
     * become 0.
     */
    protected void centerContentVertically() {
        setScreenItemsTopPadding(Math.max(Math.round(
                (rootScrollView.getMeasuredHeight() - footerItemsContainer.getMeasuredHeight() - getContentHeight()) / 2f), 0));
    }

    private void setScreenItemsTopPadding(int topPadding) {
        screenItemsContainer.setPadding(screenItemsContainer.getPaddingLeft(), topPadding,
                screenItemsContainer.getPaddingRight(), screenItemsContainer.getPaddingBottom());
    }

    /**
     * Measured unconstrained first so every child has a measured size to sum.
     */
    private int getContentHeight() {
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        screenItemsContainer.measure(measureSpec, measureSpec);

        int contentHeight = 0;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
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

    /**
     * Re-applies layout rules after a configuration change, then forwards to each field, to fields
     * inside tagged wrappers, to the header and to child controllers.
     */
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

        // The header must implement FieldValueHandler for this cast.
        if (header != null)
            ((FieldValueHandler) header).onConfigurationChanged();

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

    /**
     * Only for TDScreenOptionAutoRefresh screens. Any earlier timer is replaced. Example: the
     * default 30 s gives a first refresh after 30000 ms and then one every 30000 ms.
     * refresh_interval must be positive, since Timer rejects a non-positive period.
     */
    protected void activateRefreshTimer() {
        if (!screenData.params.contains("TDScreenOptionAutoRefresh")) {
            return;
        }

        stopRefreshTimer();

        // Refresh interval in seconds, unless the screen data provides one.
        int interval = 30;
        Object intervalValue = Misc.screenDataObject(screenData, "refresh_interval");
        // Only an Integer overrides the default; other types keep 30 seconds.
        if (intervalValue instanceof Integer) {
            interval = (Integer) intervalValue;
        }

        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so the refresh is posted to the main thread.
                mainAct.getHandler().post(() -> refreshWasPulled(false));
            }
        };

        Logger.TDLogI(this, "Scheduling refresh timer with " + interval + " seconds interval");

        refreshTimer = new Timer();
        long periodMs = interval * 1000;
        refreshTimer.scheduleAtFixedRate(refreshTask, periodMs, periodMs);
    }

    public void onPause() {
        Logger.TDLogI(this, "ON PAUSE " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);

        stopRefreshTimer();
    }

    /**
     * Also closes open dropdowns so none stay open while the activity is paused.
     */
    public void onActivityPaused() {
        stopRefreshTimer();
        forceCloseOpenDropdowns();
    }

    /**
     * Counts as a display again and restarts auto-refresh.
     */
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

    /**
     * Runs each time the screen starts: FAB, keyboard, home-screen action refresh, clearing saved
     * values once, analytics, auto-refresh, accessibility focus, rating prompt, deep link and
     * default dialog.
     */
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
                if (type != ScreenActivityType.BACKGROUND_DOWNLOAD) {
                    // Home screens purge the flow data, except during background downloads.
                    ApiInstance.data.purgeFlow();
                }

                // Check whether there's a newer stored version of this home screen.
                Thread t = NamedThread.Factory.create(new Runnable() {
                    @Override
                    public void run() {
                        // Loads stored screens of the same name oldest first, so the last is the
                        // newest; an identical hash means nothing changed.
                        List<Screen> homeScreens = new Select()
                                .from(Screen.class)
                                .where("name = ?", screenData.name)
                                .orderBy("timestamp ASC")
                                .execute();

                        if (homeScreens == null || homeScreens.size() == 0)
                            return;

                        Screen screenFromDB = homeScreens.get(homeScreens.size() - 1);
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

                        mainAct.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the newer stored actions on the main thread; the current
                                // screen's own actions are applied right away below.
                                self.setHomeScreenAction(screenFromDB);
                            }
                        });
                    }
                }, screenData.osController + "_onStart");

                t.setPriority(Thread.MIN_PRIORITY);
                t.start();

                setHomeScreenAction(screenData);
            }
        }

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

        activity.setConnectedViewCallback(connectedViewCallback);

        DeepLinkUtils.handleDeepLink(activity.deepLinkController, screenData.name);

        // The default dialog is not shown while a modal screen is up.
        if (screenData != null && screenData.params.contains("TDScreenOptionShowDefaultDialog") && !(navigationController != null && navigationController.showingModalScreen()))
            mainAct.showDefaultDialog(this, type);
    }

    /**
     * Only with TalkBack on. A saved view wins and is used once. Otherwise the heading is used,
     * falling back to the first field when there is no heading or an alert is showing.
     */
    @Override
    public void focusBestAccessibilityView() {
        if (!ApiInstance.isTalkbackEnabled())
            return;

        View bestFocus = getHeadingView();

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

        for (Field f : FieldUtils.all(screenData.fields)) {
            if (FieldUtils.isHeading(f)) {
                return f.view;
            }
        }

        return null;
    }

    /**
     * For each call-to-action button, adopts the stored screen action and the stored action of a
     * field with the same name and text. Buttons still without an action type fall back to the
     * screen action.
     */
    private void setHomeScreenAction(Screen screenFromDB) {
        if (screenData.params.contains("TDScreenOptionIsHome")) {
            for (Field f : screenData.fields) {
                View v = f.view;
                if (v != null && v instanceof CallToActionButton) {
                    if (screenFromDB != null) {
                        screenData.action = screenFromDB.action;
                        Field dbField = Field.getFieldByName(screenFromDB.fields, f.name);
                        if (dbField != null && dbField.text.equals(f.text)) {
                            f.action = dbField.action;
                        }

                    }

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

    public void hideFAB() {
        if (fab != null) fab.fadeOut();
    }

    public void showFAB() {
        if (fab != null) fab.fadeIn();
    }

    public void onActivityLowMemory() {

    }

    public void onActivityDestroyed() {

    }

    public void onKeyboardHidden() {
    }

    /**
     * Default runs the back navigation at once; subclasses may delay or skip it.
     */
    public void onBackButtonPressed(Runnable backButtonRunnable) {
        backButtonRunnable.run();
    }

    /**
     * Reports the dismiss trigger before closing.
     */
    public void onCloseButtonPressed(Runnable closeButtonRunnable) {
        ApiInstance.screenTrigger(this.screenData, ScreenTrigger.DISMISS, this);
        closeButtonRunnable.run();
    }

    /**
     * A visible time_zone field wins when present, but gives null if it holds no String. Only
     * without that field is the request param, then the hidden field, used.
     */
    @Override
    public String getTimeZone() {
        final Field timeZoneField = Field.getFieldByName(screenData.fields, "time_zone");
        final Field timeZoneHiddenField = Field.getFieldByName(screenData.hiddenFields, "time_zone");
        final String extraTimeZoneField = urlRequest.params.containsKey("time_zone") && urlRequest.params.get("time_zone") instanceof String ?
                                          (String) urlRequest.params.get("time_zone") :
                                          null;
        if(timeZoneField != null) {
            if(timeZoneField.view != null && timeZoneField.view instanceof FieldValueHandler) {
                final Object valueInField = ((FieldValueHandler)timeZoneField.view).getFieldValue();

                if (valueInField != null && valueInField instanceof String) {
                    return (String)valueInField;
                }
            }
        } else {
            if (extraTimeZoneField != null) {
                return extraTimeZoneField;
            } else if (timeZoneHiddenField != null) {
                return timeZoneHiddenField.text;
            }
        }
        return null;
    }

    /**
     * Runs one API call. Before it, user interaction and text fields are disabled and the sender's
     * spinner started. In the background, the call uses urlRequest.params as they stand then.
     * Afterwards everything is re-enabled and the response goes to the success or failure
     * completion.
     */
    public class GardafenAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {

        private IndicatorViewActions sender;
        private Field field;
        private GardafenAPI.HTTPMethod httpMethod = GardafenAPI.HTTPMethod.POST;

        /**
         * This form keeps no field, so no success or failure events fire and POST is used.
         */
        public GardafenAPIRequest(Field field) {
            super();
            if (field != null && field.view != null && field.view instanceof IndicatorViewActions) {
                this.sender = (IndicatorViewActions)field.view;
            }
        }

        public GardafenAPIRequest(Field field, GardafenAPI.HTTPMethod httpMethod) {
            super();
            if (field != null && field.view != null && field.view instanceof IndicatorViewActions) {
                this.sender = (IndicatorViewActions)field.view;
            }
            this.httpMethod = httpMethod;
            this.field = field;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ApiInstance.userInteractionEnabled = false;
            navigationController.disableAllFormTextFieldContainers();

            if (this.sender != null) {
                this.sender.startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... urls) {
            UtilsKt.setThreadName("GardafenAPIRequest_" + screenData.osController + "_" + urls[0]);
            Pair<Boolean, ?> dataResponse = ApiInstance.gardafenAPI.makeApiCall(httpMethod, urls[0], urlRequest.params, false);

            if(dataResponse.first) {
                // A success that is not a JSON object is logged and turned into a 500 error with
                // the default network message.
                if(!(dataResponse.second instanceof JSONObject)) {
                    ApiInstance.activityHelper.logException(new Exception("Unexpected response in GardafenAPIRequest: " + dataResponse.second.getClass().getSimpleName()));
                    return new Pair<Boolean, com.gardafen.members.sdk.api.Error>(false, new com.gardafen.members.sdk.api.Error(500, Localization.defaultNetworkError()));
                }
                ApiInstance.activityHelper.beginInteraction("Background Processing");
                URLResponse urlResponse = new URLResponse(mainAct, (JSONObject)dataResponse.second);
                urlResponse.setUrl(urls[0]);
                return new Pair<>(true, urlResponse);
            }
            return dataResponse;
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> response) {
            super.onPostExecute(response);

            ApiInstance.userInteractionEnabled = true;
            navigationController.enableAllFormTextFieldContainers();

            if (screenData.params.contains("TDScreenOptionNavBarOverlay")) {
                navigationController.getNavBarOverlayLayout().stopActivityIndicatorView();
            }

            if (response.first) {
                URLResponse res = (URLResponse)response.second;

                if (this.sender != null) {
                    res.sender = new SoftReference<>(this.sender);
                }

                // A response flagged as an error still goes through actionSuccessCompletion after
                // firing the failure event.
                if (!res.hasError()) {
                    handleSuccessEvent(res.responseJSON, this.field);
                } else {
                    handleErrorEvent(this.field);
                }
                actionSuccessCompletion(res);
            } else {
                actionFailureCompletion((com.gardafen.members.sdk.api.Error)response.second);
                handleErrorEvent(this.field);
                if (this.sender != null) {
                    this.sender.stopActivityIndicatorView();
                }
            }
        }
    }

    private void handleErrorEvent(Field field) {
        if(field != null) {
            handleActionEvent(FieldActionEvent.ON_API_CALL_FAILURE_EVENT, FieldActionEventUtil.getActionEventStates(field));
        }
    }

    /**
     * Asks before starting over; Okay pops the navigation back to the start. The colour follows
     * the top controller's bar, or purple for an empty or white bar.
     */
    private void promptToStartOver() {
        ArrayList<Field> btnFields = new ArrayList<>();
        Field btn = new Field();
        btn.title = ApiInstance.activityHelper.getLocalizedString("Okay");

        btn.color = navigationController.getTopController().screenData.barColor;

        if (btn.color.isEmpty() || btn.color.equals("white"))
            btn.color = "purple";
        btn.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                mainAct.navigationController.popScreen(true, true, null);
            }
        };
        btnFields.add(btn);

        mainAct.showAlertView(
                ApiInstance.activityHelper.getLocalizedString("Start over?"),
                null,
                ApiInstance.activityHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"),
                mainAct.getResources().getString(android.R.string.cancel),
                btnFields,
                false,
                null
        );
    }

    protected void chatAgentTypingAction(Action action) {
    }

    protected void runCardIOIntent() {
        ActivityHelper activityHelper = ApiInstance.activityHelper;
        if (activityHelper != null) {
            activityHelper.logEvent(AnalyticsEventType.ACTION, screenData.name + " | " + screenData.osController + " | runCardIOIntent()");
            activityHelper.runCardIOIntent(mainAct);
        }
    }

    public void onLocationPermissionDenied() {
        if (shareLocationScreenShowing && screenData.action != null) {
            screenActionRequested();
        }
    }

    public void onLocationPermissionGranted() {
        if (shareLocationScreenShowing && screenData.action != null) {
            screenActionRequested();

            LocationNotificationsViewController.saveGeoMonitoringPref(true);
            ApiInstance.activityHelper.prepareGeofences();
        }
    }

    /**
     * Prompt the user to rate their app experience.
     */
    private void requestReview() {
        if (ApiInstance.isAutomatedTesting || ApiInstance.isTalkbackEnabled()) return;

        ArrayList<Field> btnFields = new ArrayList<>();
        Field btn = new Field();
        btn.title = ApiInstance.activityHelper.getLocalizedString("Sure!");
        btn.color = "purple";
        btn.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);

                final String appPackageName = mainAct.getPackageName();
                try {
                    mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        };
        btnFields.add(btn);

        mainAct.showAlertView(
                ApiInstance.activityHelper.getLocalizedString("Want to rate your app experience?"),
                null,
                ApiInstance.activityHelper.getLocalizedString("\"You will be redirected to the Google Play Store.\""),
                ApiInstance.activityHelper.getLocalizedString("No Thanks"),
                btnFields,
                false,
                null
        );
    }

    /**
     * Bar colour when set, otherwise the light blue resource.
     */
    public int fieldTintColor() {
        if (!this.screenData.barColor.isEmpty()) {
            return ColorUtils.colorForColorString(this.activity, this.screenData.barColor);
        } else {
            return this.activity.getResources().getColor(com.gardafen.members.sdk.R.color.lightBlueColor);
        }
    }

    /**
     * Modal screens, marked by progress -1, block back navigation.
     */
    public boolean backNavigationAllowed() {
        return this.screenData.progress != -1;
    }

    public boolean onBackPressedHandle() {
        return backNavigationAllowed();
    }

    public boolean onBackPressedModalHandle() {
        return false;
    }

    /**
     * Empties both containers and runs the full setup again with the new screen.
     */
    public void update(Screen screenData) {
        this.screenData = screenData;

        this.screenItemsContainer.removeAllViews();
        if (this.footerItemsContainer != null) {
            this.footerItemsContainer.removeAllViews();
        }

        setupScreenWithData(screenData);
    }

    public void setScreenData(Screen screenData) {
    }

    /**
     * True only when Play services report success and the Maps package is installed.
     */
    public boolean isGoogleMapsInstalled() {
        boolean isGoogleServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainAct) == ConnectionResult.SUCCESS;
        if (isGoogleServicesAvailable) {
            try {
                mainAct.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
                return true;
            } catch ( PackageManager.NameNotFoundException ignore ) {}
        }
        return false;
    }

    /**
     * Collects values for every field view except those opting out with
     * TDFieldOptionAvoidSavingFieldValue; photo pickers pass true to getFieldValue.
     */
    @Override
    public HashMap<String, Object> getFieldValues() {
        HashMap<String, Object> fieldValuesMap = new HashMap<>();
        Set<String> fieldNames = this.fields.keySet();
        for (String fieldName : fieldNames) {
            View fieldView = this.fields.get(fieldName);
            if (!(fieldView instanceof FieldValueHandler)) { continue; }
            FieldValueHandler fieldValueHandler = (FieldValueHandler) fieldView;
            Field field = fieldValueHandler.getField();
            if (field == null || field.params.contains("TDFieldOptionAvoidSavingFieldValue")) {
                continue;
            }

            if (fieldView instanceof FormPhotoPicker) {
                FormPhotoPicker formPhotoPicker = (FormPhotoPicker)fieldView;
                fieldValuesMap.put(fieldName, formPhotoPicker.getFieldValue(true));
            } else {
                fieldValuesMap.put(fieldName, fieldValueHandler.getFieldValue());
            }
        }
        return fieldValuesMap;
    }

    // On view load apply a saved value if it exists
    public void applySavedValueToFieldView(Field field) {
        if(this.navigationController == null) return;
        Object fieldValue = savedFieldValueForFieldName(field.name, this.screenData.name);

        if(fieldValue != null && field.view != null && field.view instanceof FieldValueHandler) {
            ((FieldValueHandler) field.view).setFieldValue(fieldValue);
        }
    }

    /**
     * Saved values are keyed first by screen name, then by field name.
     */
    public Object savedFieldValueForFieldName(String fName, String screenName) {
        HashMap<String, Object> fieldValuesHash = this.navigationController.savedFieldValues.get(screenName);
        if(fieldValuesHash == null) return null;
        return fieldValuesHash.get(fName);
    }

    public void dropDownItemSelected(FormTextFieldContainer formTextFieldContainer, String item) {
    }

    public void forceCloseOpenDropdowns() {
        if(this.fields.size() > 0) {
            for (Map.Entry<String, View> entry : this.fields.entrySet()) {
                View fieldView = entry.getValue();
                if (fieldView instanceof FormTextFieldContainer) {
                    FormTextFieldContainer formTextFieldContainer = ((FormTextFieldContainer) fieldView);
                    if (formTextFieldContainer.getDropDown() != null) {
                        formTextFieldContainer.getDropDown().forceCloseDropdown();
                    }
                }
            }
        }
    }

    /**
     * "dismiss" closes the current dialog; any other value shows the first dialog with that name,
     * and no match shows nothing.
     */
    private void handleDialogAction(Action action) {
        if (action.value.equals("dismiss")) {
            mainAct.dismissDialog();
        } else {
            // Now, show the dialog
            for (TDDialog d : screenData.dialogs) {
                if(d.getName().equals(action.value)) {
                    mainAct.showDialog(this, d);
                    break;
                }
            }
        }
    }

    public void onDropDownFieldsInserted(List<Field> newFields) {
    }

    public void showServerSwitcher() {
        Action action = new Action();
        action.type = "modal_screen";
        action.value = "ServerSwitcher";
        handleAction(action, null);
    }

    public void onCancelTransition() {
    }

    public void onPushTransitionStart() {
    }

    public void onPushTransitionEnd() {
    }

    public void onRefreshViewsInPushTransition(float transitionPercent) {
    }

    public void onRefreshViewsInPopTransition(float transitionPercent) {
    }

    public void onLocationReceived(@NonNull Location location) {
    }



    // Drops taps older than one second from the head of the queue
    @Override
    public void removeEventsOverLimit() {
        long currentTime = System.currentTimeMillis() - 1000;

        while (true) {
            TouchEvent event = tapTouchEvents.peekFirst();
            if (event != null && event.time < currentTime) {
                tapTouchEvents.poll();
            } else {
                break;
            }
        }

    }

    /**
     * Each tap release is queued; once more than three are queued, each further tap opens the
     * server switcher, e.g. on the fourth quick tap.
     */
    public void serverSwitcherControlTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                tapTouchEvents.add(new TouchEvent(0, 0, this));
                if (tapTouchEvents.size() > 3) {
                    showServerSwitcher();
                }
                break;
        }

    }

    @Override
    @NonNull
    public BaseViewController getBaseController() {
        return this;
    }

    public View getLastFocusedControlView() {
        return lastFocusedControlView;
    }

    public boolean isAuthOverlay() {
        return navigationController.isAuthOverlay;
    }

    /**
     * Focus is restored only outside touch mode, such as keyboard or D-pad navigation.
     */
    public void restoreFocus() {
        if (lastFocusedControlView != null && !lastFocusedControlView.isInTouchMode()) {
            lastFocusedControlView.requestFocus();
        }
    }

    /**
     * Does nothing unless the main activity is resumed; the result returns to onBiometricResult.
     */
    public void promptBiometrics() {
        if (!MainActivity.isMainActResumed) return;

        mainAct.biometrics.showPrompt(this::onBiometricResult);
    }

    public void onBiometricResult(boolean success, Integer errorCode) {
        // 7: biometric lockout after too many failed attempts
        if (!success && errorCode == 7) {
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Too many attempts. Try again later."));
        }
    }
}
