/*
 * Drives the SDK's server-defined screens inside Robolectric. Each test opens the dashboard,
 * launches the activity the SDK started, and then either taps through the screens the backend
 * returns or uses serverScreen to parse, save and show a screen's JSON on top. Assertions read the
 * visible view tree's text through the inherited texts, click and await helpers, and match the
 * request lines the backend logged. Timers (autoscroll, field checks, dialogs) only advance when
 * the main looper is idled for set durations, so the order of touches, idles and assertions
 * carries the meaning of each test.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.utils.DeepLinkUtils;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.views.Carousel;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.form.text.field.container.ProgressFormContainer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Open a server-driven section and move through its screens. */
public class DashboardTest extends SdkTest {
    /**
     * The callback outcome, the POST for the dashboard screen and its greeting are checked first,
     * then taps walk down two levels of the service lists.
     */
    @Test
    public void dashboardShowsTheServersScreensAndMovesOn() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        sdk().dashboard(result);
        // launchStarted waits for the activity start and builds it, so the outcome is read only
        // after the SDK has had the chance to report it.
        Activity main = launchStarted();
        assertEquals("ok", result.outcome);
        // awaitRequest polls the log read on another thread, so the check holds even if the log
        // line lands after the screen has shown.
        assertTrue(awaitRequest("screens/dashboard").startsWith("POST"));
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root).contains("Welcome back, Alex"));

        click(root, "More services");
        assertTrue(texts(root).contains("Health record"));
        click(root, "Back care"); // a templated list: one row per exercise, its title mapped from the data
        // The list rows are polled rather than asserted at once, so rows that show after click
        // returns still count.
        await("the back care list", () -> texts(root).contains("Child's pose, 3 min"));
    }

    /** A pop to a screen that is not on the stack moves nothing, and back still works afterwards. */
    @Test
    public void aPopToAScreenNotOnTheStackLeavesBackWorking() throws Exception {
        sdk().dashboard(new LoginTest.Result());
        MainActivity main = (MainActivity) launchStarted();
        View root = main.getWindow().getDecorView();
        click(root, "More services");
        // The name matches no controller on the stack, so the back press that follows must still
        // leave More services and reach the dashboard, which only holds if this pop left the stack
        // as it was.
        main.navigationController.popScreen(true, false, "NoSuchScreen");
        main.onBackPressed();
        await("the dashboard", () -> texts(root).contains("Welcome back, Alex"));
    }

    /** A link the host hands on opens its page when the home screen starts; a push with an alert shows its text. */
    @Test
    public void aStoredLinkOpensItsPageAndAnAlertPushShowsItsText() throws Exception {
        Gardafen sdk = loggedInSdk();
        // Stored before dashboard is called, so the parameters are already in place when the home
        // screen starts and reads them.
        DeepLinkUtils.setDeepLinkParams("{\"mobile_url\":\"screens/medical_info\",\"action_type\":\"url\"}");
        sdk.dashboard(new LoginTest.Result());
        MainActivity main = (MainActivity) launchStarted();
        View root = main.getWindow().getDecorView();
        await("the linked page", () -> texts(root).contains("Allergy"));
        // The request line for the linked page carries mobile_url, showing the stored parameters
        // were sent along with it.
        assertTrue(awaitRequest("screens/medical_info").contains("mobile_url"));

        // The first argument is null, so only the JSON drives the alert; should_show_alert is the
        // string "1", not a number.
        main.processPushMessage(null, new JSONObject("{\"should_show_alert\":\"1\",\"message_text\":\"Your visit summary is ready\"}"));
        await("the push's alert", () -> texts(root).contains("Your visit summary is ready"));
    }

    @Test
    public void aMultiLineFieldShowsItsStoredText() throws Exception {
        // serverScreen with false pushes the screen; the JSON uses unquoted keys and single
        // quotes, which org.json parses leniently.
        MainActivity main = serverScreen(false, "{name:'Notes',osController:{iOS:'DetailViewController'},fields:[{type:'formTextView',name:'notes',title:'Notes',text:'Took ibuprofen at noon'}]}");
        assertTrue(texts(main.navigationController.getTopController().rootView).contains("Took ibuprofen at noon"));
    }

    @Test
    public void aFloatingButtonWithOnlyARightMarginIsBuilt() throws Exception {
        // The fab_field margins give only right: 24, with no other side, and the text field is
        // there to show the rest of the screen still renders.
        MainActivity main = serverScreen(false, "{name:'Files',osController:{iOS:'DetailViewController'},params:'TDScreenOptionFAB',data:{fab_field:{name:'add',image:'icn_add',data:{margins:{right:24}}}},"
                + "fields:[{type:'text',name:'info',title:'Your files'}]}");
        assertTrue(texts(main.navigationController.getTopController().rootView).contains("Your files"));
        // A non-null fab on the top controller shows the floating button was created from that
        // partial margins object.
        assertTrue(main.navigationController.getTopController().fab != null);
    }

    @Test
    public void aButtonThatClosesItsModalFirstStillOpensItsPage() throws Exception {
        // Shown as a modal so the TDActionNavCloseModalScreen step has a modal to close before the
        // url action runs.
        MainActivity main = serverScreen(true, "{name:'Tip',osController:{iOS:'DetailViewController'},fields:[{type:'callToActionButton',name:'go',title:'See your care team',"
                + "action:{type:'url',value:'screens/care_team',preNavigation:'TDActionNavCloseModalScreen'}}]}");
        click(main.getWindow().getDecorView(), "See your care team");
        // The request for the care team page is only logged if the action ran after the modal
        // closed.
        assertTrue(awaitRequest("screens/care_team").startsWith("POST"));
    }

    /** A tap after a swipe keeps the page, a cancelled touch leaves the autoscroll going, and a closed screen's stops. */
    @Test
    public void anAutoscrollingCarouselTurnsPagesOnlyWhenItShould() throws Exception {
        // Shown as a modal, so the back press further down closes it; three options give three
        // pages and TDFieldOptionAutoScroll turns them on a timer.
        MainActivity main = serverScreen(true, "{name:'Tips',osController:{iOS:'DetailViewController'},fields:[{type:'carousel',name:'tips',"
                + "params:'TDFieldOptionAutoScroll',options:['Drink water','Sleep well','Walk daily']}]}");
        // find by type returns the first visible Carousel under the window.
        Carousel carousel = find(main.getWindow().getDecorView(), Carousel.class);
        // Down at x 300, move to x 20 and up at x 20 is a leftward drag of 280 pixels, which moves
        // from Drink water to Sleep well.
        touch(carousel, MotionEvent.ACTION_DOWN, 300);
        touch(carousel, MotionEvent.ACTION_MOVE, 20);
        touch(carousel, MotionEvent.ACTION_UP, 20);
        assertEquals("Sleep well", shownPage(carousel));
        // Down and up both at x 150 with no move is a plain tap; the page must stay Sleep well.
        touch(carousel, MotionEvent.ACTION_DOWN, 150);
        touch(carousel, MotionEvent.ACTION_UP, 150);
        assertEquals("Sleep well", shownPage(carousel));

        // A cancel ends the touch without an up. Each following six-second idle is enough for one
        // autoscroll step: Walk daily, then back round to Drink water.
        touch(carousel, MotionEvent.ACTION_DOWN, 150);
        touch(carousel, MotionEvent.ACTION_CANCEL, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Walk daily", shownPage(carousel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Drink water", shownPage(carousel));

        main.onBackPressed(); // the modal closes
        // Twelve seconds would cover two autoscroll steps if the timer still ran, so the page
        // staying on Drink water shows it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("Drink water", shownPage(carousel));
    }

    @Test
    public void aCollapsiblePanelStartsCollapsedUnlessMarkedNotCollapsed() throws Exception {
        // Options are joined with '|': costs is only collapsible, while hours adds
        // TDFieldOptionNotCollapsed; each panel has one header item and one body item.
        MainActivity main = serverScreen(false, "{name:'Costs',osController:{iOS:'DetailViewController'},fields:["
                + "{type:'borderedPanel',name:'costs',params:'TDFieldOptionCollapsible',data:{items:[{type:'item',isHeader:true,title:{text:'Visit costs'}},"
                + "{type:'item',title:{text:'Covered by your plan'}}]}},"
                + "{type:'borderedPanel',name:'hours',params:'TDFieldOptionCollapsible|TDFieldOptionNotCollapsed',data:{items:[{type:'item',isHeader:true,"
                + "title:{text:'Opening hours'}},{type:'item',title:{text:'Open every day'}}]}}]}");
        View root = main.navigationController.getTopController().rootView;
        // The body of costs is hidden at first, while the body of hours shows.
        assertFalse(texts(root).contains("Covered by your plan"));
        assertTrue(texts(root).contains("Open every day"));
        // Tapping the header of costs expands it and shows its body item.
        click(root, "Visit costs");
        assertTrue(texts(root).contains("Covered by your plan"));
    }

    @Test
    public void aDisabledMessageActionShowsItsTooltipOnEveryTap() throws Exception {
        // One bubble with a single action marked isEnabled false and carrying a tooltip text.
        MainActivity main = serverScreen(false, "{name:'Notice',osController:{iOS:'DetailViewController'},fields:[{type:'messageRoomBubble',name:'n1',"
                + "params:'TDFieldOptionMessagingSystem',text:'Your visit is booked.',data:{message_id:1,actions:[{actionText:'Join visit',isEnabled:false,"
                + "action:{type:'url',value:'screens/video_room'},tooltip:{text:'Opens 10 minutes before your visit'}}]}}]}");
        View root = main.navigationController.getTopController().rootView;
        // Two rounds, because the tooltip must show again after it was dismissed, not only on the
        // first tap.
        for (int tap = 0; tap < 2; tap++) {
            click(root, "Join visit");
            // The latest popup is the one the tap just opened; dismissing it at the end of each
            // round makes the next round's check meaningful.
            PopupWindow tooltip = shadowOf(main.getApplication()).getLatestPopupWindow();
            assertTrue("tap " + tap, tooltip != null && tooltip.isShowing());
            tooltip.dismiss();
        }
    }

    /** A field cleared while its value's check is on the way stops showing that it checks. */
    @Test
    public void aFieldClearedWhileItsCheckRunsStopsLoading() throws Exception {
        // TDFieldOptionAsyncValidation makes the username field check its value with a server
        // call.
        MainActivity main = serverScreen(false, "{name:'Sign up',osController:{iOS:'DetailViewController'},fields:[{type:'formTextField',name:'username',"
                + "title:'Username',params:'TDFieldOptionAsyncValidation'}]}");
        FormTextFieldContainer field = (FormTextFieldContainer) main.navigationController.getTopController().fields.get("username");
        // The field's container is a ProgressFormContainer, whose loading flag is what the test
        // watches.
        ProgressFormContainer progress = (ProgressFormContainer) field.getFormContainer();
        // A one-off socket on a free port receives the check, so the test decides when the answer
        // is sent.
        try (ServerSocket checks = new ServerSocket(0)) {
            // accept gives up after 15 seconds rather than blocking the test forever.
            checks.setSoTimeout(15000);
            sdk().setTestApiKey("test-key", "http://127.0.0.1:" + checks.getLocalPort()); // answers once the field is cleared
            // Typing starts the check; the one-second idle lets it start so loading is on.
            field.getEditText().setText("alex");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(progress.isLoading());
            try (Socket check = checks.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(check.getInputStream()));
                // Reads header lines up to the blank line and takes the body size from
                // Content-Length. For "Content-Length: 42", substring(15) gives " 42", which trims
                // to 42.
                int length = 0;
                for (String line; !(line = in.readLine()).isEmpty(); )
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                // Reads the body so the whole request is consumed before the answer is written.
                in.read(new char[length]);
                // The field is cleared before the answer goes out, so the result arrives for a
                // value that is no longer there.
                field.getEditText().setText("");
                // A minimal 200 reply whose two-byte body "{}" matches its Content-Length of 2.
                check.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes());
            }
        }
        // Polled, since the reply is handled off the main thread and only reaches the field
        // through the looper.
        await("the loading to stop", () -> !progress.isLoading());
    }

    /** An edit of a treatment whose search is cancelled leaves that treatment in place when another is added. */
    @Test
    public void aCancelledTreatmentEditLeavesItsRowWhenAnotherIsAdded() throws Exception {
        // Uses the intake controller, with a text row whose url action leads to DermSearch.
        MainActivity main = serverScreen(false, "{name:'Skin intake',osController:{iOS:'ConsultationDermIntakeViewController'},fields:["
                + "{type:'text',name:'intro',title:'Your treatments'},{type:'text',name:'add_treatment_link',title:'Add a treatment',image:'icn_add',"
                + "action:{type:'url',value:'DermSearch'}}]}");
        // The search screen is saved on its own so the add link's DermSearch url can load it; its
        // action leads on to DermAddTreatment.
        ApiInstance.data.saveScreens(List.of(ScreenParser.parseScreenJson(new JSONObject("{name:'DermSearch',osController:{iOS:'SearchTreatmentViewController'},action:{type:'url',value:'DermAddTreatment'},fields:[]}"), null, 1)));
        ConsultationDermIntakeViewController intake = (ConsultationDermIntakeViewController) main.navigationController.getTopController();
        View root = intake.rootView;
        for (String treatment : new String[] {"Hydrocortisone", "Tretinoin"}) addTreatment(intake, treatment);
        click(root, "TRETINOIN"); // a row shows its treatment in capitals
        // The latest dialog is the option list that the row tap opened.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit Treatment");
        main.onBackPressed(); // the search is cancelled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        addTreatment(intake, "Benzoyl peroxide");
        String shown = texts(root);
        // The shown text is the failure message, so a missing row is visible in the report.
        assertTrue(shown, shown.contains("HYDROCORTISONE") && shown.contains("TRETINOIN") && shown.contains("BENZOYL PEROXIDE"));
    }

    /** As the add-treatment modal does: hands the treatment to the intake, then closes, which starts the intake again. */
    private static void addTreatment(ConsultationDermIntakeViewController intake, String name) {
        // Wrapped in a HashMap so the method gets a mutable map, since Map.of gives an immutable
        // one.
        intake.updateScreenWithTreatmentData(new HashMap<>(Map.of("med_TREAT.1", name, "med_TREAT.5", "YES")));
        // Starting the intake as after a dismissed modal is what rebuilds its rows from the handed
        // data.
        intake.onStart(ScreenActivityType.MODAL_DISMISSED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float x) {
        // downTime and eventTime 0, y fixed at 10 and metaState 0, so only the action and x vary;
        // the idle after each event lets timers run between touches.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the carousel's page that stands in place. */
    private static String shownPage(Carousel carousel) {
        // The page in place is the child with translationX exactly 0, while the other pages are
        // offset.
        for (int i = 0; i < carousel.getChildCount(); i++)
            if (carousel.getChildAt(i).getTranslationX() == 0)
                return ((TextView) carousel.getChildAt(i).findViewById(R.id.carousel_text)).getText().toString();
        // Null when no child sits at 0.
        return null;
    }

    /** The dashboard, then a screen of the server's shown on top of it (as a modal or pushed). */
    private MainActivity serverScreen(boolean modal, String json) throws Exception {
        // The dashboard goes first so the screen is placed on an existing stack.
        sdk().dashboard(new LoginTest.Result());
        MainActivity main = (MainActivity) launchStarted();
        // The JSON is saved before loadScreenByName, which looks the screen up by its name among
        // the saved screens.
        ApiInstance.data.saveScreens(List.of(ScreenParser.parseScreenJson(new JSONObject(json), null, 1)));
        BaseViewController screen = Screen.loadScreenByName(main, new JSONObject(json).getString("name"));
        if (modal) main.navigationController.showModalScreen(screen, null);
        else main.navigationController.pushViewController(screen, false);
        // Two seconds of idle let the new screen build before the caller reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }
}
