/*
 * Checks that every controller name in the screen JSON resolves to a controller of that same
 * class, and that the invoices list opens from the account settings. The first test gathers the
 * names from the backend stubs and the bundled assets and builds each one through ViewControllers.
 * The second test drives the settings screen through the NavigationController of the started
 * MainActivity.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.gardafen.members.sdk.controllers.AccountInvoicesListViewController;
import com.gardafen.members.sdk.controllers.ViewControllers;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Test;
import org.robolectric.Shadows;

/** Each controller a screen names opens. */
public class ControllersTest extends SdkTest {
    @Test
    public void everyControllerTheScreensNameIsBuiltAsThatClass() throws Exception {
        Set<String> names = new TreeSet<>();
        // Captures the name from an entry such as "osController": {"iOS": "DetailViewController"},
        // which gives DetailViewController. The iOS key must come first in that object, and the
        // name must be word characters only.
        Pattern osController = Pattern.compile("\"osController\"\\s*:\\s*\\{\\s*\"iOS\"\\s*:\\s*\"(\\w+)\"");
        List<Path> screens;
        // The paths are relative, so the test must run from the module's root; the try closes both
        // walks.
        try (Stream<Path> files = Stream.concat(Files.walk(Paths.get("stubs/backend")), Files.walk(Paths.get("src/main/assets")))) {
            screens = files.filter(p -> p.toString().endsWith(".json")).collect(Collectors.toList());
        }
        for (Path p : screens) {
            Matcher m = osController.matcher(Files.readString(p));
            while (m.find()) names.add(m.group(1));
        }
        // A floor on the count guards against the pattern quietly matching nothing.
        assertTrue(names.toString(), names.size() >= 85);
        ViewControllers controllers = new ViewControllers();
        for (String name : names) {
            BaseViewController vc = controllers.get(name);
            // The TreeSet removes duplicate names, so each distinct name is built once, in sorted
            // order.
            assertEquals(name, vc.getClass().getSimpleName());
        }
    }

    @Test
    public void accountInvoicesOpenFromTheSettingsAndListTheInvoices() throws Exception {
        sdk().accountSettings(new LoginTest.Result());
        NavigationController nav = ((MainActivity) launchStarted()).navigationController;
        nav.getTopController().fields.get("invoices").performClick();
        // Two idle seconds let the click's navigation and its settings request finish before the
        // top controller is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        BaseViewController top = nav.getTopController();
        assertTrue(top.toString(), top instanceof AccountInvoicesListViewController);
        String shown = texts(top.rootView);
        assertTrue(shown, shown.contains("Visit on 5/2/24") && shown.contains("$49.00 paid"));
        assertTrue(awaitRequest("screens/account_settings").startsWith("POST"));
    }
}
