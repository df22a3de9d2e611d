package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import org.junit.Test;

/** Job 4: open a server-driven section and move through its screens. */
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
        assertTrue(texts(root), texts(root).contains("Child's pose, 3 min"));
    }
}
