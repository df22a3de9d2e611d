// Stand-in for the OpenTok Android SDK's Session (com.opentok.android video service; no real video). Listeners
// are called on the main thread: connect reports the session connected, then the remote participant's
// connection and stream; publish creates the publisher's stream and shows one black frame on its renderer;
// subscribe connects the subscriber and reports its video data; disconnect reports the session disconnected.
// A missing api key, session id or token is reported through onError.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean audioEnabled);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean videoEnabled);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public interface MuteListener {
        void onMuteForced(Session session, MuteForcedInfo info);
    }

    private final String apiKey;
    private final String sessionId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private PublisherKit publisher;
    private Connection connection;

    private Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /** Nothing reconnects or archives here, so these listeners are never called. */
    public void setReconnectionListener(ReconnectionListener listener) {
    }

    public void setArchiveListener(ArchiveListener listener) {
    }

    public void connect(String token) {
        main.post(() -> {
            if (isEmpty(apiKey) || isEmpty(token)) {
                if (sessionListener != null) sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.AuthorizationFailure, "missing api key or token"));
                return;
            }
            if (isEmpty(sessionId)) {
                if (sessionListener != null) sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.InvalidSessionId, "missing session id"));
                return;
            }
            connection = new Connection("{}");
            if (sessionListener != null) sessionListener.onConnected(this);
            // Every connect invents one remote participant and its stream here, whereas OpenTok
            // reports only streams that other clients actually publish.
            Connection remote = new Connection("{}");
            if (connectionListener != null) connectionListener.onConnectionCreated(this, remote);
            if (sessionListener != null) sessionListener.onStreamReceived(this, new Stream(this, remote));
        });
    }

    public void disconnect() {
        main.post(() -> {
            connection = null;
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        this.publisher = publisher;
        main.post(() -> {
            if (publisher.capturer != null) {
                publisher.capturer.init();
                publisher.capturer.startCapture();
            }
            publisher.stream = new Stream(this, connection);
            if (publisher.publisherListener != null) publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
            if (publisher.renderer != null) publisher.renderer.onFrame(BaseVideoRenderer.Frame.black(640, 480));
        });
    }

    public void unpublish(PublisherKit publisher) {
        if (publisher == null) return;
        this.publisher = null;
        if (publisher.capturer != null) {
            publisher.capturer.stopCapture();
            publisher.capturer.destroy();
        }
        Stream stream = publisher.stream;
        publisher.stream = null;
        main.post(() -> {
            if (publisher.publisherListener != null) publisher.publisherListener.onStreamDestroyed(publisher, stream);
        });
    }

    public void subscribe(SubscriberKit subscriber) {
        main.post(() -> {
            if (subscriber.subscriberListener != null) subscriber.subscriberListener.onConnected(subscriber);
            if (subscriber.videoListener != null) subscriber.videoListener.onVideoDataReceived(subscriber);
        });
    }

    /**
     * Does nothing here, unlike OpenTok, where unsubscribing disconnects the subscriber from its
     * stream and ends its callbacks.
     */
    public void unsubscribe(SubscriberKit subscriber) {
    }

    public void onPause() {
        if (publisher != null && publisher.capturer != null) publisher.capturer.onPause();
        if (publisher != null && publisher.renderer != null) publisher.renderer.onPause();
    }

    public void onResume() {
        if (publisher != null && publisher.capturer != null) publisher.capturer.onResume();
        if (publisher != null && publisher.renderer != null) publisher.renderer.onResume();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static class Builder {
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(apiKey, sessionId);
        }
    }
}
