/*
 * Logs in with an SSO token, refreshes the token and logs out, checking the SDK's static login
 * state after each step. Result records a listener's outcome as "ok" or as "code message", and the
 * other tests use it too.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Log in with a token, refresh it, log out. */
public class LoginTest extends SdkTest {
    static class Result implements Gardafen.OnCompleteListener {
        String outcome;
        @Override public void onSuccess() { outcome = "ok"; }
        @Override public void onFailure(int code, String error) { outcome = code + " " + error; }
    }

    @Test
    public void loginWithTokenLogsInAndLogoutLogsOut() throws Exception {
        Gardafen sdk = sdk();
        assertFalse(Gardafen.isLoggedIn());
        Result result = new Result();
        sdk.loginWithToken("sso-token-1001", result);
        await("login", () -> result.outcome != null);

        assertEquals("ok", result.outcome);
        assertTrue(awaitRequest("authentication/token_login").contains("sso-token-1001"));
        assertTrue(Gardafen.isLoggedIn());
        // The brand shown comes from the login reply, so it is only checked once the login has
        // finished.
        assertEquals("Gardafen Health", Gardafen.getDisplayBrand());

        Object loggedIn = ApiInstance.currentUser;
        sdk.tokenRefresh();
        // The refresh replaces the current user object, so a change in its identity, not its
        // content, shows the reply has arrived.
        await("token refresh", () -> ApiInstance.currentUser != loggedIn);
        assertTrue(Gardafen.isLoggedIn());

        sdk.logout();
        assertFalse(Gardafen.isLoggedIn());
        // Logout clears the login, but the API client stays set.
        assertNotNull(ApiInstance.gardafenAPI);
    }
}
