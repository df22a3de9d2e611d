/*
 * Drives the SDK's messaging flows end to end. Each test sets the SDK up (logged in where member
 * calls need it) and lets a route method start an activity. It then launches that activity as the
 * system would and checks the rendered texts and the request lines the test backend logged. Taps
 * go through the shared click helper and typing through the local send helper; both run the main
 * looper so that replies from background calls reach the views. Request checks read the backend's
 * log, so they test the body the SDK actually sent.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.gardafen.members.sdk.views.ChatPrompt;
import com.gardafen.members.sdk.utils.ChatPollingService;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 12-15: message center, message room chat, health assistant and legacy chat, care team. */
public class MessagingTest extends SdkTest {
    @Test
    public void messageCenterListsThreadsAndShowsADetail() throws Exception {
        // messageCenter only queues an activity start here; launchStarted waits for that intent
        // and builds MainActivity from it, so the two calls must come in this order.
        sdk().messageCenter(null);
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root).contains("Your results are in. Everything looks normal."));
        assertTrue(texts(root).contains("Here is the summary of your visit."));

        // click waits for the background calls the tap starts and runs the main looper, so the
        // detail text can be read right after it.
        click(root, "Older messages");
        assertTrue(texts(root).contains("Rest and drink fluids. Message me if you feel worse."));
    }

    @Test
    public void messageOpensTheConsultsThread() throws Exception {
        // The consultation id goes in as a JSON number, so the logged thread request must carry it
        // unquoted as 41.
        loggedInSdk().message(new JSONObject().put("consultation_id", 41), null);
        Activity main = launchStarted();
        assertTrue(texts(main.getWindow().getDecorView()).contains("Your prescription was sent to your pharmacy."));
        assertTrue(awaitRequest("screens/sdk/message_center/thread_details_for_consult").contains("\"consultation_id\":41"));
    }

    @Test
    public void messageRoomSendsThroughTheBackendAndShowsTheReply() throws Exception {
        loggedInSdk().messageRoomDetails("12", null);
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        // The room screen request carries the id as the quoted string passed to
        // messageRoomDetails, while the send request checked below must carry it as the number 12.
        assertTrue(awaitRequest("screens/sdk/message_center/message_room").contains("\"message_room_id\":\"12\""));
        assertTrue(texts(root).contains("Hi Alex, how are you feeling today?"));

        send(root, "Feeling fine");
        // send runs the looper for only two seconds and the reply can arrive later, so await keeps
        // polling the view tree for up to 15 seconds.
        await("the reply", () -> texts(root).contains("Message sent"));
        String sent = awaitRequest("sdk/messages/send");
        assertTrue(sent, sent.contains("\"body\":\"Feeling fine\"") && sent.contains("\"message_room_id\":12"));
    }

    @Test
    public void messageRoomReceivesThroughPubNubOnTheStandIn() throws Exception {
        loggedInSdk().messageRoomDetails("12", null);
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        // the SDK's PubNub client subscribes to the room's channel at the origin its websocket_auth names
        await("the subscribe", () -> request("v2/subscribe/sub-c-stand-in/members-1001/0") != null);

        // Posting to the backend's publish path on the same channel the subscribe used answers the
        // waiting subscribe request with this payload.
        HttpURLConnection publish = (HttpURLConnection) new URL(baseUrl + "/publish/demo/sub-c-stand-in/0/members-1001/0").openConnection();
        publish.setDoOutput(true);
        // The body is a JSON string. The SDK is expected to pass it back to the refresh endpoint,
        // and the refresh answer supplies the text that is shown.
        publish.getOutputStream().write("\"sealed-1\"".getBytes(StandardCharsets.UTF_8));
        // Anything but 200 means the backend refused the publish; failing here gives a clearer
        // message than the later await timing out.
        assertEquals(200, publish.getResponseCode());
        await("the fetched message", () -> texts(root).contains("Thanks, I got your message. See you at 3 PM."));
        // request is read without waiting because the refresh must have been answered for its text
        // to be shown. The line must hold both the published payload and the member id.
        String fetch = request("sdk/messages/refresh");
        assertTrue(fetch, fetch.contains("\"encrypt_message\":\"sealed-1\"") && fetch.contains("\"logged_in_member_id\""));
    }

    @Test
    public void healthAssistantAnswersAndLegacyChatSends() throws Exception {
        // The symptom checker route is opened on a fresh SDK without any login.
        sdk().callRoute(Gardafen.TDRoute.TDRouteSymptomChecker, null);
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root).contains("Hi! What symptoms do you have today?"));

        send(root, "Sore throat");
        await("the assistant", () -> texts(root).contains("Would you like to see a doctor?"));
        // The assistant request names the symptoms assistant in its body.
        assertTrue(awaitRequest("health_assistant/message").contains("\"assistant\":\"symptoms\""));

        click(root, "Chat with a nurse");
        assertTrue(texts(root).contains("Hello, I'm a nurse. How can I help?"));
        // the assistant's room gives the navigation bar back its own height: it doesn't cover the chat
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height), root.findViewById(R.id.progress_bar).getHeight());
        send(root, "Is it serious?");
        await("the chat", () -> texts(root).contains("Thanks, a nurse will answer here shortly."));
        assertTrue(awaitRequest("chat/nurse").contains("\"message\":\"Is it serious?\""));
        // the reply starts the chat's polling (run as the system would); a polled answer adds the nurse's bubble
        Robolectric.buildService(ChatPollingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await("the polled answer", () -> texts(root).contains("Rest and drink plenty of fluids; a visit helps if it lasts more than a week."));
    }

    @Test
    public void careTeamListsProvidersAndRemovesOne() throws Exception {
        // The dashboard route is opened without loggedInSdk; the care team is reached through two
        // taps.
        sdk().dashboard(null);
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        click(root, "More services");
        click(root, "Care team");
        // The list comes from a backend call, so it is awaited rather than read at once.
        await("the care team", () -> texts(root).contains("Jo Kim, RN"));

        click(root, "Dr. Maya Lee");
        assertTrue(texts(root).contains("Primary care doctor"));
        click(root, "Remove from care team");
        // The confirmation dialog must name the provider that was tapped.
        assertTrue(texts(root).contains("Remove Dr. Maya Lee from your care team?"));
        click(root, "Remove");
        assertTrue(awaitRequest("care_team/remove").contains("\"provider_id\":7"));
        // Waits until the reloaded list no longer holds the removed provider but still shows the
        // other one.
        await("the list without her", () -> !texts(root).contains("Dr. Maya Lee") && texts(root).contains("Jo Kim, RN"));

        // a second removal in the same visit names and removes the provider picked
        requests.clear();
        click(root, "Jo Kim, RN");
        click(root, "Remove from care team");
        // The screen's texts are the assertion message, so a failure shows what the dialog named
        // instead.
        assertTrue(texts(root), texts(root).contains("Remove Jo Kim, RN from your care team?"));
        click(root, "Remove");
        assertTrue(awaitRequest("care_team/remove").contains("\"provider_id\":9"));
        // Waits until the second provider is gone while a care team screen text is still shown, so
        // the screen itself did not close.
        await("the list without him", () -> !texts(root).contains("Jo Kim, RN") && texts(root).contains("Chat with my care team"));
    }

    /** Types into the screen's chat prompt and taps its send button. */
    private static void send(View root, String text) throws InterruptedException {
        // find returns the first visible ChatPrompt in depth-first order, so a screen is expected
        // to show one prompt.
        ChatPrompt prompt = find(root, ChatPrompt.class);
        prompt.getEditText().setText(text);
        View button = null;
        // Children are scanned from the last one backwards, and the loop stops at the first
        // visible child whose content description starts with Send. Hidden send buttons are
        // skipped.
        for (int i = prompt.getChildCount() - 1; i >= 0 && button == null; i--) {
            View c = prompt.getChildAt(i);
            CharSequence d = c.getContentDescription();
            if (c.getVisibility() == View.VISIBLE && d != null && d.toString().startsWith("Send")) button = c;
        }
        button.performClick();
        // Two seconds of main-looper time run the posted work. Replies from background calls may
        // still be pending, which is why callers await afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

}
