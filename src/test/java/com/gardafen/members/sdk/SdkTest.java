package com.gardafen.members.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the SDK as a host app does, against the backend stand-in (java stubs/backend/Backend.java PORT). */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    static String baseUrl;
    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        if (baseUrl == null) startBackend();
        requests.clear();
        app = RuntimeEnvironment.getApplication();
        // A host app's merged manifest starts WorkManager through androidx.startup; Robolectric runs no providers
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, new Configuration.Builder().build());
        Field instance = Gardafen.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field preferences = GardafenSdkPreferences.class.getDeclaredField("instance"); // Gardafen.init (and initDb) give it storage
        preferences.setAccessible(true);
        preferences.set(null, null);
        Field api = com.gardafen.members.sdk.api.GardafenAPI.class.getDeclaredField("instance"); // these two keep the first
        api.setAccessible(true);                                                                   // test's files dir
        api.set(null, null);
        Field fileRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileRoots.get(null)).clear();
        Field database = com.activeandroid.Cache.class.getDeclaredField("helper"); // each test its own database: the ORM
        database.setAccessible(true);                                              // keeps the first test's, its tables
        database.set(null, null);                                                  // and the rows it loaded
        Field tables = com.activeandroid.Cache.class.getDeclaredField("tables");
        tables.setAccessible(true);
        ((java.util.Map<?, ?>) tables.get(null)).clear();
        Field rows = com.activeandroid.Cache.class.getDeclaredField("entities");
        rows.setAccessible(true);
        ((android.util.LruCache<?, ?>) rows.get(null)).evictAll();
        com.bumptech.glide.Glide.tearDown(); // Glide keeps the last test's images: a later one would be read from memory
        ApiInstance.currentUser = null;
        ApiInstance.gardafenAPI = null;
        ApiInstance.data = null;
        ApiInstance.piwikTracker = null;
        ApiInstance.videoConsultRunning = false; // a video test may leave its call running
    }

    private static synchronized void startBackend() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process p = new ProcessBuilder("java", "stubs/backend/Backend.java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.startsWith("Backend on")) throw new IllegalStateException("backend: " + first);
        Thread reader = new Thread(() -> {
            try { for (String l; (l = out.readLine()) != null; ) requests.add(l); } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        baseUrl = "http://127.0.0.1:" + port;
    }

    /** The SDK as a host sets it up: getInstance, then the test key and the stand-in's base URL. */
    protected Gardafen sdk() {
        Gardafen sdk = Gardafen.getInstance(app);
        sdk.setTestApiKey("test-key", baseUrl);
        return sdk;
    }

    /** sdk(), then logged in with the stand-in's token (member 1001), as a host does before member calls. */
    protected Gardafen loggedInSdk() throws InterruptedException {
        Gardafen sdk = sdk();
        LoginTest.Result login = new LoginTest.Result();
        sdk.loginWithToken("sso-token-1001", login);
        await("login", () -> login.outcome != null);
        return sdk;
    }

    /** App mode: the local login screen signs alex in. */
    protected MainActivity signedIn() throws Exception {
        DbData.initDb(app);
        sdk();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseViewController login = main.navigationController.getTopController();
        ((FormTextFieldContainer) login.fields.get("username")).getEditText().setText("alex");
        ((FormTextFieldContainer) login.fields.get("password")).getEditText().setText("secret");
        login.fields.get("nextButton").performClick();
        await("signed in", () -> !(main.navigationController.getTopController() instanceof LoginViewController));
        return main;
    }

    /** signedIn(), then on to the Account screen through Services, as a user goes there. */
    protected MainActivity signedInOnAccount() throws Exception {
        MainActivity main = signedIn();
        View root = main.getWindow().getDecorView();
        await("the dashboard", () -> texts(root).contains("More services"));
        click(root, "More services");
        click(root, "Account");
        await("the account screen", () -> texts(root).contains("Sign out"));
        return main;
    }

    /** Walks a requested consult from its first screen (contact info) on to the payment screen. */
    protected static void walkToPayment(View root) throws InterruptedException {
        click(root, "Continue"); // contact info
        click(root, "California"); // a row of the location search
        click(root, "Continue");
        click(root, "Continue"); // intake
        click(root, "Continue"); // images
        click(root, "Dr. Maya Lee");
        click(root, "Continue"); // schedule
    }

    /** Runs the main looper until the condition holds (the SDK calls the backend on its own threads). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + "; requests: " + requests);
    }

    /** The request line for a path once the backend's log shows it (the log is read on its own thread). */
    protected static String awaitRequest(String path) throws InterruptedException {
        await("a request to /" + path, () -> request(path) != null);
        return request(path);
    }

    /** The request line the backend logged for a path ("POST /path body=..."), or null. */
    protected static String request(String path) {
        synchronized (requests) {
            for (String r : requests) if (r.contains(" /" + path + " ") || r.contains(" /" + path + "?")) return r;
        }
        return null;
    }

    /** Launches the activity the SDK started (as the system would) and lets it settle. */
    protected Activity launchStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        await("an activity start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        Activity a = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Taps the view that shows the text, as a user does (through its clickable parent), and lets the app settle:
     *  the server calls it starts (AsyncTasks, on their pool's threads) come back through the main looper. */
    protected static void click(View root, String text) throws InterruptedException {
        View v = find(root, text);
        if (v == null) fail("no '" + text + "' in:\n" + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 15000;
        do {
            while (calls.getCompletedTaskCount() < calls.getTaskCount() && System.currentTimeMillis() < deadline) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } while (calls.getCompletedTaskCount() < calls.getTaskCount() && System.currentTimeMillis() < deadline);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The first visible view of the type (with the text, if one is given) under v, or null. */
    protected static <T extends View> T find(View v, Class<T> type) { return find(v, type, null); }

    protected static <T extends View> T find(View v, Class<T> type, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }
}
