/*
 * Drives the example host app without a device: a JUnit test under Robolectric launches
 * HostActivity, then runs text steps. Steps tap views, type into fields, answer permission
 * dialogs, fire alarms and deliver intents, pushes, locations and geofence events. Every step
 * shares the activity stack, the running services and the last intent for another app, so steps
 * run strictly in order against the screen the previous one left. After each step, settle pumps
 * the main looper until launches, service starts and stops and busy threads are done and the
 * visible text holds still. Then show writes a screenshot and a text dump.
 */
package com.gardafen.members.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import com.gardafen.members.sdk.AccountTest;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import com.google.android.gms.location.Geofence;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example host (HostActivity) under Robolectric, then a step script:
 *   -Dsteps="click Request a visit; type Phone=555-0199; back"   or -Dsteps=@file (one step a line)
 *   or -Dsteps=- (type steps live in a terminal)
 * Activities and services the app starts are launched in turn. After each step: waits for the app to settle,
 * prints the top screen's visible texts and saves target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Lets the runner start as a plain program: failures are printed with their stack traces, and
     * the exit status is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Shown as help in live mode and in the unknown-step error, so it has to list the same verbs
     * that step handles.
     */
    private static final String STEPS = "click TEXT | type FIELD=VALUE | back | wait MS | allow | deny | pick FILE | alarm | intent KEY=VALUE | push JSON | open URI | viewer MIME | weburl URL | finger OK|FAIL | location LAT,LNG | geofence REQUEST_ID";

    /**
     * Activity controllers with the top screen first. launch pushes onto it; settle pops a
     * finishing top activity, and the bottom one is never popped.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Numbers the screenshots: 00.png for the start screen, 01.png after the first step, and so
     * on.
     */
    private int shot;
    private Intent outside;                            // the last intent for another app (e.g. the photo picker)
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();  // running, by class
    /**
     * Counts up across all services and is passed to each onStartCommand; it is never reset when a
     * service is destroyed.
     */
    private int startId;

    /**
     * Permissions and the calendar provider are put in place before the host launches, so its
     * onCreate already sees them.
     */
    @Test public void run() throws Exception {
        long t0 = System.currentTimeMillis();
        // A missing or empty property splits into blank entries, which are skipped.
        for (String g : System.getProperty("grant", "").split(","))   // -Dgrant: permissions an earlier run granted
            if (!g.isBlank()) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(g.trim());
        Robolectric.setupContentProvider(AccountTest.Calendars.class, CalendarContract.AUTHORITY);   // the device's calendar
        launch(new Intent(RuntimeEnvironment.getApplication(), HostActivity.class));
        settle();
        show("start");
        String steps = System.getProperty("steps", "").trim();
        if (steps.equals("-")) {                       // live: type steps in a terminal, Ctrl-D ends
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("step? (" + STEPS + ")");
            // The loop's update clause prints the next prompt. A failing step is only reported
            // here and the session goes on, whereas in batch mode an exception ends the test.
            for (String line; (line = in.readLine()) != null; System.out.println("step?")) {
                try { if (!line.isBlank()) step(line.trim()); }
                catch (Throwable e) { System.out.println("!! " + e); }
            }
        } else {                                       // batch: "a; b; c" or @file with one step a line
            // An @ prefix names a file read line by line. Otherwise steps are split on semicolons,
            // so a step cannot itself contain one.
            List<String> list = steps.startsWith("@") ? Files.readAllLines(Paths.get(steps.substring(1)))
                                                      : Arrays.asList(steps.split(";"));
            // Blank entries and entries starting with # are skipped, so a script file can carry
            // comment lines.
            for (String s : list) if (!s.isBlank() && !s.trim().startsWith("#")) step(s.trim());
        }
        System.out.println("done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    /**
     * Splits the verb from the rest at the first run of whitespace, so an argument may contain
     * spaces, as in "click Request a visit". Every step ends with settle and show, so the next
     * step sees the screen this one led to.
     */
    private void step(String s) throws Exception {
        String[] p = s.split("\\s+", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "click": tap(find(arg, false)); break;
            case "type": {
                // Only the first = splits: "Phone=555-0199" gives the field Phone and the value
                // 555-0199, and the value may contain more = signs. With no = at all, indexOf
                // gives -1 and substring throws.
                int eq = arg.indexOf('=');
                EditText e = (EditText) find(arg.substring(0, eq).trim(), true);
                // Focus comes first, as it would after a user's tap, so focus listeners run before
                // the text changes.
                e.requestFocus();
                e.setText(arg.substring(eq + 1));
                break;
            }
            case "back": top().onBackPressed(); break;
            case "wait": {                             // MS of real time pass, and as much of the app's time with them
                long start = System.currentTimeMillis(), ms = Long.parseLong(arg);
                // Each pass sleeps about 20 ms, then advances the looper by the real time elapsed
                // since the last pass, capped at MS. For wait 50, the passes might advance 21, 21
                // and then 8 ms, so the app's clock moves exactly 50 ms.
                for (long done = 0, now; done < ms; done = now) {
                    Thread.sleep(20);
                    now = Math.min(ms, System.currentTimeMillis() - start);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
                }
                break;
            }
            case "allow": case "deny": answer(p[0].equals("allow")); break;
            case "pick":                                // the started picker (gallery, files) hands back the file
                // Answers the intent saved in outside, so an earlier step must have started
                // another app. The result is RESULT_OK with a file: URI of the absolute path.
                shadowOf(top()).receiveResult(outside, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
                break;
            case "intent": {                           // another app opens the top activity again with a string extra
                int eq = arg.indexOf('=');
                // Pause, new intent, resume: the order the system uses for onNewIntent. The intent
                // names the top activity's own class and carries KEY as a string extra, split at
                // the first = as in type.
                stack.peek().pause().newIntent(new Intent(top(), top().getClass()).putExtra(arg.substring(0, eq).trim(), arg.substring(eq + 1))).resume();
                break;
            }
            // Calls the activity's push handler directly, with null as its first argument; the top
            // activity has to extend ActivityBase or the cast throws.
            case "push": ((ActivityBase) top()).processPushMessage(null, new JSONObject(arg)); break;  // as the host's messaging service hands a push on
            case "open":                               // a link (e.g. a password reset) opens the top activity again
                stack.peek().pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))).resume();
                break;
            case "alarm": {                            // the clock moves on to the next scheduled alarm, which fires
                ShadowAlarmManager alarms = shadowOf((AlarmManager) top().getSystemService(Context.ALARM_SERVICE));
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next == null) throw new IllegalStateException("no alarm scheduled");
                // The clock moves to the alarm's trigger time, or not at all if the alarm is
                // already due, before it fires, so time-based code sees the time the alarm was set
                // for.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next.triggerAtTime - SystemClock.uptimeMillis()))); // the app's wall clock here
                alarms.fireAlarm(next);
                break;
            }
            case "viewer": {                           // an app that views MIME is installed: it resolves ACTION_VIEW of it
                // Only a package-manager entry: no class of that name is loaded, so a view intent
                // resolved to it is printed by launch as started outside the app.
                ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataType(arg);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
                break;
            }
            case "weburl": {                           // the open web view's page hands on URL, as a tap on its link does
                List<View> all = new ArrayList<>();
                collect(window(), all);
                WebView web = (WebView) all.stream().filter(v -> v instanceof WebView).findFirst().orElseThrow(() -> new AssertionError("no web view on this screen"));
                // The page's client sees the URL first, and the web view loads it only when the
                // client does not take it over.
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg)) web.loadUrl(arg);
                break;
            }
            // Replaces the biometrics field, so the top activity has to be MainActivity; the
            // reader is built with true only for OK.
            case "finger": ((MainActivity) top()).biometrics = new AccountTest.Fingerprint(arg.equals("OK")); break;  // a fingerprint reader
            case "location": {                         // Play services' fused provider: its last fix LAT,LNG
                // Expects "LAT,LNG", such as "52.5,13.4"; with fewer than two parts, the index or
                // the number parse throws.
                String[] at = arg.split(",");
                Location fix = new Location("fused");
                fix.setLatitude(Double.parseDouble(at[0].trim()));
                fix.setLongitude(Double.parseDouble(at[1].trim()));
                // Handed straight to the SDK's helper as a last known location.
                ApiInstance.activityHelper.onLastLocationReceived(fix);
                break;
            }
            case "geofence": {                         // Play services: an enter transition for the geofence REQUEST_ID
                // The geofence is written to a parcel, and its raw bytes go into the geofence-list
                // extra next to the transition. Only the request id comes from the step; the
                // region and expiry are always the same.
                Parcel fence = Parcel.obtain();
                ((Parcelable) new Geofence.Builder().setRequestId(arg).setCircularRegion(0, 0, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).writeToParcel(fence, 0);
                // Uses this class's startService, not the context's, so the service is created
                // once and its command runs directly.
                startService(new Intent(top(), GeofenceTransitionsIntentService.class)
                        .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(List.of(fence.marshall()))));
                break;
            }
            default: throw new IllegalArgumentException("unknown step '" + s + "' (" + STEPS + ")");
        }
        settle();
        show(s);
    }

    /** Answers the pending permission request as the user does in the system's dialog (its result comes back). */
    private void answer(boolean allow) {
        // Takes started-for-result intents off the top activity until it reaches a permission
        // request; any other such intents before it are consumed.
        ShadowActivity.IntentForResult r;
        do r = shadowOf(top()).getNextStartedActivityForResult();
        while (r != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction()));
        // Fails loudly rather than guessing, so a script that says allow without a pending dialog
        // stops here.
        if (r == null) throw new AssertionError("no permission request is pending");
        String[] names = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The application's permission state is changed too, so later permission checks agree with
        // the answer given.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        // One result per requested name, all the same: two permissions answered with deny give two
        // PERMISSION_DENIED entries.
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Returned against the request's own intent, so it is matched to the pending request.
        shadowOf(top()).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    // ---- activity stack -------------------------------------------------------------
    private Activity top() { return stack.peek().get(); }

    /** The window on top: a dialog the screen shows, else the top activity's. */
    private View window() {
        // Window views come in the order they were added; the last shown one is on top, so a
        // dialog wins over the activity it covers.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) if (windows.get(i).isShown()) return windows.get(i);
        return top().getWindow().getDecorView();
    }

    /** Launches an activity of this app; an intent for another app (share, call, view) is only printed. */
    private void launch(Intent intent) throws Exception {
        Class<?> cls = null;
        // An implicit intent has no component, so getComponent gives null; that exception, like a
        // class not on the classpath, is caught and leaves cls null.
        try { cls = Class.forName(intent.getComponent().getClassName()); } catch (Exception ignored) { }
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            System.out.println("=== started outside the app: " + intent + (intent.getData() == null ? "" : " " + intent.getData()));
            outside = intent;
            return;
        }
        // The current top is paused, not stopped, before the new one is set up, as the system
        // pauses the old activity first.
        if (!stack.isEmpty()) stack.peek().pause();
        // setup brings the new activity all the way to resumed and visible before it becomes the
        // top.
        stack.push(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
    }

    /** Runs a service of this app as the system does: created once, then each start is a command. */
    private void startService(Intent intent) throws Exception {
        // Only services of this app run here; an intent without a component throws.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> s = services.get(cls.getName());
        // One controller per class name, created on the first start and reused until a stop
        // removes it.
        if (s == null) services.put(cls.getName(), s = Robolectric.buildService(cls, intent).create());
        // Each start delivers this intent with the next startId, so ids go 1, 2, 3 across all
        // services.
        s.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper (and the fake clock) until no activity or service start or stop is pending, no
     *  other thread is RUNNABLE (e.g. an HTTP call in flight) and the screen text did not change for 300 ms. */
    private void settle() throws Exception {
        // Gives up after settle.timeout ms (15000 by default) and only prints the busy threads;
        // the step itself does not fail.
        long deadline = System.currentTimeMillis() + Long.getLong("settle.timeout", 15000);
        String last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Advances the fake clock 20 ms each pass, so delayed posts and timers run as real
            // time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A new screen resets the text baseline and skips the rest of the pass; queued
            // launches are taken one per pass until none remain.
            if (next != null) { launch(next); last = null; continue; }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) { startService(service); continue; }
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            // A stop for a service that is not running finds nothing in the map and is ignored.
            ServiceController<? extends Service> gone = stopped == null ? null : services.remove(stopped.getComponent().getClassName());
            if (gone != null) gone.destroy();
            // Iterates a copy because destroying removes entries from the map.
            for (ServiceController<? extends Service> s : new ArrayList<>(services.values()))   // stopped themselves
                if (shadowOf(s.get()).isStoppedBySelf()) services.remove(s.get().getClass().getName()).destroy();
            // Finishing activities are destroyed from the top down and each one uncovered is
            // resumed. The last activity stays even while finishing, so top always has a screen.
            while (stack.size() > 1 && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().resume();
            }
            String now = dump(window());
            // Settled means unchanged text and no busy thread for 300 ms of real time; any change
            // or busy thread restarts that window.
            if (!now.equals(last) || busy()) { last = now; stableSince = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - stableSince >= 300) return;
            Thread.sleep(20);
        }
        System.out.println("!! settle timed out; threads still busy: " + busyThreads());
    }

    private static boolean busy() { return !busyThreads().isEmpty(); }

    /**
     * Threads that show as RUNNABLE even while idle; counting them would keep settle from ever
     * ending.
     */
    private static final List<String> HOUSEKEEPING = Arrays.asList("Reference Handler", "Signal Dispatcher",
            "Notification Thread", "Attach Listener", "RenderThread", "DestroyJavaVM");

    /** Threads running right now (e.g. the SDK's HTTP call), except this one, JVM/Robolectric housekeeping and
     *  PubNub's calls (its subscribe long-poll waits for messages, not for work). */
    private static List<String> busyThreads() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // Only RUNNABLE counts, so a blocked or waiting thread, such as an idle pool worker,
            // does not hold settle up.
            if (t != Thread.currentThread() && t.getState() == Thread.State.RUNNABLE && !HOUSEKEEPING.contains(t.getName())
                    && Arrays.stream(e.getValue()).noneMatch(f -> f.getClassName().startsWith("com.pubnub.")))
                out.add(t.getName());
        }
        return out;
    }

    // ---- finding views ------------------------------------------------------------------
    private View find(String key, boolean field) {
        // Searches the top window only, over visible views in tree order; the first match wins.
        List<View> all = new ArrayList<>();
        collect(window(), all);
        // Exact names win over partial ones across the whole tree: "Save" picks a Save button even
        // when a "Save and exit" one comes earlier.
        for (int pass = 0; pass < 2; pass++)            // pass 0: exact, pass 1: contains (case-insensitive)
            for (View v : all) {
                // type looks only at EditTexts, and click only at other views.
                if (field != (v instanceof EditText)) continue;
                for (String s : names(v))
                    if (pass == 0 ? s.equalsIgnoreCase(key) : s.toLowerCase().contains(key.toLowerCase())) return v;
            }
        // Fallback for fields with no name of their own: the next EditText in tree order after a
        // TextView whose text equals key, ignoring case.
        if (field) {                                    // a field under a label: the first field after the label's text
            boolean labelSeen = false;
            for (View v : all) {
                if (labelSeen && v instanceof EditText) return v;
                if (!(v instanceof EditText) && v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(key)) labelSeen = true;
            }
        }
        throw new AssertionError("no " + (field ? "field" : "view") + " matching '" + key + "' on this screen");
    }

    /**
     * Every string a view can be found by: its text (but not an EditText's, which is user input),
     * hint, content description, a String tag and its id's resource entry name. An id without an
     * entry name is skipped.
     */
    private static List<String> names(View v) {
        List<String> n = new ArrayList<>();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText() != null && !(v instanceof EditText)) n.add(t.getText().toString());
            if (t.getHint() != null) n.add(t.getHint().toString());
        }
        if (v.getContentDescription() != null) n.add(v.getContentDescription().toString());
        if (v.getTag() instanceof String) n.add((String) v.getTag());
        if (v.getId() != View.NO_ID) {
            try { n.add(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        return n;
    }

    /** A finger's tap: down and up at the view's centre (scrolled into sight), dispatched through its window,
     *  so the view that handles the touch there gets it. */
    private static void tap(View v) {
        // Scrolls the view into sight first, so the coordinates read next land on it.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates: a 200x48 view at 40,100 is tapped at 140,124.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sent to the root rather than to the view, so ordinary dispatch decides which view at
        // that point handles the touch.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event with no movement, which reads as a tap,
        // not a long press.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void collect(View v, List<View> out) {
        // A view that is not VISIBLE is skipped with its whole subtree; parents come before their
        // children.
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    // ---- output -------------------------------------------------------------------------
    private static String dump(View root) {
        // The same text serves for printing and for settle's change check, one line per view:
        // [hint: text] for fields, (label on/off) for buttons, plain text for text views, and the
        // loaded HTML's text for a web view.
        StringBuilder sb = new StringBuilder();
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                sb.append("  [").append(e.getHint()).append(": ").append(e.getText()).append("]\n");
            } else if (v instanceof android.widget.Button) {
                // Checkable buttons, such as switches and checkboxes, get their state appended.
                String state = v instanceof Checkable ? (((Checkable) v).isChecked() ? " on" : " off") : "";  // a switch's state
                sb.append("  (").append((((TextView) v).getText() + state).trim()).append(")\n");
            } else if (v instanceof TextView && ((TextView) v).length() > 0) {
                sb.append("  ").append(((TextView) v).getText()).append('\n');
            } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) {  // its text: no web engine draws it here
                ShadowWebView.LoadData d = shadowOf((WebView) v).getLastLoadData();
                // Base64 data is decoded and anything else is used as given; style blocks are
                // dropped so their CSS does not show up as text.
                String html = "base64".equals(d.encoding) ? new String(Base64.decode(d.data, 0)) : d.data;
                html = html.replaceAll("(?s)<style.*?</style>", "");
                sb.append("  ").append(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim().replace("\n", "\n  ")).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Draws the top activity's window, then the top window over it at its screen position when
     * they differ, so a dialog shows over its screen in the PNG. The text dump covers only the top
     * window.
     */
    private void show(String label) throws Exception {
        Activity a = top();
        View root = a.getWindow().getDecorView(), w = window();
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", shot++));
        // At least 1x1, because a view not yet laid out reports size 0, which createBitmap does
        // not accept.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        if (w != root) {                                // a dialog over the screen
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            canvas.translate(at[0], at[1]);
            w.draw(canvas);
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("=== after '" + label + "': " + a.getClass().getSimpleName() + "  (" + png + ")");
        System.out.print(dump(w));
        System.out.flush();
    }
}
