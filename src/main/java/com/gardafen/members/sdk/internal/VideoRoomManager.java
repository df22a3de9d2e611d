/*
 * Runs a live video call inside a caller-supplied FrameLayout using the OpenTok Android SDK.
 * build() sets up the layers and connects a session; once it connects, a publisher preview is
 * added, and its renderer's first-video callback fades in a white background and spirals the round
 * control buttons in around the preview. Each remote stream gets a subscriber whose view joins a
 * vertical stack once video data arrives. Tapping or dragging the preview toggles the buttons,
 * which are placed on an arc around the preview's current centre from shared state: buttonsArray,
 * density, and the preview's translation and size. disconnectSession fades everything out,
 * detaches listeners and disconnects, while session, subscriber and publisher errors go through
 * stop().
 */
package com.gardafen.members.sdk.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.gardafen.accessibility.CircleButtonAccessibilityDelegate;
import com.gardafen.accessibility.InnerAccessibilityDelegate;
import com.gardafen.accessibility.UtilsKt;
import com.gardafen.accessibility.VideoPreviewButtonAccessibilityDelegate;
import com.gardafen.graphics.ColorKt;
import com.gardafen.localization.StringResource;
import com.gardafen.members.sdk.R;
import com.gardafen.ui.DimensionUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from Builder because the constructor is private; one instance drives one
 * call in one container.
 */
public final class VideoRoomManager {

    // buttons animations
    static final int ANIM_DURATION_BUTTONS_STATE_TRANSITIONS = 300;

    // animation durations for reveal chat & close chat
    static final int ANIM_DURATION_CHAT_REVEAL = 950;
    /**
     * Both durations are in milliseconds; the close value times the fade in disconnectSession, and
     * the reveal value times both the background fade and the button spiral so they end together.
     */
    static final int ANIM_DURATION_CHAT_CLOSE = 400;

    /**
     * The context is used for views, resources, the window flag and TalkBack checks, so it must
     * stay valid for the whole call.
     */
    private Context context;
    /**
     * This stays 0 until setUpButtonsArray reads the display metrics, so distances derived from it
     * are 0 before the first reveal; setControlButtonsPositions reads it again each time.
     */
    private float density;
    /**
     * Width and height hold the last container size seen by the layout listener; starting at 0
     * means the first real layout always counts as a change.
     */
    private int height;
    private int width;

    /**
     * Mirrors the publisher's audio state: it is applied when the publisher is built, and the mute
     * button flips it only after calling setPublishAudio.
     */
    private boolean publishAudio = true;
    /**
     * Becomes true on any preview tap or drag, any accepted button tap, hideUserControls or
     * disconnectSession, and nothing here sets it back to false.
     */
    private boolean userStartedInteraction;

    /**
     * Null before build(), and null again after onDisconnected or the end of disconnectSession;
     * onPause, onResume and disconnectSession test for that.
     */
    private Session session;
    private VideoAuthDetails videoAuthDetails;
    private Handler handler;
    /**
     * This null check gates both logging and stat tracking in every callback; stopVideoLogger sets
     * it to null after a delay, which turns all of that off.
     */
    private VideoLogger videoLogger;
    private VideoStatManager videoStatManager;
    private VideoSurveyTracker videoSurveyTracker;

    /**
     * Set when a camera switch starts and cleared on the handler 1000 ms after cycleCamera
     * returns; the switch button ignores taps while it is set.
     */
    private boolean cameraSwitchInProgress; // allow for a cooldown period for the API

    /**
     * Comes from Builder.withColor; used as the icon tint of the switch, help, upload and unmuted
     * mute buttons, and as the fill of the muted mute button.
     */
    @ColorInt
    private int waitingRoomColor;

    // Views
    private FrameLayout mainContainer;
    /**
     * The caller owns this container; setUIContainers fills it with the subscribers layer and then
     * the main layer, and setWaitingRoomContainer puts its view behind both at index 0.
     */
    private FrameLayout videoRoomContainer;
    private LinearLayout subscribersContainer;
    private ViewGroup waitingRoomContainer;

    /**
     * The arc radius, in dp, measured from the preview's centre to each button's centre; it is
     * multiplied by density before use.
     */
    private float buttonsDistanceDp = 120;
    /**
     * Extra dp the buttons drift outward while hiding; showing runs the same path in reverse.
     */
    private float buttonsAddGap = 15;
    /**
     * Hangup is inserted at index 0 and switch at index 1, so they lead even if help or upload was
     * added earlier; mute, help and upload are appended, so their order depends on when the
     * setters run. Index order sets arc position, z-order and TalkBack traversal.
     */
    private ArrayList<ShadowedCircleButton> buttonsArray = new ArrayList<>(); // order matters when drawn and when animated!

    // members buttons
    private ShadowedCircleButton buttonHangup;
    private ShadowedCircleButton buttonSwitch;
    private ShadowedCircleButton buttonMute;
    private ShadowedCircleButton buttonHelp;
    private ShadowedCircleButton buttonImageUpload;

    // the publisher will be played in a subview
    private Publisher publisher;

    /**
     * The renderer draws the preview and holds the shown/hidden flag for the buttons, the preview
     * size used in every arc calculation, the reveal origin and the drag callback.
     */
    private PublisherViewVideoRenderer publisherViewRenderer;

    // subscribers, played in a UI stack
    private ArrayList<Subscriber> mSubscribers = new ArrayList<>();
    /**
     * Maps each stream to its subscriber so onStreamDropped can find what to remove; both
     * collections are filled together in onStreamReceived.
     */
    private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<>();

    // interfaces
    private Runnable onStopEvent;
    /**
     * The reveal callbacks are optional and checked for null; onStopEvent is run by stop() without
     * a check, so the builder must be given one.
     */
    private Runnable onStartReveal;
    private Runnable onEndReveal;

    private StringResource stringResource;

    /**
     * Called without a null check from every callback, so a listener must be passed to the
     * builder.
     */
    private VideoEventListener videoEventListener;

    // location the reveal animation starts from
    static private float[] launchButtonLocation = {0,0};

    /**
     * Stores the caller's array reference without copying it, shared by all instances;
     * setUpPublisher hands it to the renderer when the session connects, so it must be set before
     * then to take effect.
     */
    static public void setLaunchButtonLocation(float[] loc) {
        launchButtonLocation = loc;
    }

    private VideoRoomManager() {}

    /**
     * Both lifecycle forwards do nothing once the session has been cleared by a disconnect.
     */
    public void onPause() {
        if (session != null) {
            session.onPause();
        }
    }

    public void onResume() {
        if (session != null) {
            session.onResume();
        }
    }

