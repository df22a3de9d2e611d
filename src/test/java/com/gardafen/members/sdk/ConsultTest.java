/*
 * Walks the consult screens a logged-in member reaches: the intake that posts a new consult
 * request, the list of past visits with each visit's details, the details and assessment screens
 * opened by id, and an upcoming visit with its waiting room. Each test starts an SDK call,
 * launches the activity it started, and then clicks and reads the rendered text of the window's
 * decor view. awaitRequest checks what the screens sent to the backend under stubs/backend. Labels
 * and shown text come from those backend screens, so changing them changes what these tests look
 * for.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import org.junit.Test;

/** Jobs 7, 9 and 11: request a consult; consult list, details, assessment, upcoming consult; the waiting room. */
public class ConsultTest extends SdkTest {
    @Test
    public void requestConsultWalksTheIntakeAndPostsTheRequest() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        loggedInSdk().requestConsult(result);
        View root = launchStarted().getWindow().getDecorView();
        assertEquals("ok", result.outcome);
        // 1001 is the member id that the data calls also send as logged_in_member_id.
        assertTrue(awaitRequest("screens/request_consult/start").contains("1001"));
        assertTrue(texts(root).contains("How can the doctor reach you?"));

        walkToPayment(root);
        click(root, "Pay by card");
        click(root, "Use this card");
        assertTrue(texts(root), texts(root).contains("General medical"));
        click(root, "Request visit");
        // Submitting goes to the backend, so the confirmation text is awaited rather than read at
        // once.
        await("the request", () -> texts(root).contains("Your visit is requested."));
        String sent = awaitRequest("screens/request_consult/new");
        // each screen's values ride on to the request: the location row's value, the chosen provider, the contact rule
        for (String param : new String[] {"\"phone_number\":\"555-0100\"", "\"email_notification\":\"0\"",
                "\"state\":\"CA\"", "\"provider_id\":7", "\"requested_time\":\"Tomorrow 10:00 AM\"", "\"send_ccr_to_pcp_flg\":\"N\""})
            assertTrue(sent, sent.contains(param));
    }

    @Test
    public void consultListShowsPastVisitsAndTheirDetails() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        loggedInSdk().consultList(result);
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        assertEquals("ok", result.outcome);
        String list = texts(root);
        assertTrue(list, list.contains("Dermatology") && list.contains("Contact dermatitis"));

        click(root, "General Medical");
        String details = texts(root);
        // The first pick must show the visit's provider, its prescription line and its excuse
        // note.
        assertTrue(details, details.contains("Maya Lee") && details.contains("- Cetirizine 10 mg") && details.contains("Excuse note"));

        // each later pick shows its own consult only
        main.onBackPressed();
        // The redrawn list is awaited after going back, so the next click finds its row.
        await("the list", () -> texts(root).contains("Dermatology"));
        click(root, "Dermatology");
        details = texts(root);
        // A different visit must show none of the first visit's prescription or note, so rows from
        // an earlier pick must not carry over.
        assertTrue(details, details.contains("Omar Reyes") && !details.contains("Cetirizine") && !details.contains("Excuse note"));
        main.onBackPressed();
        await("the list", () -> texts(root).contains("Dermatology"));
        click(root, "General Medical");
        details = texts(root);
        // split with a -1 limit keeps trailing empty pieces, so the piece count minus one counts
        // every occurrence, even one at the very end. Text holding the word once splits into 2
        // pieces and gives 1; a doubled row would give 2.
        assertEquals(details, 1, details.split("Cetirizine", -1).length - 1);
        assertTrue(details, details.contains("Excuse note"));
    }

    @Test
    public void consultDetailsAndCompleteAssessmentOpenTheirScreens() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        loggedInSdk().consultDetails("41", result);
        Activity main = launchStarted();
        assertEquals("ok", result.outcome);
        assertTrue(awaitRequest("screens/sdk/consult_details").contains("\"consult_id\":\"41\""));
        String shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Maya Lee") && shown.contains("Seasonal allergies"));

        LoginTest.Result assessment = new LoginTest.Result();
        // The same SDK instance is fetched again. The assessment opens a new screen, so the
        // started activity is launched anew before it is read.
        Gardafen.getInstance(app).completeAssessment("77", assessment);
        main = launchStarted();
        assertEquals("ok", assessment.outcome);
        assertTrue(awaitRequest("screens/intakes/primary_care/new").contains("\"consultation_id\":\"77\""));
        assertTrue(texts(main.getWindow().getDecorView()).contains("Hours of sleep per night"));
    }

    @Test
    public void upcomingConsultHoldsTheVideoUntilItsTimeAndTheWaitingRoomJoinsWhenTheProviderArrives() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A null listener is passed because this test only follows the screens.
        loggedInSdk().consultList(null);
        View root = launchStarted().getWindow().getDecorView();
        click(root, "Upcoming visit");
        String shown = texts(root);
        assertTrue(shown, shown.contains("Pending video visit"));
        // Before the visit's time only the pending state shows, and there is no start button.
        assertFalse(shown.contains("Start video visit"));

        click(root, "Join waiting room");
        assertTrue(texts(root).contains("Your provider will join shortly."));
        assertTrue(awaitRequest("comm/waiting").contains("\"conference_id\":\"conf-42\""));
        // The provider's arrival shows as a request for the video room, which is awaited. After
        // it, the heartbeat must carry the local attendee.
        await("the provider", () -> request("screens/video_room") != null);
        assertTrue(request("comm/heartbeat").contains("local-attendee"));
    }
}
