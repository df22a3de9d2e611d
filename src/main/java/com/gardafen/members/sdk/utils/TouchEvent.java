package com.gardafen.members.sdk.utils;

import android.view.MotionEvent;

import java.util.LinkedList;

/**
 * A touch sample (raw position and time) kept in a short history to measure gesture velocity.
 */
public class TouchEvent {

    /**
     * Owner of a touch history; it drops the samples that are too old before a new one is taken.
     */
    public interface TouchEventHandler {
        void removeEventsOverLimit();
    }

    // Samples older than this are dropped from a gesture history.
    private static final long GESTURE_TIME_LIMIT_MS = 100;

    public final float x;
    public final float y;
    public final long time;

    public TouchEvent(float x, float y, TouchEventHandler handler) {
        // The owner prunes first, so its history never holds stale samples next to this one.
        handler.removeEventsOverLimit();
        this.x = x;
        this.y = y;
        this.time = System.currentTimeMillis();
    }

    /**
     * Records the event and returns the horizontal velocity over the recent samples in dp per
     * 100 ms (positive to the right), or null when there are too few samples to tell. A press
     * starts a new history.
     */
    public static Float calculateGestureVelocity(MotionEvent event, LinkedList<TouchEvent> events, TouchEventHandler handler, float density) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            events.clear();
        }
        events.add(new TouchEvent(event.getRawX(), event.getRawY(), handler));
        if (events.size() < 2) {
            return null;
        }
        TouchEvent first = events.getFirst();
        TouchEvent last = events.getLast();
        long elapsed = last.time - first.time;
        if (elapsed <= 0) {
            return null;
        }
        return (last.x - first.x) / density * 100f / elapsed;
    }

    /** Drops the samples taken more than the gesture time limit ago, oldest first. */
    public static void removeEventsOverLimit(LinkedList<TouchEvent> events) {
        long limit = System.currentTimeMillis() - GESTURE_TIME_LIMIT_MS;
        while (!events.isEmpty() && events.getFirst().time < limit) {
            events.removeFirst();
        }
    }
}
