/*
 * Runs the SDK's video consult, geofence and image upload flows under Robolectric against the
 * local backend, granting each flow's runtime permissions before the flow starts. Robolectric does
 * not run the services the SDK starts, so tests take the started intent and run the service by
 * hand. Play services location and geofence callbacks are replaced by calling the SDK's handlers
 * with Location and Geofence objects built in the test. Pointing setTestApiKey at a /completed
 * base URL changes which answers later calls get, which is how the consult is made to end.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import com.google.android.gms.location.Geofence;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 10 (video consult), 22 (geofence notifications), 23 (image upload). */
public class MediaTest extends SdkTest {
    @Test
    public void startVideoShowsTheWaitingRoomWhichPollsTheConsultStatusUntilItIsCompleted() throws Exception {
        // Camera and microphone are granted first, so startVideo goes ahead without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        LoginTest.Result result = new LoginTest.Result();
        Gardafen sdk = loggedInSdk();
        // The int 42 shows up in the request body as the string "42".
        sdk.startVideo(42, result);
        Activity main = launchStarted();
        assertEquals("ok", result.outcome);
        assertTrue(awaitRequest("screens/video_room").contains("\"consult_id\":\"42\""));
        // SUBSCRIBER_CONNECTED is searched in the whole log rather than one path's line.
        await("the subscriber", () -> requests.toString().contains("SUBSCRIBER_CONNECTED"));
        assertTrue(awaitRequest("video/log").contains("\"jwt\":\"local-jwt\""));
        View root = main.getWindow().getDecorView();
        String shown = texts(root);
        assertTrue(shown, shown.contains("Your doctor will join shortly."));

        // The waiting room polls the consult's status (SDK mode keeps the polling config) and shows the answer;
        // the service it starts is run as the system would
        Robolectric.buildService(WaitingRoomPollingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await("the status text", () -> texts(root).contains("Your provider will join shortly."));
        assertTrue(awaitRequest("consult_status").contains("\"consultation_id\":\"42\""));
        // The backend answers Completed from here on (stubs/backend/completed/consult_status.json): the call ends
        sdk.setTestApiKey("test-key", baseUrl + "/completed");
        // Both conditions are needed: a poll reached the completed path, and the waiting text is
        // gone.
        await("the call ended", () -> request("completed/consult_status") != null && !texts(root).contains("Your doctor will join shortly."));
    }

    @Test
    public void aConsultAlreadyCompletedEndsTheCallOnceItsWaitingRoomIsUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Gardafen sdk = loggedInSdk();
        // A null result, since only the room and its polling are checked here.
        sdk.startVideo(42, null);
        // An array, so the lambdas can store the intents they find.
        Intent[] started = new Intent[2];
        await("the room", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The room activity is built by hand from the started intent rather than through
        // launchStarted.
        View root = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get().getWindow().getDecorView();
        await("the polling service", () -> (started[1] = shadowOf(app).getNextStartedService()) != null);
        // started at once, as the system does; its first answer already says Completed and comes one interval
        // later, once the waiting room is built
        sdk.setTestApiKey("test-key", baseUrl + "/completed");
        Robolectric.buildService(WaitingRoomPollingService.class, started[1]).create().startCommand(0, 1);
        await("the call ended", () -> request("completed/consult_status") != null && !texts(root).contains("Your doctor will join shortly."));
    }

    @Test
    public void geofenceCampaignsAreSavedAndATransitionReachesTheListener() throws Exception {
        // Fine and coarse location are granted so the SDK fetches and uses its geofences.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A one-slot array, so the listener lambda can hand its event back.
        HashMap<?, ?>[] event = new HashMap[1];
        Gardafen sdk = loggedInSdk();
        sdk.setOnGeofenceEventListener(body -> event[0] = body);
        // Waits for both the saved campaign and the background fetch flag clearing, so the fetch
        // has finished writing.
        await("campaigns saved", () -> ApiInstance.data.getGeoCampaignByName("clinics") != null
                && !com.gardafen.members.sdk.utils.BackgroundDownloader.fetchingGeofencesInProgress);
        assertTrue(awaitRequest("geofences").contains("\"campaign\":\"clinics\""));
        GeoCampaign campaign = ApiInstance.data.getGeoCampaignByName("clinics");
        TDGeofence fence = campaign.geofences.get(0);
        assertEquals("Main Street Clinic", fence.name);

        // Play services' location fix and geofence event can't run here: the SDK's own handlers take them directly
        android.location.Location here = new android.location.Location("test");
        here.setLatitude(30.2670);
        here.setLongitude(-97.7430);
        // Handing a location straight to the SDK's handler is what makes it store the geofence
        // notifications polled for next.
        ApiInstance.activityHelper.onLastLocationReceived(here);
        await("notifications stored", () -> Misc.getSDKPref(app).getString("gardafen_sdk_pref_geofence_notifications", null) != null);
        // A 200 metre, never-expiring, enter-only fence around the saved fence's point, with a
        // request id built from the fence's id and name.
        Geofence entered = new Geofence.Builder().setRequestId("near_clinic:" + fence.id + ":__" + fence.name)
                .setCircularRegion(fence.latitude, fence.longitude, 200).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The Geofence is written to a parcel and marshalled, so the intent carries a list of byte
        // arrays under the extras keys the service reads.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) entered).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        Intent intent = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // buildIntentService with handleIntent runs the transition handling synchronously, so the
        // listener has fired by the next line.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
        // The event map carries the fence name and a nested notification map holding the title.
        assertEquals("Main Street Clinic", event[0].get("name"));
        assertEquals("Near a clinic", ((HashMap<?, ?>) event[0].get("notification")).get("title"));
    }

    @Test
    public void imageUploadListsImagesAndUploadsAPickedPhoto() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        // The callback result is checked once the started activity is up.
        loggedInSdk().imageUpload(result);
        Activity main = launchStarted();
        assertEquals("ok", result.outcome);
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root).contains("Add photos of the affected area in good light."));
        click(root, "My images");
        String shown = texts(root);
        assertTrue(shown, shown.contains("Left arm rash"));
        // The list's image is fetched from the backend, which shows up as a request for its path.
        await("the image download", () -> request("images/rash.png") != null);

        // The member picks a photo from the gallery and uploads it
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The footer button is tapped directly, since its label is clickable on its own.
        footerButton(root).performClick();
        View options = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(options, "Choose Existing Photo");
        // The sample image is copied into the cache dir so a real file stands behind the Uri
        // returned to the activity.
        java.io.File png = new java.io.File(app.getCacheDir(), "arm.png");
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/backend/images/rash.png"), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Delivers RESULT_OK with the file Uri to the activity that launched the picker, as a
        // gallery would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(png)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        click(root, "Upload photo");
        // The upload is a multipart POST using the GardafenMultiPartBoundary boundary.
        assertTrue(awaitRequest("photo_uploads").startsWith("POST /photo_uploads body=--GardafenMultiPartBoundary"));
        await("the list reloaded with the upload", () -> texts(root).contains("My photo"));
        assertFalse("the SDK screen closed", main.isFinishing()); // only the photo modal is closed
        assertTrue(texts(root), texts(root).contains("My images"));
    }

    @Test
    public void aDisabledFooterButtonIgnoresATap() throws Exception {
        loggedInSdk().imageUpload(new LoginTest.Result());
        View root = launchStarted().getWindow().getDecorView();
        click(root, "My images");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View button = footerButton(root);
        // Disabled after the button is found, so the raw touches below are the only way a tap
        // could get through.
        button.setEnabled(false);
        // A down and up at (5, 5) inside the button, sent as raw events rather than performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No dialog means the photo options were never opened.
        assertNull("the photo options", org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    /** The list's footer button ("Add File"): its label is clickable on its own, so the tap goes to the button. */
    private static View footerButton(View v) {
        // Searches depth first and returns the first FooterIconButton it meets, or null.
        if (v instanceof com.gardafen.members.sdk.views.FooterIconButton) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = footerButton(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
