package com.gardafen.members.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;

/** Job 4: open a server-driven section and move through its screens. */
public class DashboardTest extends SdkTest {
    @Test
    public void dashboardShowsTheServersFirstScreen() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        sdk().dashboard(result);
        Activity main = launchStarted();
        String shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Welcome back, Alex"));
        assertTrue(request("screens/dashboard").startsWith("POST"));
    }
}
