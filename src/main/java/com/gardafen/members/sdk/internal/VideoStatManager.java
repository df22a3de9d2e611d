/*
 * Collects audio and video bitrate statistics per stream for one consultation and turns them into
 * report maps. Streams are registered by stream id through startTracking, stats callbacks from
 * subscribers and publishers are routed to the matching VideoStatSession, and stopTracking ends a
 * session. compileData formats every session, ending any still alive, then clears the map, so each
 * session is reported once.
 */
package com.gardafen.members.sdk.internal;

import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoStatManager {
    private long consultationId;

    private Map<String, VideoStatSession> statSessions;
    private SimpleDateFormat dateFormat;
    private DecimalFormat decimalFormat;

    public VideoStatManager(long consultationId) {
        this.statSessions = new HashMap<>();
        this.dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zZ (zzzz)");
        // Keeps at most two fractional digits and drops trailing zeros, e.g. 1234.5678 formats as
        // 1234.57 and 3.0 as 3, using the default locale's decimal separator.
        this.decimalFormat = new DecimalFormat("#.##");
        this.consultationId = consultationId;
    }

    /**
     * Registering a stream id already tracked replaces its session and discards the earlier
     * samples.
     */
    public void startTracking(SubscriberKit subscriber) {
        String streamId = subscriber.getStream().getStreamId();
        VideoStatSession session = new VideoStatSession(subscriber);
        statSessions.put(streamId, session);
    }

    /**
     * The publisher must already have a stream here, whereas the publisher track methods below
     * skip samples while its stream is null.
     */
    public void startTracking(PublisherKit publisher) {
        String streamId = publisher.getStream().getStreamId();
        VideoStatSession session = new VideoStatSession(publisher);
        statSessions.put(streamId, session);
    }

    /**
     * Unknown ids are ignored; an ended session stays in the map until compileData reports it.
     */
    public void stopTracking(String streamId) {
        VideoStatSession session = statSessions.get(streamId);
        if (session != null) {
            session.endSession();
        }
    }

    /**
     * Samples for streams never registered, or already compiled, are dropped.
     */
    public void trackAudio(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats audioStats) {
        String streamId = subscriber.getStream().getStreamId();
        VideoStatSession session = statSessions.get(streamId);
        if (session != null) {
            session.sampleAudio(audioStats);
        }
    }

    public void trackVideo(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats videoStats) {
        String streamId = subscriber.getStream().getStreamId();
        VideoStatSession session = statSessions.get(streamId);
        if (session != null) {
            session.sampleVideo(videoStats);
        }
    }

    /**
     * Publisher stats come as arrays and may arrive before the publisher has a stream, in which
     * case they are dropped.
     */
    public void trackAudio(PublisherKit publisher, PublisherKit.PublisherAudioStats[] audioStats) {
        Stream sub = publisher.getStream();
        if(sub != null) {
            String streamId = sub.getStreamId();
            VideoStatSession session = statSessions.get(streamId);
            if (session != null) {
                session.sampleAudio(audioStats);
            }
        }
    }

    public void trackVideo(PublisherKit publisher, PublisherKit.PublisherVideoStats[] videoStats) {
        if(publisher.getStream() != null) {
            String streamId = publisher.getStream().getStreamId();
            VideoStatSession session = statSessions.get(streamId);
            if (session != null) {
                session.sampleVideo(videoStats);
            }
        }
    }

    /**
     * Returns one map per session in HashMap iteration order, which is unspecified; with no
     * sessions it returns an empty list.
     */
    public ArrayList<HashMap<String, Object>> compileData(){
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (VideoStatSession session : statSessions.values()) {
            HashMap<String, Object> obj = formatSession(session);
            list.add(obj);
        }
        statSessions.clear();
        return list;
    }

    /**
     * A session still alive is ended before its times are formatted; the statistics are nested
     * under conference_statistic beside consultation_id.
     */
    private HashMap<String, Object> formatSession(VideoStatSession session) {
        HashMap<String, Object> conferenceStatistic = new HashMap<>();
        if (session.isAlive()) {
            session.endSession();
        }
        conferenceStatistic.put("attendee_connection_id", session.attendeeConnectionId);
        conferenceStatistic.put("attendee_id", session.attendeeId);
        conferenceStatistic.put("connection_start_time", dateFormat.format(session.connectionStartTime));
        conferenceStatistic.put("connection_end_time", dateFormat.format(session.connectionEndTime));
        conferenceStatistic.put("average_count", session.videoSampler.samples);
        conferenceStatistic.put("min_audio_bitrate", format(session.audioSampler.minBitrate));
        conferenceStatistic.put("max_audio_bitrate", format(session.audioSampler.maxBitrate));
        conferenceStatistic.put("avg_audio_bitrate", format(session.audioSampler.averageBitrate));
        conferenceStatistic.put("min_video_bitrate", format(session.videoSampler.minBitrate));
        conferenceStatistic.put("max_video_bitrate", format(session.videoSampler.maxBitrate));
        conferenceStatistic.put("avg_video_bitrate", format(session.videoSampler.averageBitrate));

        HashMap<String, Object> retObj = new HashMap<>();
        retObj.put("consultation_id", this.consultationId);
        retObj.put("conference_statistic", conferenceStatistic);

        return retObj;
    }

    private String format(double d) {
        return decimalFormat.format(d);
    }
}
