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

/**
 * Base controller for one server-described screen: binds the layout views, builds field views from
 * Screen data, applies palettes and wires field state handling. Subclasses override the create*
 * factory methods to change color managers or field state behavior.
 */
public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider {

    public ActivityBase activity;
    public MainActivity mainAct;
    public NavigationController navigationController;

    public Screen screenData;
    public View rootView;
    public ScreenScrollView rootScrollView;
    public SwipeRefreshActions swipeRefresh;
    public DrawableLinearLayout screenItemsContainer;
    public LinearLayout footerItemsContainer;
    public URLRequest urlRequest = new URLRequest();
    public URLResponse urlResponse;

    // VC layout
    public float topMarginOffset = 0;
    public int width;
    public int height;
    public float closeButtonPos;
    public float closeButtonType2Pos;
    public float menuButtonPos;
    public float backButtonPos;

    public Rect scrollBounds = new Rect();

    public PhotoHandler photoHandler;

    // screen elements

    public float progressBar;
    public float progressBarIndicator;
    public int progressBarLeft; // w of left gradient
    public int progressBarRight; // w of right gradient

    public int barColor;
    public TextView header;

    public float navBarLogoAlpha;

    public ArrayList<BaseViewController> childVC = new ArrayList<>();

    public LinkedList<TouchEvent> tapTouchEvents = new LinkedList<>();

    @Nullable
    public FloatingActionButton fab;

    public ImageView stickyFooterShade;

    protected int generalMargin;
    private ArrayList<Field> navBarOverlayFields = new ArrayList<>();

    public boolean didClearSavedFieldValues;
    public HashMap<String,Object> selectedData = new HashMap<>();

    public  ScreenBackgroundImageView backgroundImage;
    public  int backgroundImageResource;
    public  int backgroundColor;
    static public float DEFAULT_TOP_PADDING = 20;

    public boolean isStarted;

    private Timer refreshTimer;

    private boolean shareLocationScreenShowing;

    @Nullable
    private View lastFocusedControlView;
    @Nullable
    private View savedAccessibilityFocusedView;

    @Nullable
    private ConnectedViewCallback connectedViewCallback;

    private IUIFactory uiFactory;

    @Nullable
    protected IFieldStateHandler fieldStateHandler;
    @Nullable
    protected IFieldActionEventStatesHandler fieldActionEventStatesHandler;
    private FieldRulesManager fieldRulesManager;

    protected JSONObject responseHiddenFields;

    public FormTextFieldContainer inputOnDemand;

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
     * Returns the dependent-specific title only when screen_data carries a non-empty
     * "title_for_dependent", a current user with a member ID exists, and the request's "member_id"
     * param is a String that differs from that ID ignoring case. Every other case returns null so
     * the caller keeps screenData.title.
     */
    private String getDependentTitle() {

        // The local name shadows the screenData field; this is the "screen_data" entry inside the
        // Screen's data map, not the Screen itself.
        Object screenData = this.screenData.data.get("screen_data");

        String titleFromScreenData = null;
        if (screenData != null && screenData instanceof JSONObject) {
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

        // A member_id stored as a non-String (for example a number) is treated as absent, so the
        // regular title is shown.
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
     * Does nothing when screenData or navigationController is null, leaving the previous
     * screenData in place. Expects rootView, activity and uiFactory to be set beforehand; rootView
     * and uiFactory are dereferenced without checks.
     */
    public void setupScreenWithData(Screen screenData) {
        if (screenData == null || navigationController == null) {
            return;
        }
        this.screenData = screenData;

        // Palettes from this screen are registered first so the three color managers below can
        // resolve header, screen and footer palettes that the screen itself defines.
        final PaletteManager paletteManager = updatePaletteManager();

        headerColorManager = createHeaderColorManager(paletteManager.getHeaderPalette(this.screenData));
        screenColorManager = createScreenColorManager(paletteManager.getScreenPalette(this.screenData));
        footerColorManager = createFooterColorManager(paletteManager.getFooterPalette(this.screenData));

        View obj = rootView.findViewById(R.id.gardafen_screen_swipe_refresh);
        if(obj!=null) {
            swipeRefresh = (SwipeRefreshActions) obj;
            // pull to refresh
            if (screenData.params.contains("TDScreenOptionPullToRefresh")) {
                // Pull to refresh is opt-in per screen through the TDScreenOptionPullToRefresh
                // param; otherwise the gesture is disabled outright.
                swipeRefresh.setOnRefreshListener(this::swipeRefreshActivated);
            } else {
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
             // A member_id that is null, empty or "0" counts as not set, so the log line shows "N"
             // for it.
             memberIDValid = (mIDObj == null || mIDObj.toString().isEmpty() || mIDObj.toString().equals("0")) ? 0 : 1;
        }
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.SCREEN, screenData.name + " | " + screenData.osController + " | setupScreenWithData " + (memberIDValid!=0 ? "Y " : "N ") + paramsCount);

        // Menu screens are excluded from driving the navigation progress bar.
        if(!(this instanceof MenuViewController)) {
            navigationController.setProgressBar(this);
        }

        // bind fields
        screenItemsContainer = rootView.findViewById(R.id.gardafen_screen_items_container);
        footerItemsContainer = rootView.findViewById(R.id.gardafen_footer_items_container);
        stickyFooterShade = rootView.findViewById(R.id.gardafen_sticky_footer_shade);
        backgroundImage = rootView.findViewById(R.id.gardafen_screen_background);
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

                String dependentTitle = getDependentTitle();

                if (dependentTitle != null) {
                    headerText = dependentTitle;
                }

                header.setText(headerText);

                TextViewUtils.setTypography(header, Typography.Heading.LG);
                // Any non-empty background other than "white" gets white header text, so colored
                // backgrounds keep a readable title.
                if(screenData.backgroundColor.isEmpty()==false && screenData.backgroundColor.equals("white")==false)
                    header.setTextColor(Color.WHITE);
                screenItemsContainer.addView(header);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                // The layout params come from addView above; reading them before the header is
                // attached would not give MarginLayoutParams.
                layoutParams.topMargin = Misc.getTopPadding(activity);
        }

        int countNotified = 0;
        for (Field field : screenData.fields) {
            if (!field.params.contains("TDFieldOptionIgnore")) {
                String fieldName = field.name;
                Logger.TDLogI(this," creating view for field name: " + fieldName + ", type: " + field.type + ", options: " + field.options + ", rules: " + field.rules + ", params: " + field.params + ", padding: " + field.padding);
                // Counts the empty-text member_id fields on the ConsultationMembers screen; a
                // non-zero count is logged once, after all fields are built.
                if(screenData.name.equals("ConsultationMembers") && fieldName.equals("member_id") && field.text.isEmpty()){
                    countNotified += 1;
                }
                uiFactory.createFieldView(screenItemsContainer, null, field);
            }
        }

        // The rules manager gets a copied list plus the live list, so later changes to its working
        // list do not reorder screenData.fields.
        fieldRulesManager = new FieldRulesManager(new ArrayList<Field>(screenData.fields), screenData.fields);
        // Presence rules must run after every field view exists, because a rule can show or hide
        // views that come later in the list.
        this.handleFieldsPresence(fieldRulesManager.getAllFields());
        this.setUpListenersForFieldsPresence(screenData.fields);

        setScreenItemsContainerBottomPadding();

        if(countNotified>0){

            Map<String, Object> eventData = new HashMap<>();
            eventData.put("debug", countNotified + " " + Misc.getDebugString());
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.SCREEN, "setupScreenWithData: member_id field empty text", eventData);
        }

        // Runs only after all body fields are built so that the last field really is the final
        // one.
        setLastFieldActionGo();

        // footer

        if (footerItemsContainer != null) {

            for (int i = 0; i < screenData.footerFields.size(); i++) {
                Field footerField = screenData.footerFields.get(i);
                // footer fields
                if (!footerField.params.contains("TDFieldOptionIgnore")) {
                    String fieldName = footerField.name;
                    Logger.TDLogI(this," creating footer view for field name: " + fieldName + ", type: " + footerField.type + ", params: " + footerField.params + ", padding: " + footerField.padding);
                    uiFactory.createFieldView(footerItemsContainer, null, footerField);
                }
            }

            if(screenData.params.contains("TDScreenOptionStickyFooter")) {
                final int bgColor = ColorUtils.colorForColorString(activity,screenData.backgroundColor);
                footerItemsContainer.setBackgroundColor(bgColor);
                // stickyFooterShade is not null-checked, so sticky-footer screens need
                // gardafen_sticky_footer_shade in their layout. It is tinted to the screen
                // background so the shade blends into the sticky footer.
                stickyFooterShade.setColorFilter(bgColor);
            }
        }

        observeFieldsWithConditionals(screenData);

        // Fields are observed first so conditional fields inserted afterwards react to the current
        // values.
        insertConditionalFields(screenData);

        // background image

        if(screenData.backgroundImage.isEmpty()==false)
        {
            backgroundImageResource = Misc.getImageResourceId(activity, screenData.backgroundImage);
            if(backgroundImage!=null) {
                // A name that does not resolve to a resource (id 0) falls back to the placeholder
                // image rather than leaving the image view empty.
                if(backgroundImageResource!=0) {

                    if (screenData.backgroundImage.equals("best-doc-carousel-img")) {
                        // This image fills the whole parent, and doNotSetSize keeps the view from
                        // resizing it later.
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
        // An empty backgroundColor defaults to white, matching the header text rule above.
        if(screenData.backgroundColor.isEmpty()==false)
            backgroundColor = ColorUtils.colorForColorString(activity,screenData.backgroundColor);
        else
            backgroundColor = Color.WHITE;
        if(this.screenData.params.contains("TDScreenOptionIsCard"))
            cardSetupScreenWithData();
        // offsets
        View widthReterence = rootView;
        if(rootScrollView!=null)
            widthReterence = rootScrollView;
        // Size is measured on the scroll view when one exists, otherwise on rootView.
        // onSizeChanged fires only when width or height really change, not on every layout pass;
        // the first non-zero layout always differs from the initial 0 values.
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

        setNavBarOverlay();

        // Screen layout is resolved only after the body, footer, conditional fields and nav bar
        // overlay have all been added.
        uiFactory.resolveScreenLayout();

        // Field state handlers are created last; until then fieldStateHandler and
        // fieldActionEventStatesHandler stay null.
        setUpFieldStateHandler();
    }

    private void setUpFieldStateHandler() {
        this.fieldStateHandler = createFieldStateHandler();
        this.fieldActionEventStatesHandler = createFieldEventStateHandler(fieldStateHandler);
    }

    protected IFieldStateHandler createFieldStateHandler(){
        // The view set is rebuilt from screenData on every call, so views added later (for example
        // conditional fields) are still included. Duplicate views collapse in the set.
        return new FieldStateHandler(() -> {
            List<Field> allFields = ScreenUtils.getAllFields(this.screenData);
            List<View> allViews = new ArrayList<>();
            for (Field field : allFields) { allViews.addAll(FieldUtils.allViews(field)); }
            return new HashSet<>(allViews);
        }, createDefaultStateHandlersProvider());
    }

    protected IFieldActionEventStatesHandler createFieldEventStateHandler(IFieldStateHandler fieldStateHandler){
        return new FieldActionEventStatesHandler(fieldStateHandler);
    }

    protected IPropertyDefaultHandlersProvider createDefaultStateHandlersProvider(){
        return PropertyDefaultHandlersProvider.Factory.create();
    }

    /**
     * Palettes are added only once the shared PaletteManager has been initialized; before that the
     * screen's palettes are skipped but the instance is still returned.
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


}
