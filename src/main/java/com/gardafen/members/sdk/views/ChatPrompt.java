/*
 * Builds a chat input bar: a text field, a send button that becomes a microphone trigger while the
 * field is blank, an optional attachment button, an optional custom send button, and a mask that
 * covers everything when the prompt is disabled. Typed text goes to the OnSubmitListener through a
 * send button. In mic mode the button first secures RECORD_AUDIO permission, then starts the
 * SpeechRecognizer and fades the field out in favour of a mirror TextView that shows partial
 * transcripts. Recognizer callbacks fade the field back in and submit the first final result.
 * speechRecognizerActive, fadeAnimator and the shared editTextLayoutParams tie these steps
 * together.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.chat.MessagingSendButton;
import com.gardafen.ui.DimensionUtils;

import java.util.ArrayList;

/**
 * Children of this FrameLayout overlap, so each is placed only by gravity and margins. The edit
 * text's left and right margins are widened whenever a side button appears so that its text does
 * not run under that button.
 */
public class ChatPrompt extends FrameLayout {
    private MainActivity mainAct;
    private ChatPromptEditText editText;
    private SendIcon submitButton;
    /**
     * Null until setCustomSubmitButton. Once set, the built-in submitButton is GONE and text
     * changes toggle this view's enabled state instead of switching mic mode.
     */
    private View messagingSendButton;
    /**
     * Shown in place of the edit text while listening. It starts with the localized prompt,
     * receives partial transcripts, and is reset to the prompt after the field fades back in.
     */
    private TextView speechInputMirror;
    private View disableMaskView;
    /**
     * Created anew each time listening starts and removed again in showInputField.
     */
    private MicIndicator micIndicator;

    /**
     * Detached while the recognizer listens and re-attached in showInputField, so edits made
     * during listening do not flip the button's mode.
     */
    private TextWatcher textWatcher;
    /**
     * Run only after a recognized phrase has been submitted.
     */
    private Runnable onMicEnabledRunnable;
    private OnSubmitListener submitListener;
    private SpeechRecognizer speechRecognizer;
    /**
     * Kept as a field so setMicIndicator can line the indicator up with the button's right margin.
     */
    private FrameLayout.LayoutParams submitButtonLayoutParams;
    /**
     * The same object is attached to editText and mutated in place by the attachment and
     * custom-send methods.
     */
    private FrameLayout.LayoutParams editTextLayoutParams;

    private boolean isAnimating;
    private ValueAnimator fadeAnimator;
    /**
     * True from startListening until showInputField. While it is set, taps on the submit button
     * are ignored.
     */
    private boolean speechRecognizerActive;
    /**
     * Pixel sizes computed once in the constructor. submitButtonSize is 25 dp scaled by
     * ApiInstance.density, so a density of 3 gives 75 px.
     */
    private int submitButtonMargin, submitButtonSize, buttonSize, buttonMargin, buttonPadding;
    @Nullable
    private ImageView attachmentButton;
    private BaseChatViewController chatVC;
    private View separator;
    /**
     * Localized once at construction and reused whenever the mirror is reset.
     */
    private String SPEECH_INPUT_PROMPT = ApiInstance.activityHelper.getLocalizedString("Say your message...");
    /**
     * Null until the no-argument addAttachmentButton runs. It is read lazily through
     * getDefaultConfiguration on every attachment click.
     */
    private PhotoHandler.PhotoHandlerConfiguration defaultConfiguration = null;

