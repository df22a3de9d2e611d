/*
 * Sends video session events to a caller-supplied sink from its own background thread. Each event
 * method wraps one fixed status code in a fresh map under "log_status_cd", while
 * logSubscriberStats forwards one map per stream tracked by a VideoStatManager. performAPICall
 * then adds the conference JWT under "jwt" and posts the submission to a Handler built on this
 * thread's looper. The constructor starts the thread before asking for that handler, and a map is
 * dropped when no caller is set.
 */
package com.gardafen.members.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.gardafen.concurrency.NamedHandlerThread;

import java.util.ArrayList;
import java.util.HashMap;

public final class VideoLogger extends NamedHandlerThread {
    /**
     * Map keys for the status code and the JWT; the code constants below are the only values ever
     * put under log_status_cd.
     */
    private static final String kLogCodeDictKey = "log_status_cd";
    private static final String kJwtDictKey = "jwt";
    private static final String kSessionArchiveStartedCode = "SESSION_ARCHIVE_STARTED";
    private static final String kSessionArchiveStoppedCode = "SESSION_ARCHIVE_STOPPED";
    private static final String kSessionConnectionCreatedCode = "SESSION_CONNECTION_CREATED";
    private static final String kSessionConnectionDestroyedCode = "SESSION_CONNECTION_DESTROYED";
    private static final String kSessionConnectedCode = "SESSION_SESSION_CONNECTED";
    private static final String kSessionDisconnectedCode = "SESSION_SESSION_DISCONNECTED";
    private static final String kSessionReconnectedCode = "SESSION_SESSION_RECONNECTED";
    private static final String kSessionReconnectingCode = "SESSION_SESSION_RECONNECTING";
    private static final String kSessionStreamCreatedCode = "SESSION_STREAM_CREATED";
    private static final String kSessionStreamDestroyedCode = "SESSION_STREAM_DESTROYED";
    private static final String kSessionErrorCode = "SESSION_ERROR";
    private static final String kPublisherStreamCreatedCode = "PUBLISHER_STREAM_CREATED";
    private static final String kPublisherStreamDestroyedCode = "PUBLISHER_STREAM_DESTROYED";
    private static final String kPublisherErrorCode = "PUBLISHER_ERROR";
    private static final String kSubscriberConnectedCode = "SUBSCRIBER_CONNECTED";
    private static final String kSubscriberDisconnectedCode = "SUBSCRIBER_DISCONNECTED";
    private static final String kSubscriberReconnectedCode = "SUBSCRIBER_RECONNECTED";
    private static final String kSubscriberVideoDisabledCode = "SUBSCRIBER_VIDEO_DISABLED";
    private static final String kSubscriberVideoDisableWarningCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING";
    private static final String kSubscriberVideoDisableWarningLiftedCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED";
    private static final String kSubscriberVideoEnabledCode = "SUBSCRIBER_VIDEO_ENABLED";
    private static final String kSubscriberErrorCode = "SUBSCRIBER_ERROR";

    private Handler handler;
    /**
     * Put into every submitted map under "jwt"; if it is null, the map still gets the key with a
     * null value.
     */
    private String conferenceJWT;
    private VideoLoggerCaller videoLoggerCaller;

    /**
     * Starting the thread first gives getHandler a chance to build the handler eagerly; if the
     * looper is not ready yet, later calls retry, and until one succeeds every event is dropped.
     */
    VideoLogger(String conferenceJWT, VideoLoggerCaller videoLoggerCaller) {
        super("VideoLogger");
        this.conferenceJWT = conferenceJWT;
        this.videoLoggerCaller = videoLoggerCaller;
        this.start();
        this.getHandler();
    }

    /**
     * Caches the Handler once created; while getLooper returns null, it returns null without
     * caching, so the next call tries again.
     */
    private Handler getHandler() {
        if(this.handler != null) {
            return this.handler;
        }

        Looper looper = this.getLooper();
        if(looper != null) {
            this.handler = new Handler(looper);
            return this.handler;
        }
        return null;
    }

    void logSessionArchiveStarted() {
        this.performAPICallWithLogCode(kSessionArchiveStartedCode);
    }

    void logSessionArchiveStopped() {
        this.performAPICallWithLogCode(kSessionArchiveStoppedCode);
    }

