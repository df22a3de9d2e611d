/*
 * Follows a member through health record screens: saving, viewing and removing a pharmacy reached
 * from the dashboard, adding a medication found by search and saving the record, and opening a
 * stored file in another app. Each test drives the rendered views by their text, waits for backend
 * replies and checks the requests sent. type and edit find the first visible text field and fill
 * it, and the drug search depends on them.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.android.gms.maps.MapView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;

/** Jobs 16 (pharmacies), 17 (medical history) and 24 (files) through the screens a member taps. */
public class HealthRecordTest extends SdkTest {
    @Test
    public void savedPharmacyShowsItsDetailAndIsRemovedFromTheList() throws Exception {
        // a host app declares its Maps key in its manifest
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.google.android.geo.API_KEY", "maps-key");
        // The Maps key is set in the meta-data before any screen opens, so it is already present
        // when the map is built.
        sdk().dashboard(new LoginTest.Result());
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        click(root, "More services");
        click(root, "Pharmacy");
        await("pharmacy list", () -> texts(root).contains("Main Street Pharmacy"));
        assertTrue(texts(root).contains("Your pharmacies"));

        // The map screen must hold a MapView. Going back and idling returns to the list before the
        // next tap.
        click(root, "Show on map");
        assertNotNull(find(root, MapView.class));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        click(root, "Main Street Pharmacy");
        String detail = texts(root);
        assertTrue(detail, detail.contains("100 Main St"));
        assertTrue(detail, detail.contains("(512) 555-0123"));
        assertTrue(detail, detail.contains("Open 24 hours"));

        // Earlier requests are cleared so that awaitRequest finds the save sent by the removal,
        // not an older one.
        requests.clear();
        click(root, "Remove pharmacy");
        String sent = awaitRequest("account/save");
        assertTrue(sent, sent.contains("Main Street Pharmacy"));
        // The list is redrawn from the reply, so the empty-list text is awaited.
        await("the list without it", () -> texts(root).contains("You have no saved pharmacies"));
        assertFalse(texts(root).contains("Main Street Pharmacy"));
    }

    @Test
    public void medicationFoundBySearchIsAddedAndSavedToTheHealthRecord() throws Exception {
        sdk().medicalInfo(new LoginTest.Result());
        View root = launchStarted().getWindow().getDecorView();
        assertTrue(texts(root).contains("Penicillin"));

        click(root, "+ Add medication");
        type(root, "Cet");
        await("drug search", () -> texts(root).contains("Cetirizine 10 mg tablet"));
        click(root, "Cetirizine 10 mg tablet");
        click(root, "Add");
        // The new row shows the drug name in capitals, with its dose and frequency on a second
        // line.
        await("the new row", () -> texts(root).contains("CETIRIZINE 10 MG TABLET\n10 mg, Once a day"));
        String shown = texts(root); // the row goes right after the link
        // Comparing indexOf values checks that the row sits between the add link and the
        // Treatments section.
        assertTrue(shown, shown.indexOf("+ Add medication") < shown.indexOf("CETIRIZINE 10 MG TABLET")
                && shown.indexOf("CETIRIZINE 10 MG TABLET") < shown.indexOf("Treatments"));

        click(root, "Save");
        String update = awaitRequest("screens/ehr/update");
        assertTrue(update, update.contains("Cetirizine 10 mg tablet"));
        // The saved record sends the new medication as entry 1 of the medications list.
        assertTrue(update, update.contains("medications.list.1.drug_cd"));
    }

    @Test
    public void fileFromTheRecordOpensDecodedInAViewer() throws Exception {
        // A viewer activity is registered with a view filter for PDFs in the default category, so
        // the view intent has an app to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("viewer.app", "viewer.app.View"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("viewer.app", "viewer.app.View"), filter);
        sdk().medicalInfo(new LoginTest.Result());
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        click(root, "Files");
        // A one-element array lets the lambda store the started intent, since locals a lambda
        // captures must be effectively final.
        Intent[] view = new Intent[1];
        click(root, "care_plan.pdf");
        await("the viewer", () -> (view[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The file is shared through a content URI from the SDK's file provider, under the shared
        // path.
        assertEquals("content://com.gardafen.members.sdk.teladocfilesprovider/shared/care_plan.pdf", view[0].getData().toString());
        // The file written to app storage must hold the readable text, so the record's content is
        // decoded before the viewer gets it.
        assertEquals("%PDF-1.4\nCare plan: rest, fluids, follow up in 2 weeks.\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "shared/care_plan.pdf").toPath())));
    }

    /**
     * Fills the first visible text field, then idles one second so the search the text starts can
     * answer and redraw.
     */
    private static void type(View root, String text) {
        EditText e = edit(root);
        e.requestFocus();
        e.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Searches depth-first for the first EditText and skips any view that is not visible, together
     * with all its children. Returns null when none is found.
     */
    private static EditText edit(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
