/*
 * Drives the cancel and reschedule calls and checks what each reports to an OnCompleteListener.
 * Cancel only talks to the backend, so the test awaits its outcome and then checks the request it
 * sent. Reschedule also opens the schedule screen, so the test launches the started activity
 * before reading its text. The failure cases use setTestApiKey to point the SDK at other backend
 * paths, and that change holds for every later call. A reschedule with no login must fail at once,
 * with no request and no activity.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;

/** Cancel and reschedule a consult. */
public class ConsultChangeTest extends SdkTest {
    @Test
    public void cancelConsultAsksTheBackendToCancel() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        loggedInSdk().cancelConsult("42", result);
        // The reply arrives off the calling thread, so the outcome is awaited before it is
        // compared.
        await("cancel", () -> result.outcome != null);
        assertEquals("ok", result.outcome);
        assertTrue(awaitRequest("cancel_consult").contains("consult_id=42"));
    }

    @Test
    public void aCancelTheBackendRefusesOrCannotTakeIsReportedAsAFailure() throws Exception {
        Gardafen sdk = sdk();
        sdk.setTestApiKey("test-key", baseUrl + "/failed"); // answers {"error_code":5}
        LoginTest.Result refused = new LoginTest.Result();
        sdk.cancelConsult("42", refused);
        await("the refusal", () -> refused.outcome != null);
        // The backend's error_code and its message are joined by a space, as Result records any
        // failure.
        assertEquals("5 Record not found.", refused.outcome);

        sdk.setTestApiKey("test-key", baseUrl + "/missing"); // 404
        LoginTest.Result failed = new LoginTest.Result();
        sdk.cancelConsult("42", failed);
        await("the failure", () -> failed.outcome != null);
        // A path the backend has nothing for reports the HTTP status, 404, with the server's
        // message in the same form.
        assertEquals("404 no stub for /missing/cancel_consult", failed.outcome);
    }

    @Test
    public void rescheduleConsultOpensTheServersScheduleScreen() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        loggedInSdk().rescheduleConsult("42", result);
        Activity main = launchStarted();
        assertEquals("ok", result.outcome);
        assertTrue(awaitRequest("screens/request_consult/edit").matches("POST .*\"consult_id\":\"42\".*"));
        String shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("New time"));
    }

    @Test
    public void rescheduleConsultWithNoMemberLoggedInOnlyFails() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        sdk().rescheduleConsult("42", result);
        // This is read right after the call, with nothing awaited, so the failure must be reported
        // before the method returns.
        assertEquals("401 User not logged in.", result.outcome);
        // The sleep and the idled main looper give any background or posted work time to run. The
        // outcome must stay the same, and no request or activity may appear.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("401 User not logged in.", result.outcome);
        assertNull(request("screens/request_consult/edit"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
