/*
 * Exercises registration with a token, the sign-up and sign-in screens, server switching and the
 * blocking start screen. Most tests call register, which sets the test key for a chosen server and
 * calls registrationWithToken with a result collector. It then launches the started MainActivity
 * and keeps it in main, which the helpers top and shown read. Screens are driven by taps found by
 * text, by the top controller's fields, or by handing MainActivity a screen action directly.
 * Results are checked against rendered texts and the backend's request log.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.views.CheckBoxFieldButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.time.Duration;
import org.junit.Test;

/** Jobs 3, 5, 26, 31: registering with a token, the sign-up and sign-in screens, switching server, blocking screens. */
public class RegistrationTest extends SdkTest {
    /**
     * Set by register or by a test itself; top and shown read it, so they must not run before it
     * is assigned.
     */
    private MainActivity main;

    private MainActivity register() throws Exception { return register(baseUrl); }

    /**
     * server is passed straight to setTestApiKey, so a path under baseUrl selects a different set
     * of backend answers.
     */
    private MainActivity register(String server) throws Exception {
        Gardafen sdk = Gardafen.getInstance(app);
        sdk.setTestApiKey("test-key", server);
        LoginTest.Result result = new LoginTest.Result();
        sdk.registrationWithToken("sso-token-1001", result);
        main = (MainActivity) launchStarted();
        // The outcome is checked after launchStarted, whose wait for the activity start has run
        // the looper and given the callback time to report.
        assertEquals("ok", result.outcome);
        return main;
    }

    /**
     * The top controller is the screen on display; its fields map and screenData are what the
     * tests below reach into.
     */
    private BaseViewController top() { return main.navigationController.getTopController(); }

    private String shown() { return texts(main.getWindow().getDecorView()); }

    private static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Builds a screen action naming a screen, the shape handleLinkForAction receives, so a test
     * can jump to a screen without tapping through to it.
     */
    private static Action screen(String name) {
        Action a = new Action();
        a.type = "screen";
        a.value = name;
        return a;
    }

    /** The token goes to the registration handshake and its screens are shown. */
    @Test
    public void registrationWithTokenShowsTheServersRegistrationScreens() throws Exception {
        register();
        assertTrue(awaitRequest("screens/sdk/registration").contains("\"sso_token\":\"sso-token-1001\""));
        assertTrue(shown(), shown().contains("Create your account"));
    }

    /** The dashboard registers a member the token login found unregistered first. */
    @Test
    public void dashboardRegistersAMemberTheTokenLoginFoundUnregistered() throws Exception {
        Gardafen sdk = Gardafen.getInstance(app);
        // The unregistered path on the backend answers as if the member were not registered.
        sdk.setTestApiKey("test-key", baseUrl + "/unregistered");
        LoginTest.Result login = new LoginTest.Result();
        sdk.loginWithToken("sso-token-2002", login);
        await("login", () -> login.outcome != null);
        // The token login does not finish with ok here. The token it used is what the later
        // dashboard call must hand to registration.
        assertEquals("1 Member not registered", login.outcome);

        LoginTest.Result result = new LoginTest.Result();
        sdk.dashboard(result);
        main = (MainActivity) launchStarted();
        assertEquals("ok", result.outcome);
        String handshake = awaitRequest("unregistered/screens/sdk/registration");
        // The handshake must carry the earlier login's token and a post-registration path naming
        // the dashboard, with its slashes escaped as they appear in the logged JSON.
        assertTrue(handshake, handshake.contains("sso-token-2002") && handshake.contains("\"post_registration_path\":\"\\/screens\\/dashboard\""));
        // No dashboard screen was requested, because registration runs first.
        assertNull(request("unregistered/screens/dashboard"));
        assertTrue(shown(), shown().contains("Sign me up"));
    }

    /** The terms agreement, the employer lookup, sign in, all set, then the dashboard. */
    @Test
    public void signUpAndSignInScreensLeadToTheDashboard() throws Exception {
        register();
        View root = main.getWindow().getDecorView();
        // The terms checkbox is reached through the parsed screen data: option 0 of field 2 holds
        // its view.
        CheckBoxFieldButton terms = (CheckBoxFieldButton) top().screenData.fields.get(2).options.get(0).view;
        ((ViewGroup) terms).getChildAt(0).performClick();
        idle(2000);
        assertFalse(terms.isChecked());
        click(root, "Accept");
        assertTrue(terms.isChecked());

        click(root, "Find my employer");
        ((FormTextFieldContainer) top().fields.get("company")).getEditText().setText("Acm");
        await("employer search", () -> shown().contains("Acme Logistics"));
        // Jumps to the login screen with a screen action, then runs the looper so it is shown
        // before the tap.
        main.handleLinkForAction(screen("AuthorizationLogin"));
        idle(2000);
        click(root, "Log in");
        await("all set", () -> shown().contains("You're all set, Alex!"));
        assertTrue(awaitRequest("authentication/login").contains("\"username\":\"alex\""));
        await("dashboard", () -> shown().contains("Welcome back, Alex"));
    }

    /** Four quick taps on the logo open the server switcher; switching points the SDK at the new server. */
    @Test
    public void serverSwitcherMovesTheSdkToTheChosenServer() throws Exception {
        register();
        main.handleLinkForAction(screen("AuthorizationLogin"));
        idle(2000);
        View logo = top().fields.get("gardafenLogo");
        // Only ACTION_UP events are sent, each stamped with the current uptime, so the four arrive
        // as quick successive taps on the logo.
        for (int i = 0; i < 4; i++) {
            long t = SystemClock.uptimeMillis();
            logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        idle(2000);
        View root = main.getWindow().getDecorView();
        // The switcher shows the current server on the line after its label.
        assertTrue(shown(), shown().contains("Current Server:\n" + baseUrl));

        click(root, "Switch");
        // The base URL changes at once to baseUrl plus /staging/, with a trailing slash. The
        // settings download against it follows on background threads.
        assertEquals(baseUrl + "/staging/", GardafenAPI.tasBaseUrl);
        await("the new server's settings", () -> request("staging/settings") != null);
        // That server's settings download fails, and the blocking error screen replaces the
        // switcher.
        await("blocking error", () -> shown().contains("There has been an error initializing application"));
        assertFalse(shown().contains("Current Server"));
    }

    /** A first start is blocked until the app data is downloaded; a failed download offers a retry. */
    @Test
    public void blockingScreenWaitsForTheAppDataAndRetriesAfterAnError() throws Exception {
        // Registering against the staging path makes the first app data download fail.
        register(baseUrl + "/staging");
        await("the failed download", () -> request("staging/settings") != null && shown().contains("There has been an error initializing application"));
        Gardafen.getInstance(app).setTestApiKey("test-key", baseUrl); // the retry reaches a server that answers
        click(main.getWindow().getDecorView(), "Try Again");
        await("a second download", () -> request("settings") != null);
        // isBlockingScreenShown turns false once the second download has succeeded.
        await("app data downloaded", () -> !main.isBlockingScreenShown());
    }
}
