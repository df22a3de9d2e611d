// Stand-in for the OpenTok Android SDK's PublisherKit (com.opentok.android video service; no real video): the
// local participant's stream; its view is the renderer's view, or a plain dark frame without a renderer.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(PublisherKit publisher, float audioLevel);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public interface MuteListener {
        void onMuteForced(PublisherKit publisher);
    }

    public interface PublisherRtcStatsReportListener {
        void onRtcStatsReport(PublisherKit publisher, PublisherRtcStats[] stats);
    }

    public static class PublisherAudioStats {
        public String connectionId;
        public String subscriberId;
        public long audioPacketsLost;
        public long audioPacketsSent;
        public long audioBytesSent;
        public double timeStamp;
        public double startTime;
    }

    public static class PublisherVideoStats {
        public String connectionId;
        public String subscriberId;
        public long videoPacketsLost;
        public long videoPacketsSent;
        public long videoBytesSent;
        public double timeStamp;
        public double startTime;
    }

    public static class PublisherRtcStats {
    }

    final BaseVideoRenderer renderer;
    final BaseVideoCapturer capturer;
    private final View view;
    Stream stream;
    PublisherListener publisherListener;

    PublisherKit(Context context, BaseVideoRenderer renderer, BaseVideoCapturer capturer) {
        this.renderer = renderer;
        this.capturer = capturer;
        if (renderer != null) {
            view = renderer.getView();
        } else {
            view = new FrameLayout(context);
            view.setBackgroundColor(Color.BLACK);
        }
    }

    public View getView() {
        return view;
    }

    /** Null until the publisher is published to a session. */
    public Stream getStream() {
        return stream;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    /** No audio flows here. */
    public void setPublishAudio(boolean publishAudio) {
    }

    public void setPublishVideo(boolean publishVideo) {
        if (renderer != null) {
            renderer.onVideoPropertiesChanged(publishVideo);
        }
    }

    /**
     * onStreamCreated and onStreamDestroyed come from Session.publish and unpublish; onError is
     * never called here, whereas OpenTok reports publishing failures through it.
     */
    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    /** No media flows, so there are no audio levels or stats to report to these listeners. */
    public void setAudioLevelListener(AudioLevelListener listener) {
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
    }
}