    void logSessionConnectionCreated() {
        this.performAPICallWithLogCode(kSessionConnectionCreatedCode);
    }

    void logSessionConnectionDestroyed() {
        this.performAPICallWithLogCode(kSessionConnectionDestroyedCode);
    }

    void logSessionConnected() {
        this.performAPICallWithLogCode(kSessionConnectedCode);
    }

    void logSessionDisconnected() {
        this.performAPICallWithLogCode(kSessionDisconnectedCode);
    }

    void logSessionReconnected() {
        this.performAPICallWithLogCode(kSessionReconnectedCode);
    }

    void logSessionReconnecting() {
        this.performAPICallWithLogCode(kSessionReconnectingCode);
    }

    void logSessionStreamCreated() {
        this.performAPICallWithLogCode(kSessionStreamCreatedCode);
    }

    void logSessionStreamDestroyed() {
        this.performAPICallWithLogCode(kSessionStreamDestroyedCode);
    }

    void logSessionError() {
        this.performAPICallWithLogCode(kSessionErrorCode);
    }

    void logPublisherStreamCreated() {
        this.performAPICallWithLogCode(kPublisherStreamCreatedCode);
    }

    void logPublisherStreamDestroyed() {
        this.performAPICallWithLogCode(kPublisherStreamDestroyedCode);
    }

    void logPublisherError() {
        this.performAPICallWithLogCode(kPublisherErrorCode);
    }

    /**
     * compileData ends live sessions and empties the manager, so an immediate second call sends
     * nothing; the manager is drained even when no caller is set, because the caller check happens
     * only later in performAPICall.
     */
    void logSubscriberStats(VideoStatManager statManager) {
        ArrayList<HashMap<String, Object>> statList = statManager.compileData();
        for(HashMap<String, Object> stat : statList) {
            this.performAPICall(stat);
        }
    }

    void logSubscriberConnected() {
        this.performAPICallWithLogCode(kSubscriberConnectedCode);
    }

    void logSubscriberDisconnected() {
        this.performAPICallWithLogCode(kSubscriberDisconnectedCode);
    }

    void logSubscriberReconnected() {
        this.performAPICallWithLogCode(kSubscriberReconnectedCode);
    }

    void logSubscriberVideoDisabled() {
        this.performAPICallWithLogCode(kSubscriberVideoDisabledCode);
    }

    void logSubscriberVideoDisableWarning() {
        this.performAPICallWithLogCode(kSubscriberVideoDisableWarningCode);
    }

    void logSubscriberVideoDisableWarningLifted() {
        this.performAPICallWithLogCode(kSubscriberVideoDisableWarningLiftedCode);
    }

    void logSubscriberVideoEnabled() {
        this.performAPICallWithLogCode(kSubscriberVideoEnabledCode);
    }

    void logSubscriberError() {
        this.performAPICallWithLogCode(kSubscriberErrorCode);
    }

    /**
     * Builds a single-entry map, e.g. {log_status_cd=SESSION_ERROR}, which performAPICall extends
     * with the JWT.
     */
    private void performAPICallWithLogCode(String logCode) {
        if(this.videoLoggerCaller == null || logCode == null || logCode.isEmpty()) {
            return;
        }
        HashMap<String, Object> dict = new HashMap<>();
        dict.put(kLogCodeDictKey, logCode);
        this.performAPICall(dict);
    }

    /**
     * Silently drops the map when there is no caller, the map is null or empty, or no handler can
     * be built yet.
     */
    private void performAPICall(HashMap<String, Object> dict ) {
        if(this.videoLoggerCaller == null || dict == null || dict.isEmpty()) {
            return;
        }

        Handler handler = this.getHandler();
        if(handler == null) {
            return;
        }

        // The map is changed in place, so stat maps from VideoStatManager gain the jwt key as
        // well; submitData then runs on the logger thread, not on the thread that logged.
        dict.put(kJwtDictKey, this.conferenceJWT);
        handler.post(() -> videoLoggerCaller.submitData(dict));
    }

    /**
     * Implemented by the owner to deliver each map; it is called on the logger thread, once per
     * posted map, in posting order.
     */
    public interface VideoLoggerCaller {
        void submitData(HashMap<String, Object> dict);
    }
}
