/*
 * Runs a chatbot conversation screen on top of the shared chat controller. Each user message
 * becomes a right-aligned bubble. Outside live chat, each request also gets a placeholder bubble
 * tagged with a random id, and the server's response fields either fill that placeholder (when the
 * id and type match) or are appended as new views. Response fields also carry a bot context and a
 * live-chat context, which are stored and sent back with later messages; the is_live_chat flag
 * inside the live-chat context switches the screen into live-chat mode, where typing actions show
 * timed placeholders, leaving asks for confirmation and posts an exit action, and notifications
 * are raised while the main activity is not resumed. Optional text-to-speech reads bot bubbles
 * aloud; it is switched on from a header toggle or the mic, gated by a system data check, and shut
 * down on stop, on pop and when live chat begins.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.views.ChatBubble;
import com.gardafen.members.sdk.views.Padding;
import com.gardafen.members.sdk.views.SuggestionChips;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ChatViewController extends BaseChatViewController {

    public final static String NAME = "ChatViewController";

    // Theme 2 colors
    public static final int COLOR_THEME2_GRAY = 0xFF969696;
    public static final int COLOR_THEME2_GRAY2 = 0xFF979797;

    /**
     * Set in onStart once bubbles already in the container have been found and shown, so returning
     * to the screen does not add them to lastBotResponse again or force the keyboard open again.
     */
    private boolean initialized;

    /**
     * Placeholder bubble colors as strings; the defaults stay unless the screen data holds string
     * values under placeholder_color and placeholder_background.
     */
    private String placeholderColor = "0xFFCCCCCC";
    private String placeholderBackground = "0xFFFFFFFF";

    /**
     * speakOutEnabled becomes true only after the availability check passes and an engine is
     * created; ttsStatus holds the engine's init status and is checked before every speak call.
     */
    private boolean speakOutEnabled;
    private int ttsStatus;
    private TextToSpeech tts;

    /**
     * chatContext keeps the newest context object from a response field (or from existing bubbles
     * in onStart) and is sent with each message; liveChatContext is reset on every response that
     * has fields and set only when a field carries live_chat_context.
     */
    private JSONObject chatContext;
    private JSONObject liveChatContext;

    private TDImageButton soundButton;

    /**
     * The pending placeholder and the id sent with its request; removePlaceholderFieldIfPresent
     * clears both, while a matching response clears the id and hands the field over.
     */
    private Field responsePlaceholderField;
    private UUID placeholderBubbleId;

    private Integer sequence = null;

    /**
     * Holds at most one pending placeholder-clearing callback, because
     * setLiveChatPlaceholderExpirationAction removes earlier ones before posting.
     */
    private Handler liveChatPlaceholderHandler = new Handler();

    /**
     * Bubbles of the most recent bot reply; they are spoken in order when a new TTS engine
     * finishes initializing.
     */
    private ArrayList<ChatBubble> lastBotResponse = new ArrayList<>();

    private String lastKnownProviderImage = "";
    boolean lastMessageWasProvider = false;

    /**
     * Live-chat mode, overwritten after each response with fields from the is_live_chat flag, and
     * reset to false by error bubbles.
     */
    private boolean isLiveChat;

    public ChatViewController()
    {
    }

    // Override

    @Override
    public void setupScreenWithData(final Screen screen)
    {
        // The base setup runs first so the screen's fields and the prompt exist before styling,
        // the sound button and chip margins are applied.
        super.setupScreenWithData(screen);

        Object serviceObject = Misc.screenDataObject(screen, "placeholder_color");
        if (serviceObject instanceof String)
        {
            placeholderColor = (String)serviceObject;
        }
        serviceObject = Misc.screenDataObject(screen, "placeholder_background");
        if (serviceObject instanceof String)
        {
            placeholderBackground = (String)serviceObject;
        }

        String navTitle = screen.title;
        if (navTitle != null)
        {
            navigationController.setTitleText(navTitle, "black");
            navigationController.showTitle(false);
        }

        // Reads auto_enable_tts_on_mic each time the mic is enabled; a missing or non-Boolean
        // value counts as false.
        chatPrompt.setOnMicEnabledListener(()->
        {
            Object enableOnMicObject = Misc.screenDataObject(screen, "auto_enable_tts_on_mic");
            boolean enableOnMic = enableOnMicObject instanceof Boolean ? (boolean) enableOnMicObject : false;
            if (enableOnMic) {
                enableTTS();
            }
        });

        chatPrompt.setEditTextBackgroundColor(0xffffffff);

        applyChatBotStyling();
        setSoundToggleButton();
        // Chip margins are applied after the fields' views exist, since only fields whose view is
        // already a SuggestionChips are changed.
        applySuggestionChipsMargins(screen.fields);
    }

    private void applySuggestionChipsMargins(final List<Field> fields) {
        for (final Field field : fields) {

            // find suggestion chips that need margin and apply it
            if (field.view instanceof SuggestionChips)
            {
                Padding padding = field.padding;
                final SuggestionChips view = (SuggestionChips)field.view;

                // The left margin equals the bubble icon width plus the icon margin on both sides,
                // so chips line up with bubble text. With icon 40, icon margin 8, padding.left 4
                // and density 2.5, the left margin is 40 + 16 + round(10) = 66 px.
                final int leftMargin = ChatBubble.getIconSize() + ChatBubble.getIconMargin() * 2;
                final int rightMargin = ChatBubble.getMarginH();
                view.setMargins(
                        leftMargin + Math.round(padding.left * ApiInstance.density),
                        field.topMargin + Math.round(padding.top * ApiInstance.density),
                        rightMargin + Math.round(padding.right * ApiInstance.density),
                        Math.round(padding.bottom * ApiInstance.density)
                );

            }
        }
    }
    /*
        Applies the styling to the overall chatbot, such as the close button.
     */
    private void applyChatBotStyling()
    {
        // Get the close button in the header to manipulate.
        final TDImageButton closeButton = navigationController.getCloseButton();
        // The cast requires the close button to sit in a RelativeLayout; margins are zeroed and
        // the height stretched so the button fills the header row.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();

        params.topMargin = 0;
        params.rightMargin = 0;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Right padding from the horizontal margin dimension replaces the right margin removed
        // above.
        closeButton.setPadding(0,0, mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin), 0);
        closeButton.setImageResource(R.drawable.ic_close_theme2);
        closeButton.setButtonColor(COLOR_THEME2_GRAY);

        // The separator is pinned to the bottom of the header container that also receives the
        // sound button.
        navigationController.getProgressBar().addView(getSeparatorView(mainAct));

        // remove space from hidden progress bar to avoid messing up separator layout
        navigationController.getProgressBarShade().getLayoutParams().height = 0;
        // The indicator is hidden as well, so neither the shade nor the bar takes space above the
        // separator.
        navigationController.setProgressBarIndicatorVisibility(View.GONE);

        // reset all margin and padding for Chatbot footer
        footerItemsContainer.setPadding(0,0,0,0);

    }

    /**
     * Builds a full-width gray line whose height comes from the separator dimension, aligned to
     * the parent's bottom; the alignment rule only takes effect inside a RelativeLayout.
     */
    public static View getSeparatorView(final ActivityBase mainAct) {
        View separator = new View(mainAct);
        separator.setBackgroundColor(COLOR_THEME2_GRAY2);

        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                mainAct.pixDimen(R.dimen.gardafen_general_separator));
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        separator.setLayoutParams(separatorParams);
        return separator;
    }

    /**
     * Launches the engine's voice-data check and replaces the activity result callback. runTTS
     * runs only when the result is CHECK_VOICE_DATA_PASS; otherwise the install-data screen is
     * opened and TTS stays off until it is enabled again.
     */
    private void checkTTSAvailability(final Runnable runTTS)
    {
        //use an intent to check if TTS available and install if needed
        //set up or pull it up using the intent and a request code
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        // Both flags stay set while the external check activity is in front and are cleared in the
        // callback, whatever the request code.
        this.mainAct.skipAuthPrompt = true; // skip auth prompt
        this.mainAct.permissionFlag = true; // permission checkpoint
        this.mainAct.startActivityForResult(checkTTSIntent, 315571);

        this.mainAct.setActivityResultCallback((int requestCode, int resultCode, Intent data) ->
        {
            this.mainAct.skipAuthPrompt = false;
            this.mainAct.permissionFlag = false;

            // The same request code passed to startActivityForResult above identifies this check's
            // result.
            if (requestCode == 315571) //code from the TTS check
            {
                if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
                {
                    // enable TTS
                    runTTS.run();
                }
                else
                {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    mainAct.startActivity(installIntent);
                }
            }
        });
    }

    private void speakTextOut(String text)
    {
        // Drops text unless the engine reported SUCCESS; disableTTS sets a different status, so
        // calls after shutdown return before touching the null engine.
        if (ttsStatus != TextToSpeech.SUCCESS) return;

        // QUEUE_ADD lines up several bubbles of one reply one after another instead of cutting off
        // the text being spoken.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    //**** TTS Settings and processing ****//
    private void setSoundToggleButton()
    {
        // The toggle lives in the header container and starts with the speaker-off icon, matching
        // speakOutEnabled being false.
        soundButton = new TDImageButton(mainAct);
        soundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundButton.setImageResource(R.drawable.ic_speaker_off);
        navigationController.getProgressBar().addView(soundButton);
        soundButton.setPadding(mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin), 0, 0, 0);
        RelativeLayout.LayoutParams soundButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        soundButton.setLayoutParams(soundButtonParams);

        // toggle TTS on click
        soundButton.setOnClickListener(view -> {
            if (speakOutEnabled) {
                disableTTS();
            } else {
                enableTTS();
            }
        });
    }
    /**
     * Shutting down releases the engine; enabling again goes through the availability check and
     * creates a new one.
     */
    private void disableTTS()
    {
        soundButton.setImageResource(R.drawable.ic_speaker_off);
        if (tts != null) tts.shutdown();
        tts = null;
        ttsStatus = -2;
        speakOutEnabled = false;
    }

    /**
     * Only interrupts current speech; the engine, the icon and speakOutEnabled are left as they
     * are.
     */
    public void stopTTS()
    {
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * The icon and flag change only inside the callback, after the check passes. When the new
     * engine's init listener fires, it stores the status and reads out lastBotResponse, so the
     * latest reply is spoken as soon as TTS is turned on.
     */
    private void enableTTS()
    {
        checkTTSAvailability(() ->
        {
            soundButton.setImageResource(R.drawable.ic_speaker);

            //prepare the TTS to run
            tts = new TextToSpeech(mainAct, status ->
            {
                ttsStatus = status;
                speakOutLastMessage();
            });
            // set US English as language for tts
            tts.setLanguage(Locale.US);
            speakOutEnabled = true;
        });
    }

    private void speakOutLastMessage()
    {
        // Each bubble's title is queued in list order; nothing is spoken if the init status was
        // not SUCCESS.
        for (ChatBubble field : lastBotResponse)
        {
            speakTextOut(field.getFieldTitle());
        }
    }
    // **** TTS end

    @Override
    protected void setupChatPrompt() {

        super.setupChatPrompt();

        // Installs the same mic listener after the base prompt is built; the screen is fetched
        // through getScreen when the mic is enabled.
        chatPrompt.setOnMicEnabledListener(()->
        {
            Screen screen = getScreen();
            Object enableOnMicObject = Misc.screenDataObject(screen, "auto_enable_tts_on_mic");
            boolean enableOnMic = enableOnMicObject instanceof Boolean ? (boolean) enableOnMicObject : false;
            if (enableOnMic) {
                enableTTS();
            }
        });
    }

    @Override
    protected void submitChatMessage(final String message)
    {
        // If the newest suggestion chips accept the message, the method returns without adding a
        // user bubble or submitting anything.
        if (deactivateSuggestionChips(message)) return;

        // The user bubble is created before the base submit runs.
        addNewUserChatBubble(message);

        super.submitChatMessage(message);

        // Posted to the handler so showing the last user message and scrolling happen after the
        // views just added are in place; a null field only skips the show.
        mainAct.getHandler().post(() -> {
            final Field field = getLastUserMessage();
            if (field != null) {
                ChatBubble view = (ChatBubble)field.view;
                view.show(null);
            }
            scrollDown();
        });
    }

    private void addNewUserChatBubble(final String message)
    {
        Field field = new Field();
        field.type = ChatBubble.TYPE;
        // The right-align option and white text set this bubble apart from bot bubbles.
        field.params.add("TDFieldOptionRight");
        field.text = message;
        field.textColor = "white";

        createViewForField(screenItemsContainer, -1, field);

        if (field.view instanceof ChatBubble)
        {
            displayChatBubble((ChatBubble)field.view);
        }
    }

    private void displayChatBubble(final ChatBubble field)
    {
        // The timestamp is set at once; show and scroll are posted so they run after the view has
        // been added to the container.
        field.setCurrentTimestamp();
        mainAct.getHandler().post(() -> {
            field.show(null);
            rootScrollView.fullScroll(View.FOCUS_DOWN);
        });
    }

    @Override
    protected void addParamsToSubmitMessage(final String message)
    {
        super.addParamsToSubmitMessage(message);

        // The message text is always added, and the bot context only when one has been received.
        urlRequest.params.put("message", message);
        if (chatContext != null)
        {
            urlRequest.params.put("context", chatContext);
        }
        if (liveChatContext != null)
        {
            urlRequest.params.put("live_chat_context", liveChatContext);
        }
        // Outside live chat, live_chat_context is removed again right after being put, so it only
        // travels in live chat. For example, with a stored liveChatContext but isLiveChat false,
        // the request carries no live_chat_context and gets a new placeholder. Live chat gets no
        // placeholder, and stale ones are cleared.
        if (isLiveChat)
        {
            clearAllPlaceholders();
            if (liveChatContext != null)
            {
                urlRequest.params.put("live_chat_context", liveChatContext);
            }
        }
        else
        {
            urlRequest.params.remove("live_chat_context");
            setPlaceholderChatBubble();
        }
    }

    private ChatBubble findLastPlaceholderBubble()
    {
        // Walks children from the newest back, returning the newest placeholder bubble or null if
        // none exists.
        for (int i = screenItemsContainer.getChildCount() - 1; i >= 0; i--)
        {
            final View v = screenItemsContainer.getChildAt(i);
            if (v instanceof ChatBubble)
            {
                final ChatBubble chatBubble = (ChatBubble)v;
                if (chatBubble.isPlaceholder()) return chatBubble;
            }
        }
        return null;
    }

    private void clearAllPlaceholders()
    {
        int i = 0;
        while (i < screenItemsContainer.getChildCount())
        {
            final View v = screenItemsContainer.getChildAt(i);
            if (v instanceof ChatBubble)
            {
                final ChatBubble chatBubble = (ChatBubble)v;
                if (chatBubble.isPlaceholder())
                {
                    screenItemsContainer.removeView(chatBubble);
                    // After a removal the next child shifts into index i, so i is stepped back
                    // before the increment. With [bubble, placeholder, chips], removing index 1
                    // moves the chips to index 1, which is checked next.
                    i--;
                }
            }
            i++;
        }
    }

    public ChatBubble setPlaceholderChatBubble()
    {
        // placeholder id sent with the request and matched against the response field
        placeholderBubbleId = UUID.randomUUID();
        // The UUID object goes into the params; the response's string id is later compared against
        // its toString form.
        urlRequest.params.put("response_field_id", placeholderBubbleId);

        responsePlaceholderField = new Field();
        responsePlaceholderField.type = "chatBubble";
        responsePlaceholderField.color = placeholderBackground;
        // The placeholder view is appended to the conversation, then switched into placeholder
        // style with the configured color.
        createViewForField(screenItemsContainer, -1, responsePlaceholderField);
        ChatBubble view = (ChatBubble)responsePlaceholderField.view;
        view.setPlaceholder(placeholderColor);

        return view;
    }

    private boolean deactivateSuggestionChips(final String message)
    {
        // Null or empty messages never reach the chips.
        if (message == null || message.isEmpty()) return false;

        // Only the newest SuggestionChips in the container is asked; the search stops there
        // whether or not it accepts the message.
        int idx = screenItemsContainer.getChildCount() - 1;
        while (idx >= 0)
        {
            final View view = screenItemsContainer.getChildAt(idx);
            if (view instanceof SuggestionChips)
            {
                SuggestionChips suggestionChips = (SuggestionChips)view;
                return suggestionChips.activate(message);
            }
            idx--;
        }
        return false;
    }

    private void removePlaceholderFieldIfPresent()
    {
        // Nothing is cleared if the placeholder view has already left the container.
        if (responsePlaceholderField != null && screenItemsContainer.indexOfChild(responsePlaceholderField.view) != -1)
        {
            screenItemsContainer.removeView(responsePlaceholderField.view);
            responsePlaceholderField = null;
            placeholderBubbleId = null;
        }
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error)
    {
        super.actionFailureCompletion(error);
        // A failed request drops the pending placeholder.
        removePlaceholderFieldIfPresent();
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {

        super.actionSuccessCompletion(response);

        // don't do anything if no response
        if (!response.hasFields()) return;

        // create chat bubbles for the new response
        liveChatContext = null;
        // liveChatContext was cleared above, so a response with no live_chat_context field leaves
        // isLiveChatAction false and ends live-chat mode below.
        boolean isLiveChatAction = false;

        // reset the last bot response if the new response includes a chat bubble
        for(int i=0; i<response.responseFields.size(); i++)
        {
            // lastBotResponse is replaced only when this response contains a chatBubble field;
            // replies made only of other field types keep the previous bubbles for TTS.
            if (response.responseFields.get(i).type.equals("chatBubble"))
            {
                lastBotResponse.clear();
                break;
            }
        }

        for (int i = 0; i < response.responseFields.size(); i++)
        {
            Field responseField = response.responseFields.get(i);
            // Fields are read in order, so the last field carrying a context object wins.
            Object context = Misc.fieldDataObject(responseField, "context");
            if (context instanceof JSONObject)
            {
                chatContext = (JSONObject)context;
            }

            Object liveChatContextObj = Misc.fieldDataObject(responseField, "live_chat_context");
            if (liveChatContextObj instanceof JSONObject)
            {
                liveChatContext = (JSONObject)liveChatContextObj;
                // optBoolean yields false when is_live_chat is absent, so the last live-chat
                // context in the response decides the mode.
                isLiveChatAction = liveChatContext.optBoolean("is_live_chat");
                // set the sequence number with the one that came from server
                sequence = liveChatContext.optInt("sequence");
            }

            Object responseFieldIdObject = Misc.fieldDataObject(responseField, "response_field_id");
            String responseFieldId = responseFieldIdObject instanceof String ? (String)responseFieldIdObject : null;
            // reuse the placeholder bubble if the response matches it
            if (responsePlaceholderField != null && responseFieldId != null && placeholderBubbleId != null && placeholderBubbleId.toString().equals(responseFieldId) && responsePlaceholderField.type.equals(responseField.type)) {
                // Only one field can fill the placeholder, because the id is cleared here. If two
                // chatBubble fields both echo the id, the first reuses the placeholder; the second
                // finds responsePlaceholderField null, so nothing is removed and a new bubble is
                // appended.
                placeholderBubbleId = null;
                if (speakOutEnabled) speakTextOut(responseField.title);
                // The keyboard is hidden only when the matching field has the dismiss-keyboard
                // option.
                if (responseField.params.contains("TDFieldOptionDismissKeyboard"))
                {
                    // hide keyboard automatically after submit
                    Misc.hideSoftKeyboard(activity);
                }
                ChatBubble chatBubble = (ChatBubble)responsePlaceholderField.view;
                chatBubble.setField(responseField);
                // responseField now points at the placeholder's Field, whose view is the reused
                // bubble, so the display step below shows that bubble.
                responseField = responsePlaceholderField;
                responsePlaceholderField = null;
                lastBotResponse.add(chatBubble);
            }
            else
            {
                // A field that does not match discards any pending placeholder before being
                // appended; for example, a reply without response_field_id replaces the
                // placeholder with a new bubble.
                removePlaceholderFieldIfPresent();

                createViewForField(screenItemsContainer, -1, responseField);
                if (responseField.view instanceof ChatBubble)
                {
                    // Only fields that became ChatBubble views are spoken and recorded for replay.
                    if (speakOutEnabled) speakTextOut(responseField.title);
                    ChatBubble chatBubble = (ChatBubble)responseField.view;
                    chatBubble.alignWithPlaceholder = true;
                    lastBotResponse.add(chatBubble);
                }
            }

            if (responseField.view instanceof ChatBubble)
            {
                displayChatBubble((ChatBubble)responseField.view);
            }
        }

        // TTS is switched off only when moving from bot mode into live chat, not while live chat
        // continues.
        if (!isLiveChat && isLiveChatAction && speakOutEnabled)
        {
            Logger.TDLogI(this, " user switched to live chat while TTS was enabled.");
            disableTTS();
        }
        isLiveChat = isLiveChatAction;

        // check if background notification should be created
        if (isLiveChat && !MainActivity.isMainActResumed) {
            // A background notification is raised only in live chat while the main activity is not
            // resumed and a helper exists; the null message makes it use the screen's configured
            // text.
            if (ApiInstance.activityHelper != null)  {
                createMessageNotification(null);
            }
        }
    }

    private void createMessageNotification(String message)
    {
        // Title and message come from the screen data; a non-string value becomes null. If the
        // callback class cannot be loaded, no notification is posted and nothing is reported.
        try {
            Object notificationTitleObject = Misc.screenDataObject(screenData, "background_message_notification_title");
            String notificationTitle = notificationTitleObject instanceof String ? (String)notificationTitleObject : null;

            if (message == null)
            {
                Object notificationMessageObject = Misc.screenDataObject(screenData, "background_message_notification_message");
                message = notificationMessageObject instanceof String ? (String) notificationMessageObject : null;
            }

            Class callbackClass = Class.forName("com.gardafen.members.AppMainActivity");
            Notification notification = ApiInstance.activityHelper.createNotification(notificationTitle,
                    message, mainAct, callbackClass, null, false,
                    "NOTIFICATION_CHANNEL_ID_USER_SESSION");

            /* make the notification disappear on click */
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) mainAct.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under a fixed id replaces any earlier notification from this screen instead
            // of stacking new ones.
            notificationManager.notify(2, notification);

        } catch (ClassNotFoundException ignored)
        {
        }
    }

    @Override
    public void onStart(@NonNull final ScreenActivityType type, @Nullable final HashMap<ScreenTransitionDataKey, Object> data)
    {
        super.onStart(type, data);

        // The keyboard runnable is handed only to the first bubble found and then nulled, so the
        // keyboard is forced open once. initialized stays false when no bubble is found, so a
        // later start scans again.
        if (!initialized)
        {
            Runnable runnable = () -> {
                InputMethodManager imm = (InputMethodManager) mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            };
            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                final View v = screenItemsContainer.getChildAt(i);
                if (v instanceof ChatBubble) {
                    ChatBubble field = (ChatBubble) v;
                    // get context from the last response
                    Object context = Misc.fieldDataObject(field.getField(), "context");
                    if (context instanceof JSONObject) {
                        chatContext = (JSONObject) context;
                    }

                    lastBotResponse.add(field);
                    field.show(runnable);
                    runnable = null;
                    initialized = true;
                }
            }
        }

        // The prompt takes focus on every start, not only the first.
        chatPrompt.requestFocusFromTouch();
        chatPrompt.requestFocus();

        navigationController.getProgressBar().setBackgroundColor(Color.WHITE);
        footerItemsContainer.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // disable TTS if enabled
        if (speakOutEnabled) disableTTS();
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onActivityPaused()
    {
        super.onActivityPaused();
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onStartPopTransition()
    {
        super.onStartPopTransition();

        // Polling stops before any exit action is sent.
        stopChatPollingService();

        if (isLiveChat)
        {
            // Call the exit action for live chats with the live chat context
            Object exitActionObj = Misc.screenDataObject(screenData, "exit_action");
            // The exit action runs only in live chat, with exit_action given as a JSON object and
            // a stored live-chat context, which is put on the shared request params before the
            // action is handled.
            if (exitActionObj instanceof JSONObject && liveChatContext != null)
            {
                urlRequest.params.put("live_chat_context", liveChatContext);
                Action exitAction = ScreenParser.parseAction((JSONObject)exitActionObj);
                handleAction(exitAction, null);
            }
        }

        // disable TTS if enabled
        if (speakOutEnabled) disableTTS();
        Misc.hideSoftKeyboard(mainAct);
    }

    @Override
    public void onCloseButtonPressed(Runnable completion) {
        // Close and back act the same way: confirm in live chat, otherwise finish at once.
        if (isLiveChat) {
            showLiveChatExitAlertView(completion);
        } else {
            completion.run();
        }
    }

    @Override
    public void onBackButtonPressed(Runnable completion) {
        if (isLiveChat) {
            showLiveChatExitAlertView(completion);
        } else {
            completion.run();
        }
    }

    private void showLiveChatExitAlertView(final Runnable completion)
    {
        Object alertTitleObject = Misc.screenDataObject(screenData, "exit_confirmation_title");
        String alertTitle = alertTitleObject instanceof String ? (String)alertTitleObject : null;
        Object alertMessageObject = Misc.screenDataObject(screenData, "exit_confirmation_message");
        String alertMessage = alertMessageObject instanceof String ? (String)alertMessageObject : null;
        Object okButtonTitleObject = Misc.screenDataObject(screenData, "exit_confirmation_button_ok");
        String okButtonTitle = okButtonTitleObject instanceof String ? (String)okButtonTitleObject : null;
        Object cancelButtonTitleObject = Misc.screenDataObject(screenData, "exit_confirmation_button_cancel");
        String cancelButtonTitle = cancelButtonTitleObject instanceof String ? (String)cancelButtonTitleObject : null;
        // exit without confirmation if the alert texts are missing
        if (alertTitle == null || alertMessage == null || okButtonTitle == null || cancelButtonTitle == null)
        {
            completion.run();
            return;
        }

        // The OK button color defaults to "blue" when the screen data gives no string.
        Object okButtonColorObject = Misc.screenDataObject(screenData, "exit_confirmation_button_ok_button_color");
        String okButtonColor = okButtonColorObject instanceof String ? (String)okButtonColorObject : "blue";

        // Only the OK button carries the completion; the cancel title is passed separately, and
        // the completion is not run from this code on cancel.
        ArrayList<Field> items = new ArrayList<Field>();
        Field okButton = new Field();
        okButton.title = okButtonTitle;
        okButton.color = okButtonColor;
        okButton.clickActionListener = (field) -> {
            mainAct.dismissAlertView(true);
            completion.run();
        };
        items.add(okButton);

        mainAct.showAlertView(alertTitle, null, alertMessage,
                cancelButtonTitle, items, false, null);
    }

    /**
     * Both handlers show a bubble configured in the screen data under the given key.
     */
    public void onNoResponse()
    {
        displayErrorMessageBubble("message_no_response");
    }

    public void onNetworkFailure()
    {
        displayErrorMessageBubble("message_no_connection");
    }

    private void displayErrorMessageBubble(String key)
    {
        // Live-chat state and placeholders are reset before the lookup, so they are cleared even
        // when no error message is configured for the key.
        isLiveChat = false;
        liveChatContext = null;
        clearAllPlaceholders();

        Object messageObject = Misc.screenDataObject(screenData, key);
        if (!(messageObject instanceof JSONObject)) return;

        Field field = ScreenParser.parseField((JSONObject)messageObject, null, false, null, null);

        // When the main activity is not resumed, the parsed bubble's title becomes the
        // notification text.
        if (!MainActivity.isMainActResumed && ApiInstance.activityHelper != null)  {
            createMessageNotification(field.title);
        }

        createViewForField(screenItemsContainer, -1, field);

        if (field.view instanceof ChatBubble)
        {
            displayChatBubble((ChatBubble)field.view);
        }
    }

    @Override
    protected void chatAgentTypingAction(Action action) {

        // The action value is read as seconds; a parse result of -1 ignores the action.
        int delay = Misc.parseInt(action.value);
        if (delay != -1) {
            // An existing placeholder is reused. Otherwise a new one is created, which also writes
            // a new response_field_id into the request params.
            ChatBubble placeholderTyping = findLastPlaceholderBubble();
            if (placeholderTyping == null) {
                setPlaceholderChatBubble();
                scrollDown();
            }
            setLiveChatPlaceholderExpirationAction(delay);
        }
    }

    public void setLiveChatPlaceholderExpirationAction(int delay) {
        // remove all callbacks in the queue before adding anew one
        liveChatPlaceholderHandler.removeCallbacksAndMessages(null);
        // Seconds are turned into milliseconds, e.g. 5 becomes 5000.
        liveChatPlaceholderHandler.postDelayed(this::clearAllPlaceholders, delay * 1000);
    }

    /**
     * Starts as an empty string until set.
     */
    public String getLastKnownProviderImage() {
        return lastKnownProviderImage;
    }

    public void setLastKnownProviderImage(String lastKnownProviderImage) {
        this.lastKnownProviderImage = lastKnownProviderImage;
    }
}
