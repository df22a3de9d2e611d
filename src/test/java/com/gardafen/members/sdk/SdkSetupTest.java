/*
 * Checks that setTestApiKey stores the key and derives the API base URL from either a full URL or
 * a short name, and that colors, video demo mode and the version are available after setup.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.api.GardafenAPI;
import org.junit.Test;

/** Configuring the SDK. */
public class SdkSetupTest extends SdkTest {
    @Test
    public void setTestApiKeyKeepsAnAbsoluteUrlAndExpandsShortNames() {
        Gardafen sdk = sdk();
        assertEquals(baseUrl, GardafenAPI.tasBaseUrl);
        assertEquals("test-key", ApiInstance.apiKey);

        // Surrounding spaces are trimmed and the short name appears lower-cased in the host; a
        // dotted name maps to a different host pattern.
        sdk.setTestApiKey("k", " QA1 ");
        assertEquals("https://mobile-api-qa1.health-vendor.example", GardafenAPI.tasBaseUrl);
        sdk.setTestApiKey("k", "stage.us");
        assertEquals("https://mobile-api.stage.us.health-vendor-dev.example", GardafenAPI.tasBaseUrl);
        // A value that is neither a URL nor a usable name leaves the previous base URL in place.
        sdk.setTestApiKey("k", " ?! ");
        assertEquals("https://mobile-api.stage.us.health-vendor-dev.example", GardafenAPI.tasBaseUrl);
    }

    @Test
    public void colorsDemoModeAndVersion() {
        Gardafen sdk = sdk();
        sdk.setColors(0xff112233, 0xff445566, 0xff778899, 0xffcc0000);
        assertEquals(Integer.valueOf(0xff112233), ApiInstance.primaryColor);
        sdk.setVideoDemoMode(true);
        assertTrue(sdk.isVideoDemoModeActive());
        assertFalse(sdk.getVersion().isEmpty());
    }
}