    /**
     * Replaces the tap-consuming listener installed by setUIContainers; build() calls this after
     * it, and setOnClickListener keeps the view clickable, so taps still stop at this layer.
     */
    private void setVideoRoomContainer() {
        // handling tap on layer
        videoRoomContainer.setOnClickListener(null);

        // to detect when the view is resized, we set this listener
        videoRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // The check makes sure onSizeChanged runs only for real size changes, not every
                // layout pass. Example: starting from 0x0, a first layout at 1080x1920 stores both
                // values and calls onSizeChanged(1080, 1920).
                if (videoRoomContainer.getWidth() != width
                        || videoRoomContainer.getHeight() != height) {
                    // update values if changed
                    width = videoRoomContainer.getWidth();
                    height = videoRoomContainer.getHeight();

                    // call our custom function
                    onSizeChanged(width, height);
                }
            }
        });
    }

    /**
     * Only an Activity context has a window to flag; with any other context this does nothing.
     */
    private void setFlagKeepScreenOn(boolean enable) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            if (enable) {
               window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
               window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Reached from session, subscriber and publisher errors. It clears only the views and the
     * logger; the session and publisher fields stay as they are, and disconnectSession is the path
     * that detaches listeners and disconnects.
     */
    public void stop() {
        setFlagKeepScreenOn(false);
        stopVideoLogger();
        // Removes every child, including the waiting room, the subscribers layer and the main
        // layer that holds the preview and the buttons.
        videoRoomContainer.removeAllViews();
        videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);
        videoRoomContainer.setClickable(false);
        onStopEvent.run();
    }

    private void stopVideoLogger() {
        // The delay gives requests already queued in the logger time to go out before it quits.
        final int PENDING_REQUESTS_FLUSH_DELAY = 5000; // in ms
        // the video logger is shut down after a delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both stop() and disconnectSession can schedule this runnable, so the second run
                // finds the field already null and returns.
                if (videoLogger == null) {
                    return;
                }
                
                // After this the field is cleared, so every videoLogger check in the listeners
                // skips logging and stat tracking from now on.
                videoLogger.quitSafely();
                videoLogger = null;
            }
        }, PENDING_REQUESTS_FLUSH_DELAY);
    }

    /**
     * Only valid while a publisher exists, from setUpPublisher until the end of disconnectSession.
     */
    public int getPublisherViewId() {
        return publisher.getView().getId();
    }

    /**
     * Builds the session from the auth details, attaches the session, reconnection, archive and
     * connection listeners, and only then calls connect, so every callback raised by connecting
     * already has a listener. onConnected then starts the publisher.
     */
    private void setSession() {
        String apiKey = videoAuthDetails.getTokboxApiKey();
        String sessionId = videoAuthDetails.getTokboxSessionId();

        session = new Session.Builder(context, apiKey, sessionId).build();
        session.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session connected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnected();
                }

                // The publisher is created only here, so that session.publish runs on a connected
                // session.
                setUpPublisher();
            }

            @Override
            public void onDisconnected(Session session) {
                // no need to show errors, normal flow on every normal call completion
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session disconnected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionDisconnected();
                    videoLogger.logSubscriberStats(videoStatManager);
                }
                // Clearing the field makes onPause, onResume and disconnectSession treat the call
                // as already gone; the listeners on that session object are left attached.
                VideoRoomManager.this.session = null;
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session streamReceived, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionStreamCreated();
                }

                // The subscriber's view is not shown yet; subscribeToStream adds it to the stack
                // only when the first video data arrives.
                Subscriber subscriber = subscribeToStream(stream);

                mSubscribers.add(subscriber);
                mSubscriberStreams.put(stream, subscriber);

                // Tracking starts only while the logger is alive, matching the checks in the stats
                // listeners.
                if (videoLogger != null) {
                    videoStatManager.startTracking(subscriber);
                }
                // The survey tracker counts remote users joining and leaving; shouldShowSurvey
                // asks it for its verdict later.
                if (videoSurveyTracker != null) {
                    videoSurveyTracker.userConnected();
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session streamDropped, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionStreamDestroyed();
                    videoStatManager.stopTracking(stream.getStreamId());
                }

                if (videoSurveyTracker != null) {
                    videoSurveyTracker.userDisconnected();
                }

                // A stream this manager never subscribed to returns here, after the logging and
                // survey updates above have already run.
                SubscriberKit subscriber = mSubscriberStreams.get(stream);
                if (subscriber == null) {
                    return;
                }

                VideoRoomManager.this.mSubscribers.remove(subscriber);
                VideoRoomManager.this.mSubscriberStreams.remove(stream);

                // Removes the wrapper that holds this subscriber's view, then lets the stack
                // re-lay out over the remaining wrappers.
                removeSubscriberContainer(subscriber.getView());
                rearrangeSubscribersViews();
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Session error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

                if (videoLogger != null) {
                    videoLogger.logSessionError();
                }

                // Any session error ends the visible call through stop(), which runs onStopEvent.
                stop();
            }
        });

        // Reconnection, archive and connection events are only reported and logged; they change no
        // call state.
        session.setReconnectionListener(new Session.ReconnectionListener() {
            @Override
            public void onReconnecting(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onReconnecting, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionReconnecting();
                }
            }

            @Override
            public void onReconnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onReconnected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionReconnected();
                }
            }
        });

        session.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String s, String s1) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onArchiveStarted, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionArchiveStarted();
                }
            }

            @Override
            public void onArchiveStopped(Session session, String s) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onArchiveStopped, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionArchiveStopped();
                }
            }
        });

        session.setConnectionListener(new Session.ConnectionListener() {
            @Override
            public void onConnectionCreated(Session session, Connection connection) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onConnectionCreated, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnectionCreated();
                }
            }

            @Override
            public void onConnectionDestroyed(Session session, Connection connection) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onConnectionDestroyed, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnectionDestroyed();
                }
            }
        });

        // Connecting is asynchronous; the listeners above carry the flow on from here.
        session.connect(videoAuthDetails.getTokboxToken());

    }

    /**
     * Run through the renderer's first-video callback created in setUpPublisher. The background
     * goes from transparent to opaque white over ANIM_DURATION_CHAT_REVEAL while setUpButtonsArray
     * spirals the buttons in over the same time; onEndReveal fires when the background finishes.
     */
    private void revealVideoChat() {

        if (onStartReveal != null) {
            onStartReveal.run();
        }

        // animate reveal of session UI

        // background
        int fromAlpha = 0;
        int toAlpha = 255;
        ValueAnimator animator = ValueAnimator.ofInt(fromAlpha, toAlpha);
        animator.setDuration(ANIM_DURATION_CHAT_REVEAL);
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                // The animated int 0..255 is used as the alpha of a white background.
                videoRoomContainer.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEndReveal != null) {
                    onEndReveal.run();
                }
            }
        });

        // buttons
        setUpButtonsArray();
    }

    /**
     * Returns early while the layer has not been measured. Otherwise it makes the stack vertical;
     * since every wrapper has height 0 and weight 1, the wrappers share the height equally, for
     * example two subscribers in a 1920 px layer get 960 px each.
     */
    private void rearrangeSubscribersViews() {

        int containerWidth = subscribersContainer.getWidth();
        int containerHeight = subscribersContainer.getHeight();

        if (containerWidth == 0 || containerHeight == 0) {
            return;
        }

        subscribersContainer.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * The subscriber is subscribed at once, but its view is added to the stack only in
     * onVideoDataReceived; stats listeners feed the stat manager only while the logger is alive.
     */
    private Subscriber subscribeToStream(final Stream stream) {

        Subscriber subscriber = new Subscriber.Builder(context, stream).build();
        subscriber.setVideoListener(new SubscriberKit.VideoListener() {
            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                // Fill scaling crops the remote video to cover its wrapper instead of letterboxing
                // it.
                subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

                // The wrapper holds the subscriber view plus an optional name label on top;
                // removeSubscriberContainer later finds it by that child view.
                FrameLayout subscriberView = new FrameLayout(context);
                LinearLayout.LayoutParams subscriberViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                subscriberViewParams.weight = 1.f;
                subscriberView.setLayoutParams(subscriberViewParams);
                subscriberView.addView(subscriber.getView());

                // the user name comes from the stream's connection data
                try {
                    // The connection data is parsed as JSON and optString gives an empty string
                    // when "userName" is absent, so no label is made. Data that is not JSON throws
                    // and is reported as ERR, but the wrapper is still added because addView comes
                    // after the catch.
                    JSONObject data = new JSONObject(stream.getConnection().getData());
                    String userName = data.optString("userName");

                    if (!TextUtils.isEmpty(userName)) {
                        TextView usernameLabel = new TextView(context, null);

                        FrameLayout.LayoutParams usernameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        usernameLabel.setLayoutParams(usernameParams);
                        usernameLabel.setText(userName);
                        usernameLabel.setTextColor(Color.WHITE);
                        usernameLabel.setGravity(Gravity.CENTER);
                        // The label spans the wrapper's width, sits at its top by default, and
                        // uses white centred text on the attendee-name background colour.
                        usernameLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.video_attendee_name_label_bg_color));

                        int horizontalPadding = DimensionUtils.dpResToPx(context, R.dimen.video_spacing_16);
                        int verticalPadding = DimensionUtils.dpResToPx(context, R.dimen.video_spacing_4);
                        usernameLabel.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

                        subscriberView.addView(usernameLabel);
                    }

                } catch (JSONException e) {
                    videoEventListener.onEvent(VideoEventListener.EventType.ERR, "onVideoDataReceived, error: " + e.getMessage());
                }
                subscribersContainer.addView(subscriberView);

                rearrangeSubscribersViews();
            }

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoDisabled, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisabled();
                }
            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoEnabled, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoEnabled();
                }
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoDisableWarning, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisableWarning();
                }
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoDisableWarningLifted, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisableWarningLifted();
                }
            }
        });

        session.subscribe(subscriber);

        subscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber connected");

                if (videoLogger != null) {
                    videoLogger.logSubscriberConnected();
                }
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                // that should not be an error
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber disconnected");

                if (videoLogger != null) {
                    videoLogger.logSubscriberDisconnected();
                }
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                // A subscriber error ends the visible call through stop() before it is reported
                // and logged.
                stop();
                videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Subscriber error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

                if (videoLogger != null) {
                    videoLogger.logSubscriberError();
                }
            }
        });

        subscriber.setStreamListener(new SubscriberKit.StreamListener() {
            @Override
            public void onReconnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber Stream onReconnected, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberReconnected();
                }
            }

            // Stream disconnects for a subscriber are ignored here; the reconnected case above is
            // only logged.
            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {

            }
        });
        // Both stats listeners forward only while the logger is alive, so stats stop flowing once
        // stopVideoLogger has run.
        subscriber.setVideoStatsListener((subscriberKit, stats) -> {
            if (videoLogger != null) {
                videoStatManager.trackVideo(subscriberKit, stats);
            }
        });
        subscriber.setAudioStatsListener((subscriberKit, stats) -> {
            if (videoLogger != null) {
                videoStatManager.trackAudio(subscriberKit, stats);
            }
        });

        return subscriber;
    }

    /**
     * Called from onConnected. The renderer is given revealVideoChat as its first-video callback;
     * the publisher uses a custom capturer and the current publishAudio value. The preview gets
     * tap and drag handlers that toggle the buttons, is added to the main layer, and then
     * publishing starts.
     */
    private void setUpPublisher() {

        Runnable whenVideoStarts = new Runnable() {
            @Override
            public void run() {
                revealVideoChat();
            }
        };
        this.publisherViewRenderer = new PublisherViewVideoRenderer(context, whenVideoStarts, videoEventListener);

        Publisher.Builder publisherBuilder = new Publisher.Builder(context)
                .renderer(publisherViewRenderer);
        // The custom capturer is what disconnectSession later stops through
        // getCapturer().onStop().
        publisherBuilder.capturer(new VideoCapturer(context));
        publisher = publisherBuilder.build();

        publisher.setPublisherListener(publisherListener);
        publisher.setPublishAudio(publishAudio);
        publisher.setCameraListener(new Publisher.CameraListener() {
            @Override
            public void onCameraChanged(Publisher publisher, int index) {
                if (buttonSwitch == null) {
                    return;
                }
                // Only the switch button's spoken description changes; index 1 is announced as the
                // front camera and anything else as the back camera. Nothing happens while the
                // switch button does not exist, which is the case with one camera or before the
                // reveal.
                if (index == 1) {
                    InnerAccessibilityDelegate.get(buttonSwitch).setUnlocalizedDescription("Front camera displayed.");
                } else {
                    InnerAccessibilityDelegate.get(buttonSwitch).setUnlocalizedDescription("Back camera displayed.");
                }
            }

            @Override
            public void onCameraError(Publisher publisher, OpentokError opentokError) {

            }
        });

        // passing initial location information about where the control buttons sort of come from
        publisherViewRenderer.revealStartLocation = launchButtonLocation;

        // setting up event triggered when the user interacts with the PIP view; mostly dragging/moving it
        publisherViewRenderer.onStartDraggingEvent = new Runnable() {
            @Override
            public void run() {
                // the user has started dragging
                userStartedInteraction = true;

                // Dragging only ever hides the buttons; showing them again needs a tap.
                if (!publisherViewRenderer.areControlButtonsHidden()) {
                    // versus hiding when tapping the view
                    hideControlButtons();
                }
            }
        };

        // displaying the publisher here
        View publisherView = publisher.getView();

        // The preview's accessibility delegate checks at query time whether touch exploration is
        // on, so its behaviour follows TalkBack being toggled during the call.
        VideoPreviewButtonAccessibilityDelegate.createAndSet(
                publisherView,
                stringResource,
                "Video preview, what the provider sees. Double tap to reveal controls.",
                () -> isTalkBackActivated(context)
        );
        // A tap flips between shown and hidden using the renderer's flag, which showControlButtons
        // and hideControlButtons set first.
        publisherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userStartedInteraction = true;

                if (publisherViewRenderer.areControlButtonsHidden()) {
                    showControlButtons();
                }
                else {
                    hideControlButtons();
                }
            }
        });
        // The main layer was added after the subscribers layer, so the preview and buttons draw
        // over the remote video.
        mainContainer.addView(publisherView);

        // publishers starts publishing here
        session.publish(publisher);
    }

    /**
     * The animated value runs from 1 down to 0 through setControlButtonsAnimatedState, the reverse
     * of hiding. At 1 the buttons sit 95 degrees back, one gap further out, with 11 degrees more
     * spacing, invisible and at scale 0; at 0 they rest on the arc. Example with 3 buttons,
     * spacing 38 and middle 315: the start is 277, which begins at 182 with 49 degree spacing.
     */
    private void showControlButtons() {
        // The flag flips before the animation, so button taps are accepted while they fade in.
        publisherViewRenderer.setControlButtonsHidden(false);

        float distance = buttonsDistanceDp * density;
        float distanceGap = buttonsAddGap * density;

        float spacingAngles = getAngleSpacing();
        float startAngle = getAngleStart(getAngleMiddle(), spacingAngles);

        // initial value set right away, we only animate in the alpha
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        animator.setInterpolator(new DecelerateInterpolator(1.5f));

        // Hardware layers are used only for the animation and are set back to none when it ends.
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float fraction = (Float)animator.getAnimatedValue();
                setControlButtonsAnimatedState(fraction, distance, distanceGap, spacingAngles, startAngle);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setControlButtonsLayerType(View.LAYER_TYPE_NONE);

                // TalkBack users will go back to the beginning of focusable views when buttons are revealed
                if (Utils.isTalkbackEnabled(context) && buttonHangup != null) {
                    buttonHangup.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
    }

    /**
     * With no session, the callback runs at once. Otherwise the buttons are hidden, subscribers
     * are unsubscribed and their views removed, and the preview is hidden. The background then
     * fades out while the waiting room fades three times faster; at the end the views and
     * listeners are cleared, the session unpublishes and disconnects, the fields are cleared, the
     * logger shutdown is scheduled, and the callback runs.
     */
    public void disconnectSession(final Runnable disconnected) {
        if (session == null) {
            if (disconnected != null) {
                disconnected.run();
            }
            return;
        }

        setFlagKeepScreenOn(false);

        // The renderer can be null when this runs before the session connected and the publisher
        // was built.
        if (publisherViewRenderer != null && !publisherViewRenderer.areControlButtonsHidden()) {
            hideControlButtons();
        }
        userStartedInteraction = true;

        // removing and unsubscribing subscribers
        if (mSubscribers.size() > 0) {
            for (Subscriber subscriber : mSubscribers) {
                // ensuring we can call getView() on it
                if (subscriber != null && subscriber.getView() != null) {
                    // Removes the subscriber's wrapper from the stack before unsubscribing.
                    removeSubscriberContainer(subscriber.getView());

                    session.unsubscribe(subscriber);
                }
            }
        }
        // The preview is hidden at once instead of fading with the background.
        if (publisherViewRenderer != null) {
            publisherViewRenderer.hideView();
        }

        // animate hiding of session UI

        // background
        int fromAlpha = 255;
        int toAlpha = 0;
        ValueAnimator animator = ValueAnimator.ofInt(fromAlpha, toAlpha);
        animator.setDuration(ANIM_DURATION_CHAT_CLOSE);
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                videoRoomContainer.setBackgroundColor(Color.argb(alpha, 255, 255, 255));

                // The waiting room alpha is 1 - 3t, clamped at 0. Example: at t = 0.2 it is 0.4,
                // and it is fully gone from t = 1/3, about 133 ms into the 400 ms fade.
                float fraction = animation.getAnimatedFraction();
                fraction = 1 - fraction * 3;
                if (fraction < 0) {
                    fraction = 0;
                }
                if (waitingRoomContainer != null) {
                    waitingRoomContainer.setAlpha(fraction);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // tear down the UI and listeners, then disconnect and clear local references

                if (publisher != null) {
                    // The container is cleared only when a publisher exists; this also removes the
                    // waiting room, which has already faded to 0.
                    videoRoomContainer.removeAllViews();
                    videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);
                    videoRoomContainer.setClickable(false);

                    BaseVideoCapturer videoCapturer = publisher.getCapturer();

                    if (videoCapturer != null) {
                        videoCapturer.onStop();
                    }
                    publisher.setPublisherListener(null);
                    publisher.setAudioLevelListener(null);
                    publisher.setCameraListener(null);
                    publisher.setAudioStatsListener(null);
                    publisher.setVideoStatsListener(null);
                }

                // The session can already be null if onDisconnected ran during the fade.
                if (session != null) {
                    session.setSessionListener(null);
                    session.setReconnectionListener(null);
                    session.setArchiveListener(null);
                    session.setConnectionListener(null);

                    session.unpublish(publisher);
                    session.disconnect();
                }

                // Clearing both fields sends any later disconnectSession call down the
                // early-return path and makes onPause and onResume do nothing.
                publisher = null;
                session = null;
                stopVideoLogger();

                // The caller's callback runs last, after the disconnect request and after the
                // delayed logger shutdown has been scheduled.
                if (disconnected != null) {
                    disconnected.run();
                }
            }
        });
    }

    /**
     * Created together with the instance and attached in setUpPublisher.
     */
    private PublisherKit.PublisherListener publisherListener = new PublisherKit.PublisherListener() {
        @Override
        public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
            videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Publisher streamCreated");

            // Publisher stats tracking and its stats listeners are installed only if the logger is
            // still alive when the stream is created.
            if (videoLogger != null) {
                videoLogger.logPublisherStreamCreated();
                videoStatManager.startTracking(publisherKit);
                publisher.setAudioStatsListener(new PublisherKit.AudioStatsListener() {
                    @Override
                    public void onAudioStats(PublisherKit publisherKit, PublisherKit.PublisherAudioStats[] publisherAudioStats) {
                        if (videoLogger != null) {
                            videoStatManager.trackAudio(publisherKit, publisherAudioStats);
                        }
                    }
                });
                publisher.setVideoStatsListener(new PublisherKit.VideoStatsListener() {
                    @Override
                    public void onVideoStats(PublisherKit publisherKit, PublisherKit.PublisherVideoStats[] publisherVideoStats) {
                        if (videoLogger != null) {
                            videoStatManager.trackVideo(publisherKit, publisherVideoStats);
                        }
                    }
                });
            }
        }

        @Override
        public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
            videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Publisher streamDestroyed");

            if (videoLogger != null) {
                videoLogger.logPublisherStreamDestroyed();
            }
        }

        @Override
        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
            // A publisher error ends the visible call through stop() before it is reported and
            // logged.
            stop();
            videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Publisher error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

            if (videoLogger != null) {
                videoLogger.logPublisherError();
            }
        }
    };

    /**
     * Looks two levels deep: for each wrapper in the stack, if one of its direct children is the
     * given view, that wrapper is removed. A view that never got a wrapper, because no video data
     * arrived, matches nothing, and nothing is removed.
     */
    private void removeSubscriberContainer(View viewContainer) {
        // assuming 1 subscriber per container
        for (int i=0; i<subscribersContainer.getChildCount(); i++) {
            View child = subscribersContainer.getChildAt(i);

            if (child instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) child;

                for (int j=0; j<container.getChildCount(); j++) {
                    View childView = container.getChildAt(j);
                    if (childView == viewContainer) {
                        subscribersContainer.removeView(container);
                    }
                }
            }
        }
    }

    /**
     * Builds the two full-size layers in drawing order, remote video behind and the preview plus
     * buttons in front, and gives the outer container a listener that swallows taps.
     */
    private void setUIContainers() {
        // handling tapping of view
        videoRoomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume taps, do nothing
            }
        });

        subscribersContainer = new LinearLayout(context);
        subscribersContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoRoomContainer.addView(subscribersContainer);

        mainContainer = new FrameLayout(context);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoRoomContainer.addView(mainContainer);
    }

    /**
     * Called once per reveal. It creates hangup, switch (only with more than one camera) and mute,
     * adds each to the main layer and to buttonsArray at alpha 0, sets the TalkBack order, and
     * then spirals every button in the array from far out toward the arc.
     */
    private void setUpButtonsArray() {
        // buttons, "hangup" is added first

        buttonHangup = new ShadowedCircleButton(context, R.drawable.icn_midconsult_hangup);
        // The delegate checks touch exploration when it is queried, not once at creation.
        CircleButtonAccessibilityDelegate.createAndSet(buttonHangup, stringResource, "Hang up button.", () -> isTalkBackActivated(context));
        buttonHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden buttons sit at alpha 0 but can still receive clicks, so every button
                // handler checks the renderer's flag first.
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: hangup button tapped");
                userStartedInteraction = true;

                if (hangupButtonClickListener != null) {
                    hangupButtonClickListener.onClick(view);
                }
            }
        });
        mainContainer.addView(buttonHangup);
        // Insert at 0 so hangup leads the array even if help or upload was appended before the
        // reveal.
        buttonsArray.add(0, buttonHangup);

        buttonHangup.setAlpha(0);

        // The camera count comes from the legacy Camera API; on single-camera devices buttonSwitch
        // stays null and the array holds one button fewer.
        if (Camera.getNumberOfCameras() > 1) {
            // the "switch" button
            buttonSwitch = new ShadowedCircleButton(context, R.drawable.icn_midconsult_switch);
            CircleButtonAccessibilityDelegate.createAndSet(
                    buttonSwitch,
                    stringResource,
                    "Switch camera button.",
                    "Front camera displayed.",
                    () -> isTalkBackActivated(context)
            );
            buttonSwitch.setIconTint(waitingRoomColor);
            buttonSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while the buttons are hidden or a previous switch has not
                    // finished its cooldown.
                    if (!publisherViewRenderer.areControlButtonsHidden() && !cameraSwitchInProgress) {
                        videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: switch button tapped");
                        userStartedInteraction = true;

                        spinButtonIcon(buttonSwitch);

                        if (publisher != null) {

                            if (publisher.getCapturer() != null) {
                                // The flag is set on tap, before the cycle starts, and cleared
                                // 1000ms after cycleCamera returns. Until it is cleared, further
                                // taps are ignored.
                                cameraSwitchInProgress = true;
                                // cycleCamera runs on a new thread. The flag is reset through the
                                // handler, which build() created on its own thread, so the reset
                                // lands on that thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        publisher.cycleCamera();
                                        handler.postDelayed(() -> cameraSwitchInProgress = false, 1000);
                                    }
                                }).start();

                            }
                        }
                    }
                }
            });
            mainContainer.addView(buttonSwitch);
            // Index 1 keeps switch right after hangup.
            buttonsArray.add(1, buttonSwitch);

            // WARNING these buttons may not be created at all
            buttonSwitch.setAlpha(0);
        }

        // the "mute" button
        buttonMute = new ShadowedCircleButton(context, publishAudio ? R.drawable.icn_midconsult_sound : R.drawable.icn_midconsult_mute);
        // Mute is appended, so a help or upload button added before the reveal comes ahead of it.
        buttonsArray.add(buttonMute);
        CircleButtonAccessibilityDelegate.createAndSet(buttonMute, stringResource, "Mute button.", () -> isTalkBackActivated(context));

        // Android needs to know the focus order of elements manually
        configureButtonsAccessibilityFocusOrder();

        // The focus order configured just above covers the buttons in buttonsArray at that moment.
        // The styling then picks icon, tint, fill and spoken title from publishAudio.
        setMuteButtonStyling();
        buttonMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: mute button tapped");
                userStartedInteraction = true;

                if (publisher != null) {
                    // The publisher is updated first and the field flips only when a publisher
                    // exists, so the flag and the real audio state stay in step.
                    publisher.setPublishAudio(!publishAudio);
                    publishAudio = !publishAudio;
                    setMuteButtonStyling();
                }
            }
        });
        mainContainer.addView(buttonMute);

        buttonMute.setAlpha(0);

        // setting initial position and angle, animation will happen, spiraling to the center
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);

        // Density is first read here, as a side effect of this assignment. Example: at density 2
        // the arc radius is 240 px.
        float distance = buttonsDistanceDp * (density = context.getResources().getDisplayMetrics().density);
        float spacingAngles = getAngleSpacing();
        // The spiral always aims at a 315 degree middle, which puts the buttons up and to the left
        // of the preview, whatever getAngleMiddle would choose.
        float startAngle = getAngleStart(275 + 40, spacingAngles);

        // Radius goes from 5x to 1x the arc distance while the angle offset shrinks from 135 to 0
        // and alpha rises to 1, all driven by the interpolated fraction. Example at density 2 and
        // fraction 0.5: radius 720 px, offset 67.5 degrees, alpha 0.5.
        final ValueAnimator animator = ValueAnimator.ofFloat(distance * 5, distance);
        animator.setInterpolator(new DecelerateInterpolator(1.1f)); // magic number
        animator.setDuration(ANIM_DURATION_CHAT_REVEAL);
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float radius = (float) animator.getAnimatedValue();
                float angleOffset = 135 * (1 - animator.getAnimatedFraction());
                setControlButtonsPositions(radius, startAngle + angleOffset, spacingAngles);
                setControlButtonsAlpha(animator.getAnimatedFraction());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setControlButtonsLayerType(View.LAYER_TYPE_NONE);
            }
        });
    }

    /**
     * Snaps the preview to the bottom-right corner of the new size, which drops any position it
     * was dragged to. Example: 1080x1920 with a 300 px preview gives translation (780, 1620). The
     * subscriber stack is refreshed, and shown buttons are placed again on the arc for the new
     * position.
     */
    private void onSizeChanged(int w, int h) {
        if (publisher != null && publisherViewRenderer != null && publisher.getView() != null) {
            View publisherView = publisher.getView();
            publisherView.setTranslationX(w - publisherViewRenderer.getViewSize());
            publisherView.setTranslationY(h - publisherViewRenderer.getViewSize());

            // called when the layout changed, for example, entering/leaving multiwindow  mode
            rearrangeSubscribersViews();

            // Shown buttons are placed at once, without animation.
            if (!publisherViewRenderer.areControlButtonsHidden()){
                float radius = buttonsDistanceDp * density;
                float spacingAngles = getAngleSpacing();

                setControlButtonsPositions(radius, getAngleStart(getAngleMiddle(), spacingAngles), spacingAngles);
            }
        }
    }

    /**
     * Only the first call creates the button; later calls return early and their listener is
     * ignored. It needs mainContainer, so it must run after build(). The button is appended to
     * buttonsArray at alpha 0 and appears with the next spiral or show animation.
     */
    public void setHelpButtonClickListener(View.OnClickListener listener) {
        if (buttonHelp != null) {
            return;
        }

        // only run 1 time
        buttonHelp = new ShadowedCircleButton(context, R.drawable.icn_midconsult_help);
        CircleButtonAccessibilityDelegate.createAndSet(buttonHelp, stringResource, "Help button.", () -> isTalkBackActivated(context));
        buttonHelp.setIconTint(waitingRoomColor);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }
                userStartedInteraction = true;

                if (listener != null) {
                    listener.onClick(buttonHelp);
                }
            }
        });
        mainContainer.addView(buttonHelp);
        buttonsArray.add(buttonHelp);

        buttonHelp.setAlpha(0); // hiding button for animation
    }

    // called when the hangup button is tapped
    private View.OnClickListener hangupButtonClickListener;
    /**
     * The listener is read when hangup is tapped, so it can be set or replaced at any time, before
     * or after the reveal.
     */
    public void setHangupButtonClickListener(View.OnClickListener listener) {
        hangupButtonClickListener = listener;
    }

    /**
     * Works like the help setter: only the first call has any effect, and the button is appended
     * to the array and stays invisible until the next animation.
     */
    public void setUploadButtonClickListener(View.OnClickListener listener) {
        if (buttonImageUpload != null) {
            return;
        }

        // only run 1 time
        buttonImageUpload = new ShadowedCircleButton(context, R.drawable.icn_midconsult_upload);
        CircleButtonAccessibilityDelegate.createAndSet(buttonImageUpload, stringResource, "Upload image button.", () -> isTalkBackActivated(context));
        buttonImageUpload.setIconTint(waitingRoomColor);
        buttonImageUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }
                userStartedInteraction = true;

                if (listener != null) {
                    listener.onClick(buttonImageUpload);
                }
            }
        });
        mainContainer.addView(buttonImageUpload);
        buttonsArray.add(buttonImageUpload);

        buttonImageUpload.setAlpha(0); // hiding button for animation
    }

    // fewer buttons get a wider angle between them
    private float getAngleSpacing() {
        float spacingAngles;
        // Fewer than five buttons get 38 degrees between neighbours, otherwise 34. Example: 3
        // buttons span 76 degrees, 5 buttons span 136.
        if (buttonsArray.size() < 5) {
            spacingAngles = 38; // angle increase, in degrees
        }
        else {
            spacingAngles = 34; // smaller gap between buttons
        }
        return spacingAngles;
    }

    /**
     * Chooses the arc's middle angle so the buttons open away from the nearest edges, based on the
     * preview's centre. Example: container 1080x1920, preview 300 px at (780, 1620), density 2:
     * the centre (930, 1770) is past 1920 - 150 - 10 = 1760, so it counts as bottom, and the right
     * half gives 315. Needs both publisher and renderer.
     */
    private float getAngleMiddle() {
        float factorMisplacedPublisher = 5;

        // Y down is 90
        float angle = 90F;

        // A 5 dp margin, so a preview resting at an edge still counts as at the edge.
        float distanceGap = factorMisplacedPublisher * density;

        // The preview is square: its single size serves as width, height and the band used below.
        float radius = publisherViewRenderer.getViewSize();
        float viewWidthHalf = radius / 2F;
        float viewHeightHalf = radius / 2F;
        float viewCenterX = publisher.getView().getTranslationX() + viewWidthHalf;
        float viewCenterY = publisher.getView().getTranslationY() + viewHeightHalf;

        // if bottom
        if (viewCenterY > videoRoomContainer.getHeight() - viewHeightHalf - distanceGap) {

            // In the bottom and top bands only the side decides: bottom-right 315, bottom-left 45,
            // top-right 225, top-left 135.
            if (viewCenterX > videoRoomContainer.getWidth() / 2F) {
                angle = 270 + 45; // equivalent of -45 degrees, button is bottom, right
            }
            else {
                angle = 90 - 45; // 45 degrees, button is bottom, left
            }
        }
        // if top
        else if (viewCenterY < viewHeightHalf + distanceGap) {

            if (viewCenterX > videoRoomContainer.getWidth() / 2F) {
                angle = 270 - 45; // -45 degrees, button is top, right
            }
            else {
                angle = 90 + 45;  // 135 degrees, button is top, left
            }
        }
        else {

            // if center to the right
            if (viewCenterX > videoRoomContainer.getWidth() / 2F) {
                // Along the sides the angle bends by half a degree per dp that the centre lies
                // inside the top or bottom band of one preview size. Example: size 300, centre y
                // 200, density 2 gives 270 - 100 / 2 / 2 = 245.
                angle = 270F; // -90 degree, button is center, right

                // the view is near the top
                if (viewCenterY < radius) {
                    angle = 270F - (radius - viewCenterY) / density / 2F;
                }
                // the view is near the bottom
                else if (viewCenterY > videoRoomContainer.getHeight() - radius) {
                    angle = 270F + (viewCenterY - (videoRoomContainer.getHeight() - radius)) / density / 2F;
                }

            }
            else {
                angle = 90F; // 90 degrees, button is center, left

                // the view is near the top
                if (viewCenterY < radius) {
                    angle = 90F + (radius - viewCenterY) / density / 2F;
                }
                // the view is near the bottom
                else if (viewCenterY > videoRoomContainer.getHeight() - radius) {
                    angle = 90F - (viewCenterY - (videoRoomContainer.getHeight() - radius)) / density / 2F;
                }
            }
        }

        return angle;
    }

    /**
     * Example at fraction 0.5: the start angle moves back 47.5 degrees, the radius grows by half
     * the gap, spacing widens by 5.5 degrees, and alpha and scale are 0.5; at fraction 0
     * everything is at rest and fully visible.
     */
    private void setControlButtonsAnimatedState(float fraction, float initialDistance, float distanceGap, float spacingAngles, float startAngle) {
        float angleOffset = 95 * fraction;
        float distance = (initialDistance + distanceGap * fraction);
        float multiplierSpacing = 11;
        setControlButtonsPositions(distance, startAngle - angleOffset, spacingAngles + multiplierSpacing * fraction);

        float invertedFraction = 1 - fraction;
        setControlButtonsAlpha(invertedFraction);
        setControlButtonsScale(invertedFraction);
    }

    /**
     * The buttons are marked hidden first, so their taps are ignored at once; then the state runs
     * from 0 to 1, with acceleration, around the arc that getAngleMiddle picks for the preview's
     * current position.
     */
    private void hideControlButtons() {
        if (publisherViewRenderer != null) {
            publisherViewRenderer.setControlButtonsHidden(true);
        }

        final float distance = buttonsDistanceDp * density;
        final float distanceGap = buttonsAddGap * density;

        float spacingAngles = getAngleSpacing();
        float startAngle = getAngleStart(getAngleMiddle(), spacingAngles);

        // initial value set right away, we only animate in the alpha
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        // Unlike showing, no end listener resets the layer type here; the next show animation sets
        // it back to none when it ends.
        animator.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        animator.setInterpolator(new AccelerateInterpolator(1.5f));

        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float fraction = (Float)animator.getAnimatedValue();
                setControlButtonsAnimatedState(fraction, distance, distanceGap, spacingAngles, startAngle);
            }
        });
    }

    /**
     * Centres the arc on the middle angle. Example: 4 buttons, spacing 38, middle 90 give a start
     * of 33 and buttons at 33, 71, 109 and 147.
     */
    private float getAngleStart(float middleAngle, float spacingAngles) {
        return middleAngle - ((spacingAngles * (buttonsArray.size() - 1))/2);
    }

    /**
     * Alpha, scale and layer type are applied to every button in the array, including help or
     * upload buttons added after the reveal.
     */
    private void setControlButtonsAlpha(float fraction) {
        for(int i=0; i<buttonsArray.size(); i++){
            buttonsArray.get(i).setAlpha(fraction);
        }
    }

    private void setControlButtonsScale(float fraction) {
        for(int i=0; i<buttonsArray.size(); i++){
            buttonsArray.get(i).setScaleX(fraction);
            buttonsArray.get(i).setScaleY(fraction);
        }
    }

    private void setControlButtonsLayerType(int layerType) {
        for(int i=0; i<buttonsArray.size(); i++){
            buttonsArray.get(i).setLayerType(layerType, null);
        }
    }

    /**
     * Turns each angle into an offset from the preview's centre: 90 is added, and cos/sin of that
     * are subtracted from the centre, so 270 puts a button to the left and 315 up and to the left.
     * Example: radius 240 at 315 gives cos = sin ≈ 0.707, so the button centre sits about 170 px
     * left of and 170 px above the preview centre. Nothing moves without a publisher and renderer.
     */
    private void setControlButtonsPositions(float radius, float angleStart, float spacingAngles) {
        if (publisher != null && publisherViewRenderer != null) {
            float viewWidthHalf = publisherViewRenderer.getViewSize()/2F;
            float viewHeightHalf = publisherViewRenderer.getViewSize()/2F;
            float viewCenterX = publisher.getView().getTranslationX() + viewWidthHalf;
            float viewCenterY = publisher.getView().getTranslationY() + viewHeightHalf;

            // Density is read again here, so later distance maths uses the current display
            // metrics.
            density = context.getResources().getDisplayMetrics().density;

            float buttonSize = ShadowedCircleButton.getButtonSize(context);

            float fCos, fSin, pivotXOffset, pivotYOffset;

            for (int i=0; i<buttonsArray.size(); i++) {
                // correcting for the coordinate system axis
                float angle = angleStart + 90;

                fCos = (float) Math.cos(angle * (Math.PI / 180));
                fSin = (float) Math.sin(angle * (Math.PI / 180));

                pivotXOffset = radius * fCos;
                pivotYOffset = radius * fSin;

                ShadowedCircleButton circleButton = buttonsArray.get(i);

                // Translations place the button's top-left corner, so half the button size is
                // taken off to centre it on the arc point.
                circleButton.setTranslationX(viewCenterX - buttonSize/2F - pivotXOffset);
                circleButton.setTranslationY(viewCenterY - buttonSize/2F - pivotYOffset);

                // Each button is raised in array order, so all of them draw above the preview and
                // the last button ends up on top.
                circleButton.bringToFront();

                angleStart += spacingAngles;
            }
        }
    }

    /**
     * Unmuted shows the sound icon in the room colour on a clear fill; muted shows the mute icon
     * in white on a room-colour fill with a highlighted pressed colour. The spoken title changes
     * only if the button has the expected delegate.
     */
    private void setMuteButtonStyling() {
        CircleButtonAccessibilityDelegate delegate = InnerAccessibilityDelegate.get(buttonMute);
        if (publishAudio) {
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_sound);
            buttonMute.setIconTint(waitingRoomColor);

            buttonMute.setButtonColor(Color.TRANSPARENT);
            buttonMute.setPressedColor(Color.LTGRAY);

            if (delegate != null) {
                delegate.setUnlocalizedTitle("Mute button.");
            }
        }
        else {
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_mute);
            buttonMute.setIconTint(Color.WHITE);

            buttonMute.setButtonColor(waitingRoomColor);
            buttonMute.setPressedColor(ColorKt.highlightColor(waitingRoomColor));


            if (delegate != null) {
                delegate.setUnlocalizedTitle("Mute button, audio is muted.");
            }
        }
    }

    /**
     * Rotates the icon from 0 to -180 degrees in 250 ms at a steady rate; a new call starts again
     * from 0, not from the icon's current angle.
     */
    private void spinButtonIcon(final ShadowedCircleButton button) {
        int fromDegrees = 0;
        int toDegrees = -180;

        ValueAnimator animator = ValueAnimator.ofFloat(fromDegrees, toDegrees);
        animator.setDuration(250);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float fraction = (float) animator.getAnimatedValue();
                button.icon.setRotation(fraction);
            }
        });
    }

    @SuppressWarnings("unused")
    public boolean areControlButtonsHidden() {

        // Before the publisher is built there is no renderer, and the buttons are reported as
        // shown even though none exist yet.
        if (publisherViewRenderer == null) {
            return false;
        }

        return publisherViewRenderer.areControlButtonsHidden();
    }

    @SuppressWarnings("unused")
    public boolean didUserStartInteraction() {
        return userStartedInteraction;
    }

    @SuppressWarnings("unused")
    public void hideUserControls() {
        // Marks interaction and always runs the hide animation, even when the buttons are already
        // hidden.
        userStartedInteraction = true;

        hideControlButtons();
    }

    public void setWaitingRoomContainer(ViewGroup view) {
        waitingRoomContainer = view;

        // Index 0 puts the waiting room behind the subscribers and main layers; disconnectSession
        // fades it and stop() removes it.
        videoRoomContainer.addView(waitingRoomContainer, 0); // at back of stack
    }

    public void setPublishVideo(boolean publishVideo) {
        if (publisher != null) {
            publisher.setPublishVideo(publishVideo);
        }
    }

    /**
     * Without a survey tracker the answer is always false.
     */
    public boolean shouldShowSurvey() {
        if (videoSurveyTracker != null) {
            return videoSurveyTracker.surveyCriteriaMet();
        }
        return false;
    }

    /**
     * Wraps each button's current delegate with one that links it to its neighbours in
     * buttonsArray, so TalkBack follows the array order. The neighbours are looked up when the
     * node info is built, not now.
     */
    @SuppressLint("RestrictedApi")
    private void configureButtonsAccessibilityFocusOrder() {
        for (int i = 0; i < buttonsArray.size(); i++) {
            final int index = i;
            ShadowedCircleButton button = buttonsArray.get(i);

            ViewCompat.setAccessibilityDelegate(button,
                    new InnerAccessibilityDelegate(ViewCompat.getAccessibilityDelegate(button),
                            null,
                            (host, compat) -> {
                                // The first button has no predecessor and the last has no
                                // successor; the ones in between are linked both ways.
                                if (index > 0) {
                                    compat.setTraversalAfter(buttonsArray.get(index - 1));
                                }
                                if (index < buttonsArray.size() - 1) {
                                    compat.setTraversalBefore(buttonsArray.get(index + 1));
                                }
                                return Unit.INSTANCE;
                            }));
        }
    }

    /**
     * Collects the call settings; build() uses them all, and the container, auth details, stop
     * event and event listener are required for the manager to run.
     */
    public static class Builder {
        private Context context;

        private VideoAuthDetails videoAuthDetails;
        private FrameLayout videoRoomContainer;
        /**
         * The colour is passed on as waitingRoomColor.
         */
        private int color;

        /**
         * consultId is used only to create the VideoStatManager.
         */
        private long consultId;

        private VideoLogger.VideoLoggerCaller videoLoggerCaller;

        private VideoEventListener videoEventListener;

        private Runnable onStopEvent;
        private Runnable onStartReveal;
        private Runnable onEndReveal;

        private StringResource stringResource;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder inContainer(@NonNull FrameLayout r) {
            this.videoRoomContainer = r;
            return this;
        }

        public Builder withVideoAuthDetails(@NonNull VideoAuthDetails videoAuthDetails) {
            this.videoAuthDetails = videoAuthDetails;
            return this;
        }

        public Builder withColor(int color) {
            this.color = color;
            return this;
        }

        public Builder withConsultId(long consultId) {
            this.consultId = consultId;
            return this;
        }

        public Builder withVideoLoggerCaller(VideoLogger.VideoLoggerCaller caller) {
            videoLoggerCaller = caller;
            return this;
        }

        public Builder withVideoEventListener(VideoEventListener listener) {
            videoEventListener = listener;
            return this;
        }

        public Builder withStringResource(StringResource stringResource) {
            this.stringResource = stringResource;
            return this;
        }

        public Builder withStopEvent(@NonNull Runnable stopEvent) {
            this.onStopEvent = stopEvent;
            return this;
        }

        public Builder withRevealEvents(Runnable startEvent, Runnable endEvent) {
            this.onStartReveal = startEvent;
            this.onEndReveal = endEvent;
            return this;
        }

        /**
         * The steps run in this order on purpose: the layers exist before the session can deliver
         * callbacks that use them, and setVideoRoomContainer replaces the tap listener that
         * setUIContainers installs. new Handler() binds to the calling thread's Looper, so build()
         * must run on a thread that has one, such as the main thread.
         */
        public VideoRoomManager build() {

            VideoRoomManager instance = new VideoRoomManager();
            instance.context = this.context;

            instance.videoRoomContainer = this.videoRoomContainer;
            instance.videoAuthDetails = this.videoAuthDetails;
            instance.waitingRoomColor = this.color;

            instance.videoEventListener = this.videoEventListener;
            instance.stringResource = this.stringResource;

            // callbacks
            instance.onStopEvent = this.onStopEvent;
            instance.onStartReveal = this.onStartReveal;
            instance.onEndReveal = this.onEndReveal;

            instance.handler = new Handler();
            // The logger is built from the auth details' conference token and the caller hook; it
            // runs until stopVideoLogger quits it.
            instance.videoLogger = new VideoLogger(videoAuthDetails.getConferenceJWT(), videoLoggerCaller);
            instance.videoStatManager = new VideoStatManager(consultId);
            instance.videoSurveyTracker = new VideoSurveyTracker(videoEventListener);

            instance.setUIContainers();
            instance.setSession();
            instance.setVideoRoomContainer();

            // The screen stays on from here until stop() or disconnectSession clears the flag, but
            // only when the context is an Activity.
            instance.setFlagKeepScreenOn(true);

            return instance;
        }
    }

    /**
     * Touch exploration is what this code treats as TalkBack being on; every accessibility
     * delegate created here checks through this method.
     */
    private static boolean isTalkBackActivated(@NonNull Context context) {
        return UtilsKt.touchExplorationEnabled(context);
    }

}
