package com.gardafen.members.sdk.controllers.shared;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.action.completion.IActionCompletionHandler;
import com.gardafen.members.sdk.action.completion.factory.ActionCompletionHandlerFactory;
import com.gardafen.members.sdk.action.completion.factory.IActionCompletionHandlerFactory;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Base64File;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.field.FieldActionEvent;
import com.gardafen.members.sdk.data.field.FieldActionEventState;
import com.gardafen.members.sdk.data.field.FieldState;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FileUtils;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.ViewFocusUtils;
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil;
import com.gardafen.members.sdk.utils.field.IFieldActionEventStatesHandler;
import com.gardafen.members.sdk.utils.field.IFieldStateHandler;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider {



    public interface PostRefreshStackTask {
        void execute();
    }

    @Nullable
    protected IFieldStateHandler fieldStateHandler;

    @Nullable
    protected IFieldActionEventStatesHandler fieldActionEventStatesHandler;

    // All View Controllers
    public ActivityBase activity;
    public NavigationController navigationController;
    public Screen screenData;
    public URLRequest urlRequest = new URLRequest();
    public URLResponse urlResponse; // keep track of last response that set data
    public DrawableLinearLayout screenItemsContainer;
    public HashMap<String, Object> selectedData = new HashMap<>();
    protected JSONObject responseHiddenFields;
    @Nullable
    private View savedAccessibilityFocusedView;
    public MainActivity mainAct; // main activity
    public SwipeRefreshActions swipeRefresh;

    @NonNull
    private final IActionCompletionHandlerFactory actionCompletionHandlerFactory = new ActionCompletionHandlerFactory(this);

    // Puts a bracketed key such as "a[b]" or "a[][b]" into nested objects/arrays
    private void addEncodedParam(@NonNull JSONObject object, @NonNull String key, @NonNull String value) throws JSONException {
        if (key.contains("[") && key.contains("]")) {
            int bracketIndex = key.indexOf("[");
            String parentKey = key.substring(0, bracketIndex);
            boolean isArray = key.startsWith("[]", bracketIndex);
            // Strips only the first "]" so the rest of the key keeps its own brackets; for
            // "a[b][c]" the parent is "a" and the recursion receives "b[c]".
            String remainingKey = key.substring(bracketIndex + 1).replaceFirst("]", "");
            Object existing = object.opt(parentKey);
            if (isArray) {
                // For an array key the child name is taken from after the "[]" pair, so "a[][b]"
                // gives parent "a" and child "b"; only the first inner bracket pair is removed.
                String childKey = remainingKey.replaceFirst("\\[", "").replaceFirst("]", "");
                // The first "a[][...]" key seen creates the array with one empty object and fills
                // it.
                if (existing == null) {
                    JSONArray array = new JSONArray();
                    JSONObject element = new JSONObject();
                    array.put(element);
                    object.putOpt(parentKey, array);
                    addEncodedParam(element, childKey, value);
                } else if (existing instanceof JSONArray) {
                    JSONArray array = (JSONArray) existing;
                    // The array was created holding one object, so the last element is an object
                    // here as long as only this method fills the array.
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
                // A plain nested key creates the parent object on first use and reuses it after,
                // so "a[b]" and "a[c]" end up as siblings under "a"; an existing non-object value
                // under the parent key would fail the cast.
                if (existing == null) {
                    existing = new JSONObject();
                    object.putOpt(parentKey, existing);
                }
                addEncodedParam((JSONObject) existing, remainingKey, value);
            }
        } else {
            // A key without both brackets is stored as is, replacing any earlier value under the
            // same key.
            object.putOpt(key, value);
        }
    }

    @Override
    public void onFieldNextAction(@NonNull FormTextFieldContainer field) {
        ViewFocusUtils.requestNextFormTextFieldContainer(screenItemsContainer, field);
    }

    @Override
    public boolean onFieldKeyEvent(@NotNull FormTextFieldContainer field, @NotNull KeyEvent event) {
        // Tab moves focus forward, and Shift+Tab moves it backward; any other modifier falls back
        // to the default handling.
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
                // Tab key-up and repeat events are consumed so the default focus move does not run
                // a second time.
                return true;
            }
        }

        return false; //Return false for non tab key events to preserve default behaviours like background clicks to keyboard
    }


    public float chatButtonAlpha()
    {
        // The chat button is fully visible only when the screen overlays the nav bar; otherwise it
        // is transparent.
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

    public void handleDocumentAction(Action action, Field field, Runnable errorAction) {
        String url = action.value;

        if (field != null && field.view instanceof IndicatorViewActions) {
            ((IndicatorViewActions)field.view).startActivityIndicatorView();
        }

        HashMap<String, Object> params = new HashMap<>();

        // Called before the user check, presumably so the current user is loaded into
        // ApiInstance.currentUser before it is read.
        ApiInstance.data.currentUser();
        if (ApiInstance.currentUser != null) {
            params.put("member_id", ApiInstance.currentUser.getMemberID());
        }

        Object currentScreenData = this.screenData.data.get("screen_data");
        if (currentScreenData instanceof JSONObject) {
            JSONObject currentSelectedData = ((JSONObject)currentScreenData).optJSONObject("selectedData");
            if (currentSelectedData != null) {
                int consultationId = currentSelectedData.optInt("consultation_id");
                // optInt returns 0 when the id is absent, so 0 is treated as "no consultation".
                if (consultationId != 0) {
                    params.put("consult_id", consultationId);
                }
            }
        }
        // A consultation id in the request parameters overrides the one from the screen data.
        if (this.urlRequest.params.containsKey("consultation_id")) {
            params.put("consult_id",this.urlRequest.params.get("consultation_id"));
        }
        // add data
        if (action.data != null) {
            try {
                HashMap<String, Object> additionalParams = JSON.toMap(action.data);
                if (additionalParams != null && additionalParams.keySet().size() > 0) {
                    // Entries from action.data are added last, so they override member_id and
                    // consult_id on matching keys.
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
                // The POST runs off the main thread, and user interaction is disabled only for as
                // long as the call lasts.
                Pair<Boolean, ?> requestResult = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url,
                        params, false);

                // re-enable user interaction
                ApiInstance.userInteractionEnabled = true;

                // Handle results
                mainAct.getHandler().post(() -> {
                    if (field != null && field.view instanceof IndicatorViewActions) {
                                ((IndicatorViewActions) field.view).stopActivityIndicatorView();
                    }

                    // List screens may have spinners on several rows, so all of them are stopped,
                    // not only the field that was tapped.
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

    public void handleBase64DocumentAction(@NonNull Action action, @Nullable Runnable errorAction) {
        NamedThread.Factory.create(() -> {
            // disable user interaction
            ApiInstance.userInteractionEnabled = false;

            try {
                // Any failure, including missing selectedData, decoding or file writing, lands in
                // the catch below and shows one generic error.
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

    public boolean isThisAModalScreen() {

        // A screen is modal only when the parent navigation controller currently presents this
        // exact controller.
        if (navigationController.getParentNavController() == null)
        {
            return false;
        }
        if (navigationController.getParentNavController().presentedViewController == null) {
            return false;
        }

        return navigationController.getParentNavController().presentedViewController == this;
    }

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

    public static void stopActivityIndicatorView(URLResponse response) {
        // The sender is held by a weak reference and may already be gone, in which case nothing is
        // stopped.
        IndicatorViewActions indicatorViewActions = (IndicatorViewActions)response.sender.get();
        if (indicatorViewActions != null) {
            indicatorViewActions.stopActivityIndicatorView();
        }
    }

    public void actionSuccessCompletion(URLResponse response, BaseViewController.PostRefreshStackTask postRefreshStackTask) {
        mainAct.hideError();

        IActionCompletionHandler actionCompletionHandler = actionCompletionHandlerFactory.getActionCompletionHandler(response);
        if (actionCompletionHandler != null) {
            // A completion handler that returns true takes over the whole response, so none of the
            // steps below run.
            boolean handle = actionCompletionHandler.handleActionCompletion();
            if (handle) {
                // handled, eject
                return;
            }
        }

        // Check to see if the request came from swipe to refresh
        boolean hadSwipeRefresh = swipeRefresh != null && swipeRefresh.isRefreshing();
        // Ending the refresh here records it as a user swipe, so the stack refresh below is tagged
        // USER_SWIPE_REFRESH.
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
            // With the wait-for-refresh option, response actions are deferred until the stack
            // refresh finishes, and the caller's task is dropped. The check at 405 keeps them from
            // running twice.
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
                // Before a modal is dismissed, its selected data is handed to the top screen of
                // the parent stack.
                BaseViewController parent = navigationController.getParentNavController().getTopController();
                parent.selectedData = this.selectedData;
                Logger.TDLogI(this,
                        "TDScreenOptionActionDismiss setting selected data for: " + parent.screenData.name + " | " + parent.screenData.osController + ", data: " + parent.selectedData);
            }

            this.mainAct.navigationController.hideModalScreen();
            stopActivityIndicatorView(response);
        } else if (response.shouldShowScreens()) {
            // Returning early here also skips the actions, authentication and saving of
            // urlResponse below.
            boolean shouldEjectFromCompletionHandler = configureResponseScreen(response);
            if (shouldEjectFromCompletionHandler) {
                return;
            }
        } else {
            stopActivityIndicatorView(response);
        }

        // Actions run immediately unless they were already queued as the refresh task above.
        boolean shouldExecuteActions = !(this.screenData.params.contains("TDScreenOptionWaitForRefresh") && response.hasScreens());
        if (response.hasActions() && shouldExecuteActions)
        {
            for (Action action : response.responseActions) {
                Field actionField = null;
                // The sending field is forwarded only when the action asks for it and the sender
                // can provide a field.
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
                // The authentication JSON is copied from its string form, so merging member
                // entries does not change the response object.
                responseData = new JSONObject(response.responseAuthentication.toString());
            } catch (Exception e) {
                responseData = null;
            }

            // set the response member data to the data object
            if ((responseData != null) && (response.responseMember != null)) {
                // Member entries are merged into the copied authentication data before the user is
                // built from it.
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

    protected boolean configureResponseScreen(URLResponse response) {
        final Screen responseScreen = response.responseScreens.get(0);
        // A pull-to-refresh response that returns the same screen only ends the spinner, and true
        // tells the caller to stop.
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

    private void showResponseScreen(final URLResponse response, final Screen responseScreen) {
        // A controller is looked up by osController; if none is registered, the spinner is stopped
        // and nothing is shown.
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

            if(responseScreen.progress == -1 && !responseScreen.params.contains("TDScreenOptionStartNewFlow"))
            {
                // Only one modal is shown at a time, so an open one is hidden first and the new
                // one appears after that animation.
                if(this.navigationController.showingModalScreen()) {
                    this.navigationController.hideModalScreenAnimated(() -> mainAct.getHandler().post(() -> newNavigationController.showModalScreen(newVC, response)));
                } else {
                    mainAct.getHandler().post(() -> newNavigationController.showModalScreen(newVC, response));
                }
            } else {
                // When leaving the auth overlay, the push has no animation and the overlay is
                // hidden right away.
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
}