    /**
     * Adds children in a fixed order: separator, edit text, a second separator, speech mirror,
     * submit button, touch area, then the disable mask. Later children draw over earlier ones.
     */
    public ChatPrompt(@NonNull MainActivity mainAct, String hint, BaseChatViewController chatVC) {
        super(mainAct);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The text is trimmed, so whitespace-only input counts as empty: it keeps mic
                // mode, or keeps the custom send button disabled.
                boolean isEmpty = charSequence.toString().trim().isEmpty();
                // The custom button is driven only while the built-in one is GONE. Otherwise the
                // built-in button shows mic mode for empty text and send mode for any other text.
                if (messagingSendButton != null && submitButton.getVisibility() == View.GONE) {
                    setViewEnable(messagingSendButton, !isEmpty);
                } else {
                    submitButton.setMicMode(isEmpty);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        };
        this.mainAct = mainAct;
        this.chatVC = chatVC;
        separator = ChatViewController.getSeparatorView(mainAct);
        addView(separator);

        // These must be computed before the child builders below, because setSubmitButton,
        // setTouchArea and setMicIndicator read them.
        submitButtonSize = Math.round(ApiInstance.density * 25);
        submitButtonMargin = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_12);
        buttonSize = DimensionUtils.dpResToPx(getContext(), R.dimen.chat_prompt_button_size);
        buttonMargin = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_4);
        buttonPadding = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_12);

        editText = new ChatPromptEditText(mainAct, hint);
        editText.addTextChangedListener(textWatcher);
        addView(editText);

        // The starting margins are 14 dp on both sides. The attachment and custom send buttons
        // later replace the matching side.
        int horMargin = getHorizontalMargin();
        editTextLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        editTextLayoutParams.leftMargin = horMargin;
        editTextLayoutParams.rightMargin = horMargin;
        editText.setLayoutParams(editTextLayoutParams);

        // This second separator is not stored, so setSeparatorBackgroundColor recolours only the
        // first one.
        addView(ChatViewController.getSeparatorView(mainAct));

        // setSpeechRecognizer must run before the click listener below can call
        // speechRecognizer.startListening.
        setSpeechInputMirror();
        setSubmitButton();
        setSpeechRecognizer();

        // One intent is reused for every listening session. Partial results are requested so that
        // onPartialResults can update the mirror.
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mainAct.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        submitButton.setOnClickListener(v -> {
            // Ignores taps while a listening session is open.
            if (speechRecognizerActive) return;

            if (submitButton.isInMicMode()) {
                // Once permission is held, this stops text-to-speech, fades to the mirror, starts
                // listening, raises the flag, detaches the watcher and hides the keyboard.
                checkPermissions(() -> {
                    ((ChatViewController)this.chatVC).stopTTS();
                    hideInputField();
                    speechRecognizer.startListening(intent);
                    speechRecognizerActive = true;
                    editText.removeTextChangedListener(textWatcher);
                    Misc.hideSoftKeyboard(this.mainAct);
                }, () -> {
                    this.mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Error") + ": " + ApiInstance.activityHelper.getLocalizedString("Microphone permission denied"));
                });
            } else {
                // The typed text is submitted untrimmed. Clearing the field afterwards fires the
                // watcher, which returns the built-in button to mic mode.
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });

        // The touch area and the mask are added last so they sit above the other children.
        setTouchArea();
        setDisableMaskView();
    }

    /**
     * The runnable is invoked only after a speech result has been submitted, never for typed text.
     */
    public void setOnMicEnabledListener(Runnable runnable) {
        onMicEnabledRunnable = runnable;
    }

    public void setEditTextStrokeColor(int color) {
        editText.setStrokePaintColor(color);
    }

    public void setEditTextStrokeFocusedColor(int color) {
        editText.setStrokePaintFocusedColor(color);
    }

    public void setEditTextHintColor(int color) {
        editText.setHintTextColor(color);
    }

    public void setEditTextBackgroundColor(int color) {
        editText.setBackgroundFillColor(color);
    }

    public void setEditTextTextColor(int color) {
        editText.setTextColor(color);
    }

    public void setSeparatorBackgroundColor(int color) {
        separator.setBackgroundColor(color);
    }

    public ChatPromptEditText getEditText() {
        return editText;
    }

    public View getMessagingSendButton() {
        return messagingSendButton;
    }

    @Nullable
    public ImageView getAttachmentButton() {
        return attachmentButton;
    }

    /**
     * An invisible view larger than the submit button that forwards its touches to the button,
     * which enlarges the hit target. When the button is not visible it returns false so touches
     * fall through.
     */
    private class TouchArea extends View {
        public TouchArea(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (submitButton.getVisibility() != View.VISIBLE) return false;
            return submitButton.onTouchEvent(event);
        }
    }

    private void setTouchArea() {
        View touchArea = new TouchArea(mainAct);
        int margin = submitButtonMargin * 2;
        // The area is the button size plus twice submitButtonMargin on each axis. If the button is
        // 75 px and the margin is 36 px, the area is 147 px square.
        LayoutParams layoutParams = new LayoutParams(submitButtonSize + margin, submitButtonSize + margin);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        touchArea.setLayoutParams(layoutParams);
        addView(touchArea);
    }

    /**
     * The indicator is 15 dp wider than the button on each side. Its right margin is reduced by
     * the same amount so it stays centred on the button.
     */
    private void setMicIndicator() {
        micIndicator = new MicIndicator(mainAct, submitButton);
        int indicatorMargin = Math.round(15 * ApiInstance.density);
        int margin = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_8);
        LayoutParams layoutParams = new LayoutParams(submitButtonSize + indicatorMargin * 2, submitButtonSize);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        layoutParams.bottomMargin = submitButtonMargin;
        // For example, a button right margin of 54 px and an indicatorMargin of 45 px give a right
        // margin of 9 px.
        layoutParams.rightMargin = submitButtonLayoutParams.rightMargin - indicatorMargin;
        layoutParams.topMargin = buttonMargin + margin;
        micIndicator.setLayoutParams(layoutParams);
        addView(micIndicator);
    }

    /**
     * Uses a default configuration, sends picked photos to presentPhotoEditScreen and passes no
     * error listener.
     */
    public void addAttachmentButton() {
        defaultConfiguration = new PhotoHandler.PhotoHandlerConfiguration(true, true, true, null);
        addAttachmentButton(this::presentPhotoEditScreen, null, ResourcesCompat.getDrawable(getResources(), R.drawable.icn_attachment, null), this::getDefaultConfiguration);
    }

    private PhotoHandler.PhotoHandlerConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * Adds an attachment button.
     *
     * @param onPhotoReady The listener for the attachment image.
     * @param onError The listener for errors.
     * @param icon The icon to be displayed on the button.
     * @param configurationProvider Supplies the upload options when the button is clicked.
     */
    public void addAttachmentButton(@NonNull PhotoHandler.OnPhotoReady onPhotoReady, @Nullable PhotoHandler.OnError onError, Drawable icon, PhotoHandler.ConfigurationProvider configurationProvider) {
        // Each call creates its own PhotoHandler, which the click listener below captures.
        PhotoHandler photoHandler = new PhotoHandler(mainAct, onPhotoReady, onError);
        attachmentButton = new ImageView(getContext());
        attachmentButton.setImageDrawable(icon);
        attachmentButton.setContentDescription(StringUtils.localized("Attach file"));
        attachmentButton.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);

        LayoutParams layoutParams = new LayoutParams(buttonSize, buttonSize);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        layoutParams.setMargins(0, buttonMargin, 0, buttonMargin);
        attachmentButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        attachmentButton.setLayoutParams(layoutParams);
        addView(attachmentButton);

        // The configuration is fetched at click time, so whatever the provider returns at that
        // moment is what gets applied.
        attachmentButton.setOnClickListener(v -> photoHandler.updateUploadOptions(configurationProvider.getConfiguration(), ImageUploader.ButtonType.TEXT));
        // The button is set to GONE first so that the guard in showAttachmentButton passes and the
        // edit text's left margin is widened.
        attachmentButton.setVisibility(View.GONE);
        showAttachmentButton();
    }

    public void showAttachmentButton() {
        if(attachmentButton != null && attachmentButton.getVisibility() != View.VISIBLE) {
            attachmentButton.setVisibility(View.VISIBLE);
            LayoutParams layoutParams = (LayoutParams) attachmentButton.getLayoutParams();
            // The left margin becomes the button's leftMargin plus width plus rightMargin. With
            // zero side margins this equals buttonSize.
            editTextLayoutParams.leftMargin = layoutParams.leftMargin + layoutParams.width + layoutParams.rightMargin;
            editText.setLayoutParams(editTextLayoutParams);
        }
    }

    public void hideAttachmentButton() {
        if(attachmentButton != null && attachmentButton.getVisibility() != View.GONE) {
            attachmentButton.setVisibility(View.GONE);
            // Restores the default 14 dp inset.
            editTextLayoutParams.leftMargin = getHorizontalMargin();
            editText.setLayoutParams(editTextLayoutParams);
        }
    }

    /**
     * The message remains as text in the disabled field, and setEnabled(false) shows the mask over
     * it.
     */
    public void disableChatPromptWithMessage(String message) {
        editText.setText(message);
        setEnabled(false);
    }

    /**
     * Disables each control one by one without showing the mask, then clears the text.
     */
    public void disableChatPrompt() {
        if (messagingSendButton != null) setViewEnable(messagingSendButton, false);
        speechInputMirror.setEnabled(false);
        if (attachmentButton != null) attachmentButton.setEnabled(false);
        editText.setEnabled(false);
        submitButton.setEnabled(false);
        editText.setText("");
        setEditTextBackgroundColor(0); // set bg to transparent so it shows the background of the layout
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * Returns silently if the modal screen is not defined. Otherwise it stores the photo and this
     * prompt in the screen's data map. The modal is presented on the presented screen's own
     * navigation controller when one exists, and on the activity's controller otherwise.
     */
    private void presentPhotoEditScreen(Photo photo) {
        Screen data = ApiInstance.data.getScreenByName("QuickBloxPhotoModal");
        if (data == null) return; // no photo modal screen available
        data.data.put("photo_data", photo);
        data.data.put("photo_modal_action_data", this);
        PhotoModalViewController vc = new PhotoModalViewController();
        vc.screenData = data;
        vc.setPhotoUuid(photo.uuid);
        NavigationController nav = mainAct.navigationController;
        if (nav.presentedViewController != null && nav.presentedViewController.navigationController != null) nav.presentedViewController.navigationController.showModalScreen(vc, null);
        else nav.showModalScreen(vc, null);
    }

    /**
     * The listener drives the UI: RMS changes scale the button, end of speech and errors restore
     * the input field, and final results are submitted.
     */
    private void setSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(mainAct);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) { }
            @Override
            public void onBeginningOfSpeech() { }
            @Override
            public void onRmsChanged(float v) {
                // The raw RMS level is passed straight to the button.
                submitButton.setMicScale(v);
            }
            @Override
            public void onBufferReceived(byte[] bytes) { }
            @Override
            public void onEndOfSpeech() {
                // Both this and onError call showInputField, which clears speechRecognizerActive
                // so the mic can be tapped again.
                showInputField();
            }
            @Override
            public void onError(int i) {
                showInputField();
            }
            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first match is submitted. A missing or empty list submits nothing, but
                // the field is still cleared.
                if (matches != null && matches.size() > 0) {
                    String s = matches.get(0);
                    submitListener.onSubmit(s);
                    onMicEnabledRunnable.run();
                }
                editText.setText("");
            }
            @Override
            public void onPartialResults(Bundle bundle) {
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && matches.size() > 0) {
                    // Each partial transcript replaces the mirror's current text.
                    speechInputMirror.setText(matches.get(0));
                }
            }
            @Override
            public void onEvent(int i, Bundle bundle) { }
        });
    }

    /**
     * The field is empty at construction, so the button starts in mic mode. Its right margin is 18
     * dp, while the touch area is sized from the 12 dp submitButtonMargin.
     */
    private void setSubmitButton() {
        submitButton = new SendIcon(mainAct, chatVC);
        submitButton.setContentDescription(StringUtils.localized("Send"));
        int rightMargin = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_18);
        submitButtonLayoutParams = new LayoutParams(submitButtonSize, submitButtonSize);
        submitButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        submitButtonLayoutParams.setMargins(0, buttonMargin, rightMargin, buttonMargin);
        submitButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        submitButton.setLayoutParams(submitButtonLayoutParams);
        submitButton.setMicMode(true);
        addView(submitButton);
    }

    /**
     * Swaps the default send button with a custom one
     *
     * @param button A custom send button
     */
    public void setCustomSubmitButton(View button) {
        // Setting the built-in button to GONE makes the watcher drive this view instead and makes
        // TouchArea let touches fall through.
        submitButton.setVisibility(GONE);
        messagingSendButton = button;
        messagingSendButton.setContentDescription(StringUtils.localized("Send message"));
        messagingSendButton.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);
        LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        layoutParams.setMargins(0, buttonMargin, 0, buttonMargin);
        messagingSendButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        messagingSendButton.setLayoutParams(layoutParams);
        messagingSendButton.setOnClickListener(v -> {
            // A click with no listener set does nothing and leaves the text in place.
            if (submitListener != null) {
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });
        // This mutates the params object already attached to editText. With zero side margins the
        // right inset equals buttonSize.
        editTextLayoutParams.rightMargin = layoutParams.leftMargin + layoutParams.width + layoutParams.rightMargin;
        // The initial state uses an untrimmed emptiness check, unlike the watcher's trimmed check.
        setViewEnable(messagingSendButton, !TextUtils.isEmpty(editText.getText()));
        addView(messagingSendButton);
    }

    /**
     * Black text with margins of 15, 27, 60 and 15 dp. It is INVISIBLE rather than GONE, so the
     * FrameLayout still measures it and it adds to the prompt's height.
     */
    private void setSpeechInputMirror() {
        speechInputMirror = new TextView(mainAct);
        speechInputMirror.setTextColor(Color.BLACK);
        speechInputMirror.setText(SPEECH_INPUT_PROMPT);

        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ((LayoutParams) layoutParams).topMargin = Math.round(15 * ApiInstance.density);
        ((LayoutParams) layoutParams).leftMargin = Math.round(27 * ApiInstance.density);
        ((LayoutParams) layoutParams).rightMargin = Math.round(60 * ApiInstance.density);
        ((LayoutParams) layoutParams).bottomMargin = Math.round(15 * ApiInstance.density);
        speechInputMirror.setLayoutParams(layoutParams);

        addView(speechInputMirror);

        speechInputMirror.setVisibility(INVISIBLE);
    }

    /**
     * Clickable so it takes taps before the controls beneath it. It is not focusable and is hidden
     * from accessibility. Its maximum translationZ draws it above children that have elevation.
     */
    private void setDisableMaskView() {
        disableMaskView = new FrameLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        disableMaskView.setLayoutParams(layoutParams);

        disableMaskView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_60p));
        disableMaskView.setClickable(true);
        disableMaskView.setFocusable(false);
        disableMaskView.setTranslationZ(Float.MAX_VALUE);
        disableMaskView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        disableMaskView.setVisibility(GONE);
        addView(disableMaskView);
    }

    @SuppressLint("NewApi")
    public boolean hasMicPermission() {
        // Checks RECORD_AUDIO against the activity; @SuppressLint("NewApi") silences the lint
        // check for this Activity API.
        int microphonePermission = mainAct.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        return microphonePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If permission is already held, the granted action runs at once. Otherwise a request starts
     * only when none is in progress, so a tap during a pending request does nothing.
     */
    private void checkPermissions(Runnable onPermissionGranted, Runnable onPermissionDenied) {
        if (hasMicPermission()) {
            onPermissionGranted.run();
        } else {
            if (!this.mainAct.permissionRequestInProgress()) {
                this.mainAct.skipAuthPrompt = true;
                this.mainAct.permissionFlag = true;
                // The callback clears both activity flags for any request code but acts only on
                // its own code.
                this.mainAct.setOnRequestPermissionResultCallback((requestCode, permissions, grantResults) -> {
                    this.mainAct.skipAuthPrompt = false;
                    this.mainAct.permissionFlag = false;
                    // request code of the microphone permission request below
                    if (requestCode == 28469) {
                        // Any entry that is not granted turns the result into a denial.
                        boolean isGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                isGranted = false;
                            }
                        }
                        if (isGranted) {
                            onPermissionGranted.run();
                        } else {
                            onPermissionDenied.run();
                        }
                    }
                });
                // This request code must match the one checked in the callback above.
                this.mainAct.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 28469);
            }
        }
    }

    public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
        submitListener = onSubmitListener;
    }

    /**
     * Receives the raw text, whether typed or recognized.
     */
    public interface OnSubmitListener {
        void onSubmit(String text);
    }

    /**
     * Cancels any running fade, shows the mirror and adds a fresh indicator. Over 300 ms the edit
     * text's alpha goes from 1 to 0.2 while the mirror's goes from 0 to 0.8, and the edit text
     * becomes INVISIBLE at the end.
     */
    private void hideInputField() {
        if (fadeAnimator != null && fadeAnimator.isRunning()) fadeAnimator.cancel();

        speechInputMirror.setVisibility(VISIBLE);
        setMicIndicator();
        fadeAnimator = ValueAnimator.ofFloat(1f, 0.2f);
        fadeAnimator.setDuration(300); //milliseconds
        fadeAnimator.start();
        isAnimating = true;
        fadeAnimator.addUpdateListener(updatedAnimation -> {
            float progress = (float) updatedAnimation.getAnimatedValue();
            editText.setAlpha(progress);
            speechInputMirror.setAlpha(1f - progress);
        });

        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                editText.setVisibility(INVISIBLE);
                isAnimating = false;
                fadeAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    /**
     * Reverses the fade: the edit text goes from alpha 0 to 1 and the mirror from 1 to 0. At the
     * end the mirror is hidden, its prompt is restored and focus is requested.
     */
    private void showInputField() {
        if (fadeAnimator != null && fadeAnimator.isRunning()) fadeAnimator.cancel();
        // Clearing the flag here lets the next mic tap through.
        speechRecognizerActive = false;
        micIndicator.stopShadeAlphaAnim();
        // Re-attaches the watcher that the mic-start path removed.
        editText.addTextChangedListener(textWatcher);

        fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        // The edit text becomes visible before the fade starts, so it appears from alpha 0.
        editText.setVisibility(VISIBLE);

        submitButton.resetMicScale();
        submitButton.setShadeAlpha(0);
        // The indicator may already have been removed, so removal is guarded.
        if (indexOfChild(micIndicator) != -1) {
            removeView(micIndicator);
        }

        fadeAnimator.setDuration(300); //milliseconds
        fadeAnimator.start();
        isAnimating = true;
        fadeAnimator.addUpdateListener(updatedAnimation -> {
            float progress = (float) updatedAnimation.getAnimatedValue();
            editText.setAlpha(progress);
            speechInputMirror.setAlpha(1f - progress);
        });

        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                fadeAnimator = null;
                speechInputMirror.setVisibility(INVISIBLE);
                speechInputMirror.setText(SPEECH_INPUT_PROMPT);
                requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    /**
     * Every child follows the enabled flag except MessagingSendButton instances, which are enabled
     * only when the field has text. Disabling also shows the mask and blocks focus from reaching
     * descendants.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MessagingSendButton) {
                setViewEnable(child, !TextUtils.isEmpty(editText.getText()));
            } else {
                child.setEnabled(enabled);
            }
        }

        if (enabled) {
            disableMaskView.setVisibility(GONE);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        } else {
            disableMaskView.setVisibility(VISIBLE);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * Keeps accessibility importance in step with the enabled state, so a disabled button is
     * hidden from accessibility services.
     */
    private void setViewEnable(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setImportantForAccessibility(enabled ?
                View.IMPORTANT_FOR_ACCESSIBILITY_YES :
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
    }

    private int getHorizontalMargin() {
        // 14 dp in pixels; at a density of 2.0 this is 28 px.
        return Math.round(14 * ApiInstance.density);
    }

    public int getBottomMargin(){
        // The bottom padding comes from a dimension resource as whole pixels.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_chat_prompt_bottom_padding);
    }
}
