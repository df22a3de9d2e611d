/*
 * Opens the dashboard and moves through the server-driven screens it leads to: following rows,
 * popping and going back, opening a stored deep link when the home screen starts, showing a push
 * message's alert, and showing screens built from inline JSON. serverScreen parses a screen, saves
 * it in the SDK's data, loads it by name as a controller and shows it over the dashboard. That
 * lets a single field type or action be checked without a backend file.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.ScreenParser;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** Open a server-driven section and move through its screens. */
public class DashboardTest extends SdkTest {
    @Test
    public void dashboardShowsTheServersScreensAndMovesOn() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        sdk().dashboard(result);
        Activity main = launchStarted();
        assertEquals("ok", result.outcome);
        assertTrue(awaitRequest("screens/dashboard").startsWith("POST"));
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root).contains("Welcome back, Alex"));

        click(root, "More services");
        assertTrue(texts(root).contains("Health record"));
        click(root, "Back care"); // a templated list: one row per exercise, its title mapped from the data
        await("the back care list", () -> texts(root).contains("Child's pose, 3 min"));
    }

    /** A pop to a screen that is not on the stack moves nothing, and back still works afterwards. */
    @Test
    public void aPopToAScreenNotOnTheStackLeavesBackWorking() throws Exception {
        sdk().dashboard(new LoginTest.Result());
        MainActivity main = (MainActivity) launchStarted();
        View root = main.getWindow().getDecorView();
        click(root, "More services");
        // The pop names a screen that is not on the stack, and the back press after it must still
        // reach the dashboard below.
        main.navigationController.popScreen(true, false, "NoSuchScreen");
        main.onBackPressed();
        await("the dashboard", () -> texts(root).contains("Welcome back, Alex"));
    }

    /** A link the host hands on opens its page when the home screen starts; a push with an alert shows its text. */
    @Test
    public void aStoredLinkOpensItsPageAndAnAlertPushShowsItsText() throws Exception {
        Gardafen sdk = loggedInSdk();
        // The link is set before the dashboard starts, so it is already waiting when the home
        // screen opens.
        DeepLinkUtils.setDeepLinkParams("{\"mobile_url\":\"screens/medical_info\",\"action_type\":\"url\"}");
        sdk.dashboard(new LoginTest.Result());
        MainActivity main = (MainActivity) launchStarted();
        View root = main.getWindow().getDecorView();
        await("the linked page", () -> texts(root).contains("Allergy"));
        assertTrue(awaitRequest("screens/medical_info").contains("mobile_url"));

        // The push body asks for an alert, and its message_text is the text that must appear.
        main.processPushMessage(null, new JSONObject("{\"should_show_alert\":\"1\",\"message_text\":\"Your visit summary is ready\"}"));
        await("the push's alert", () -> texts(root).contains("Your visit summary is ready"));
    }

    @Test
    public void aMultiLineFieldShowsItsStoredText() throws Exception {
        // The inline JSON uses single quotes and bare keys, which the org.json parser accepts.
        MainActivity main = serverScreen(false, "{name:'Notes',osController:{iOS:'DetailViewController'},fields:[{type:'formTextView',name:'notes',title:'Notes',text:'Took ibuprofen at noon'}]}");
        assertTrue(texts(main.navigationController.getTopController().rootView).contains("Took ibuprofen at noon"));
    }

    @Test
    public void aFloatingButtonWithOnlyARightMarginIsBuilt() throws Exception {
        // The margins give only a right value, so the floating button must be built with the other
        // sides left unset.
        MainActivity main = serverScreen(false, "{name:'Files',osController:{iOS:'DetailViewController'},params:'TDScreenOptionFAB',data:{fab_field:{name:'add',image:'icn_add',data:{margins:{right:24}}}},"
                + "fields:[{type:'text',name:'info',title:'Your files'}]}");
        assertTrue(texts(main.navigationController.getTopController().rootView).contains("Your files"));
        // fab being set on the top controller shows the TDScreenOptionFAB option was honoured.
        assertTrue(main.navigationController.getTopController().fab != null);
    }

    @Test
    public void aButtonThatClosesItsModalFirstStillOpensItsPage() throws Exception {
        // preNavigation closes the modal before the url action runs, and the page's request must
        // still be sent after that.
        MainActivity main = serverScreen(true, "{name:'Tip',osController:{iOS:'DetailViewController'},fields:[{type:'callToActionButton',name:'go',title:'See your care team',"
                + "action:{type:'url',value:'screens/care_team',preNavigation:'TDActionNavCloseModalScreen'}}]}");
        click(main.getWindow().getDecorView(), "See your care team");
        assertTrue(awaitRequest("screens/care_team").startsWith("POST"));
    }

    /** The dashboard, then a screen of the server's shown on top of it (as a modal or pushed). */
    private MainActivity serverScreen(boolean modal, String json) throws Exception {
        sdk().dashboard(new LoginTest.Result());
        MainActivity main = (MainActivity) launchStarted();
        // The screen is saved first so that loadScreenByName can find it by its name; loading
        // first would not find it.
        ApiInstance.data.saveScreens(List.of(ScreenParser.parseScreenJson(new JSONObject(json), null, 1)));
        BaseViewController screen = Screen.loadScreenByName(main, new JSONObject(json).getString("name"));
        if (modal) main.navigationController.showModalScreen(screen, null);
        else main.navigationController.pushViewController(screen, false);
        // Two idle seconds let the push or modal, and any loading it posts, finish on the main
        // looper before the caller reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }
}
