/*
 * Tracks one stream's audio and video bitrate between construction and endSession. Subscriber
 * stats feed their received byte count straight into a Sampler. Publisher stats come as one entry
 * per subscriber and are summed first. Each Sampler keeps the previous count and timestamp and
 * derives the minimum, maximum and running average bitrate from consecutive pairs. isAlive stays
 * true until endSession stamps the end time.
 */
package com.gardafen.members.sdk.internal;

import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import java.util.Date;

/**
 * Bitrate statistics of one stream (a subscriber's or the publisher's) from the moment tracking
 * starts until endSession. Each sampler turns the cumulative byte counts of the stats callbacks
 * into bits per second between two consecutive samples.
 */
final class VideoStatSession {
    final String attendeeId;
    final String attendeeConnectionId;
    final Date connectionStartTime = new Date();
    Date connectionEndTime;

    final Sampler audioSampler = new Sampler();
    final Sampler videoSampler = new Sampler();

    VideoStatSession(SubscriberKit subscriber) {
        this(subscriber.getStream());
    }

    VideoStatSession(PublisherKit publisher) {
        this(publisher.getStream());
    }

    private VideoStatSession(Stream stream) {
        attendeeId = stream.getStreamId();
        // Null when the stream carries no connection.
        attendeeConnectionId = stream.getConnection() != null ? stream.getConnection().getConnectionId() : null;
    }

    void sampleAudio(SubscriberKit.SubscriberAudioStats stats) {
        audioSampler.sample(stats.audioBytesReceived, stats.timeStamp);
    }

    void sampleVideo(SubscriberKit.SubscriberVideoStats stats) {
        videoSampler.sample(stats.videoBytesReceived, stats.timeStamp);
    }

    /**
     * The publisher reports one entry per subscriber; their bytes are added up and the latest
     * timestamp is used.
     */
    void sampleAudio(PublisherKit.PublisherAudioStats[] stats) {
        // An empty array samples zero bytes at timestamp 0. This adds no sample but resets the
        // starting point.
        long bytes = 0;
        double timeStamp = 0;
        for (PublisherKit.PublisherAudioStats stat : stats) {
            bytes += stat.audioBytesSent;
            timeStamp = Math.max(timeStamp, stat.timeStamp);
        }
        audioSampler.sample(bytes, timeStamp);
    }

    void sampleVideo(PublisherKit.PublisherVideoStats[] stats) {
        long bytes = 0;
        double timeStamp = 0;
        for (PublisherKit.PublisherVideoStats stat : stats) {
            bytes += stat.videoBytesSent;
            timeStamp = Math.max(timeStamp, stat.timeStamp);
        }
        videoSampler.sample(bytes, timeStamp);
    }

    void endSession() {
        connectionEndTime = new Date();
    }

    boolean isAlive() {
        return connectionEndTime == null;
    }

    static final class Sampler {
        int samples;
        double minBitrate;
        double maxBitrate;
        double averageBitrate;

        /**
         * -1 marks that no starting point has been recorded yet.
         */
        private long lastBytes = -1;
        private double lastTimeStamp;

        /**
         * The first call only records the starting point; later calls with a newer timestamp (in
         * ms) add one bitrate sample.
         */
        void sample(long bytes, double timeStamp) {
            if (lastBytes >= 0 && timeStamp > lastTimeStamp) {
                // Bytes become bits and milliseconds become seconds: 125000 more bytes across 1000
                // ms gives 125000 × 8 / 1 = 1000000 bit/s.
                double bitrate = (bytes - lastBytes) * 8 / ((timeStamp - lastTimeStamp) / 1000);
                minBitrate = samples == 0 ? bitrate : Math.min(minBitrate, bitrate);
                maxBitrate = samples == 0 ? bitrate : Math.max(maxBitrate, bitrate);
                samples++;
                // Running mean without storing samples: bitrates 100 then 300 give an average of
                // 100, then 100 + (300 − 100) / 2 = 200.
                averageBitrate += (bitrate - averageBitrate) / samples;
            }
            // The baseline moves on every call, even when an equal or older timestamp added no
            // sample.
            lastBytes = bytes;
            lastTimeStamp = timeStamp;
        }
    }
}
