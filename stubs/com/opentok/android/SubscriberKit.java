// Stand-in for the OpenTok Android SDK's SubscriberKit (com.opentok.android video service; no real video): a
// subscription to a remote stream, shown as a plain dark frame.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface StreamListener {
        void onReconnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface SubscriberRtcStatsReportListener {
        void onRtcStatsReport(SubscriberKit subscriber, String jsonArrayOfReports);
    }

    public static class SubscriberAudioStats {
        public int audioPacketsLost;
        public int audioPacketsReceived;
        public int audioBytesReceived;
        public double timeStamp;
    }

    public static class SubscriberVideoStats {
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int videoBytesReceived;
        public double timeStamp;
    }

    private final Stream stream;
    private final View view;
    SubscriberListener subscriberListener;
    VideoListener videoListener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.BLACK);
    }

    public Stream getStream() {
        return stream;
    }

    public Session getSession() {
        return stream.getSession();
    }

    public View getView() {
        return view;
    }

    /** The plain view has no renderer to style. */
    public void setStyle(String key, String value) {
    }

    /**
     * Only onConnected reaches this listener here, from Session.subscribe; OpenTok also reports
     * disconnects and errors through it.
     */
    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    /**
     * Only onVideoDataReceived is called here, once per subscribe; OpenTok also reports video
     * being disabled, enabled or about to be disabled.
     */
    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /** The remote stream never drops, so no reconnection is reported. */
    public void setStreamListener(StreamListener listener) {
    }

    /** No media flows, so there are no stats to report to these listeners. */
    public void setAudioStatsListener(AudioStatsListener listener) {
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
    }
}
