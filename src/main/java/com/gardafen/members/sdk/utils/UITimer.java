/*
 * Enables a view, recolors it, or does both, at the moment given by enable_timestamp in a JSON
 * field description. The constructor reads the trigger type and color, then computes the seconds
 * left until that moment. If the moment has passed, the change is applied at once; otherwise the
 * view may be disabled and the change is scheduled on a java.util.Timer. The timer thread hands
 * the view update to a Handler, so the view is changed on the thread that built this object.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.view.View;

import com.gardafen.members.sdk.views.CallToActionButton;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class UITimer {

    private TriggerType triggerType = TriggerType.ENABLE;
    private View view;
    private int enableColor;
    private Handler handler = new Handler();

    public UITimer(View view, JSONObject fieldParams) {
        this.view = view;

        // optString never returns null, so a missing key leaves triggerType at its ENABLE default,
        // and setTriggerType also maps any unrecognized value to ENABLE.
        String triggerTypeStr = fieldParams.optString("trigger_type");

        if(!triggerTypeStr.isEmpty()) {
            setTriggerType(triggerTypeStr);
        }

        if(triggerType == TriggerType.COLOR || triggerType == TriggerType.ENABLE_WITH_COLOR) {
            enableColor = ColorUtils.colorForColorString(view.getContext(), fieldParams.optString("color"));
        }

        Integer secondsDiff = getSecondsDiff(fieldParams);
        // An unparseable timestamp leaves the view exactly as it was, whatever the trigger type.
        if(secondsDiff == null) return;

        Logger.TDLogI(this, "secondsDiff: " + secondsDiff);

        // A positive value means the timestamp is still ahead; zero or a past time applies the
        // color immediately.
        if (secondsDiff > 0) {
            if (triggerType == TriggerType.ENABLE || triggerType == TriggerType.ENABLE_WITH_COLOR) {
                view.setEnabled(false);
            }

            setEnableTimer(secondsDiff);
        } else {
            // Plain ENABLE has no color to apply, so the background is left as it is.
            if (triggerType != TriggerType.ENABLE) {
                setEnableColor();
            }
        }
    }

    enum TriggerType {
        COLOR,
        ENABLE,
        ENABLE_WITH_COLOR
    }

    private void setTriggerType(String triggerTypeStr) {
        if(triggerTypeStr.equals("enable_with_color_change")) {
            this.triggerType = TriggerType.ENABLE_WITH_COLOR;
        }
        else if(triggerTypeStr.equals("color_change")) {
            this.triggerType = TriggerType.COLOR;
        }
        else {
            this.triggerType = TriggerType.ENABLE;
        }
    }

    private void setEnableTimer(int secondsDiff) {
        /* No timer is set for delays longer than an hour */
        if(secondsDiff > 60 * 60) {
            return;
        }

        Logger.TDLogI(this, "setting enable timer for " + secondsDiff + " seconds");

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's background thread; posting to handler moves the
                // view update onto the handler's thread.
                handler.post(() -> {
                    if(triggerType == TriggerType.ENABLE) {
                        view.setEnabled(true);
                    } else if(triggerType == TriggerType.COLOR) {
                        setEnableColor();
                    } else if(triggerType == TriggerType.ENABLE_WITH_COLOR) {
                        view.setEnabled(true);
                        setEnableColor();
                    }
                });
            }
        };

        Timer timer = new Timer();
        // The delay is in milliseconds, and the one-hour cap keeps it at most 3,600,000, well
        // within int range.
        timer.schedule(task, secondsDiff * 1000);
    }

    private void setEnableColor() {
        if(view instanceof CallToActionButton) {
            ((CallToActionButton)view).changeBackgroundColor(enableColor);
        }
        else {
            view.setBackgroundColor(enableColor);
        }
    }

    private Integer getSecondsDiff(JSONObject fieldParams) {
        String timestampStr = fieldParams.optString("enable_timestamp");

        DateTime nowDateTime = new DateTime(System.currentTimeMillis());
        DateTimeFormatter parser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        Integer secondsDiff = null;

        /* Catch invalid input error cases */
        try {
            DateTime enableDateTime = parser.parseDateTime(timestampStr);
            // The result is positive when the enable time is later than now. For example, a
            // timestamp 90 seconds ahead gives 90, which leads to a 90-second timer.
            secondsDiff = Seconds.secondsBetween(nowDateTime, enableDateTime).getSeconds();
        } catch (Exception e) {
            Logger.TDLogE(this, "error parsing input values: " + e.getMessage());
        }

        return secondsDiff;
    }
}
