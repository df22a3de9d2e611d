/*
 * Calls the SDK's data-only methods, which hand JSON to a listener instead of opening screens. The
 * tests check both the data the backend returns and the error each call reports when every path
 * fails. Got records whichever callback fires, so one class serves both the array and the object
 * listeners.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The data-only calls hand the backend's data to the host's listener. */
public class DataCallsTest extends SdkTest {
    /** Keeps what a listener got: the data, or "code message". */
    static class Got implements Gardafen.OnCompleteWithJSONArrayListener, Gardafen.OnCompleteWithJSONObjectListener {
        /**
         * The callbacks write this field and the waiting test reads it, possibly from different
         * threads; volatile makes each write visible to the test's reads.
         */
        volatile Object value;
        @Override public void onSuccess(JSONArray result) { value = result; }
        @Override public void onSuccess(JSONObject result) { value = result; }
        @Override public void onFailure(int code, String error) { value = code + " " + error; }
    }

    @Test
    public void dataCallsHandTheBackendsDataToTheListener() throws Exception {
        Gardafen sdk = loggedInSdk();
        Got consults = new Got(), messages = new Got(), rooms = new Got(), sso = new Got();
        sdk.getConsults(consults);
        sdk.getMessages(messages);
        sdk.getMessageRooms(3, 20, rooms);
        sdk.getLivongoSSOUrl(sso);
        // The four calls run at the same time, so the test waits until every listener has recorded
        // something.
        await("four replies", () -> consults.value != null && messages.value != null && rooms.value != null && sso.value != null);

        // Index 1 is read because the status checked belongs to the second consult in the list.
        assertEquals("Scheduled", ((JSONArray) consults.value).getJSONObject(1).getString("status"));
        assertEquals("Your lab results", ((JSONArray) messages.value).getJSONObject(0).getString("subject"));
        assertEquals(12, ((JSONObject) rooms.value).getJSONArray("message_rooms").getJSONObject(0).getInt("id"));
        assertEquals(baseUrl + "/sso/livongo.html", ((JSONObject) sso.value).getString("sso_url"));
        assertTrue(awaitRequest("members_consultations").contains("logged_in_member_id=1001"));
        assertTrue(awaitRequest("sdk/messages/message_rooms").contains("page=3"));
    }

    @Test
    public void backendErrorsReachTheListener() throws Exception {
        Gardafen sdk = sdk();
        sdk.setTestApiKey("test-key", baseUrl + "/missing");  // every path answers 404
        Got consults = new Got(), rooms = new Got();
        sdk.getConsults(consults);
        sdk.getMessageRooms(1, 20, rooms);
        await("two replies", () -> consults.value != null && rooms.value != null);
        assertEquals("500 ", consults.value);  // the list calls report 500 for any failure
        // Only the start is checked, since the message after the code comes from the server.
        assertTrue(rooms.value.toString(), rooms.value.toString().startsWith("404 "));  // message rooms pass the code on
    }
}
