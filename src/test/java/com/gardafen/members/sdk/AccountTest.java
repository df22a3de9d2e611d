/*
 * Drives the account-area screens through the UI under Robolectric. Each test gets a logged-in
 * SDK, launches the started activity, clicks visible labels and types into fields, then checks the
 * recorded request bodies and the texts on screen. The expected names, amounts, ids and paths are
 * the fixed data the server at baseUrl returns. openSettings and openPayment set up the starting
 * screen, and grant plays the system's answer to a permission request. The nested Fingerprint and
 * Calendars classes stand in for the biometric reader and the device calendar store, and
 * asynchronous steps are waited on with await or awaitRequest before asserting.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.gardafen.members.sdk.utils.biometrics.BiometricType;
import com.gardafen.members.sdk.utils.biometrics.IGardafenBiometrics;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 18-21, 25, 27, 28: account settings and the settings screens it leads to; payment; add to calendar. */
public class AccountTest extends SdkTest {
    /**
     * Asks for the screen before launching the activity, and checks the callback's outcome only
     * once the screen is up.
     */
    private View openSettings() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        loggedInSdk().accountSettings(result);
        View root = launchStarted().getWindow().getDecorView();
        assertEquals("ok", result.outcome);
        return root;
    }

    @Test
    public void accountProfileIsSavedAndConsentersAreListed() throws Exception {
        View root = openSettings();
        // The screen request carries the logged-in member's id in its body.
        assertTrue(awaitRequest("screens/account_settings").contains("\"logged_in_member_id\":\"1001\""));
        click(root, "Profile");
        type(root, "First name", "Alexa");
        click(root, "Save");
        String sent = awaitRequest("account/save");
        assertTrue(sent, sent.contains("Alexa"));
        // Saving returns to the account screen; the next click needs its rows visible again.
        await("back on the account screen", () -> texts(root).contains("Authorized consenters"));

        click(root, "Authorized consenters");
        String shown = texts(root);
        assertTrue(shown, shown.contains("Sam Doe") && shown.contains("555-0111"));
    }

    @Test
    public void aTappedConsenterIsEditedWithItsOwnNames() throws Exception {
        View root = openSettings();
        click(root, "Authorized consenters");
        click(root, "Sam Doe");
        click(root, "Save");
        // The recorded request text has the JSON body between " body=" and " -> "; the regex
        // strips both ends so the body parses.
        org.json.JSONObject sent = new org.json.JSONObject(awaitRequest("account/save").replaceAll("^.*? body=| -> .*$", ""));
        // The form holds the tapped consenter's fields, not the member's, and Save sends them back
        // unchanged.
        assertEquals("Sam Doe 555-0111", sent.getString("first_nm") + " " + sent.getString("last_nm") + " " + sent.getString("home_phone"));
    }

    @Test
    public void anInvoiceNoAppCanOpenGivesTheErrorInWords() throws Exception {
        View root = openSettings();
        click(root, "Invoices");
        click(root, "Visit on 5/2/24");
        // Waiting for the download first ties the banner to opening the file rather than to a
        // failed request.
        await("the invoice download", () -> request("documents/excuse_note.pdf") != null);
        await("the error banner", () -> texts(root).contains("No app on this device can open pdf files."));
    }

    @Test
    public void securityQuestionSendsTheAnswerWithoutThePasswords() throws Exception {
        View root = openSettings();
        click(root, "Password and security");
        type(root, "Current password", "old-secret");
        type(root, "Security answer", "Rex");
        click(root, "Save answer");
        String sent = awaitRequest("account/save");
        assertTrue(sent, sent.contains("Rex"));
        // The current password is typed but must stay out of the saved body; only the answer is
        // sent.
        assertFalse(sent, sent.contains("old-secret"));
    }

    @Test
    public void billingPostsTheCard() throws Exception {
        View root = openSettings();
        click(root, "Billing");
        type(root, "Card number", "4111111111111111");
        click(root, "Save card");
        String sent = awaitRequest("account/save");
        assertTrue(sent, sent.contains("4111111111111111"));
    }

    /** Walks a consult request on to its payment screen. */
    private View openPayment(Gardafen sdk) throws Exception {
        sdk.requestConsult(null);
        View root = launchStarted().getWindow().getDecorView();
        walkToPayment(root);
        return root;
    }

    @Test
    public void payPalPaymentGoesOnToConfirmationOnlyAfterTheBackendAcceptsIt() throws Exception {
        View root = openPayment(loggedInSdk());
        click(root, "Pay with PayPal");
        String sent = awaitRequest("paypal/payments");
        // The payment request carries the amount as a two-decimal string.
        assertTrue(sent, sent.contains("\"amount\":\"49.00\""));
        WebView page = awaitValue("the PayPal page", () -> find(root, WebView.class));
        // Only the page's path is checked, so this holds for any host.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/paypal/checkout.html"));

        // the member pays on PayPal's page, which then goes to the return URL
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, baseUrl + "/paypal/payments/success?PayerID=P1&token=EC-LOCAL"));
        // The confirmation shows only after the return URL is handled, and the success call then
        // carries the payer id from that URL.
        await("the confirmation", () -> texts(root).contains("General medical"));
        assertTrue(awaitRequest("paypal/payments/success").contains("PayerID=P1"));
    }

    @Test
    public void aFailedPayPalLookupStopsTheSpinnerAndShowsTheError() throws Exception {
        Gardafen sdk = loggedInSdk();
        View root = openPayment(sdk);
        sdk.setTestApiKey("test-key", baseUrl + "/missing"); // the lookup gets a 404
        click(root, "Pay with PayPal");
        await("the failure shown", () -> texts(root).contains("Something went wrong with Paypal."));
        // The lookup went to the new base URL, and once it failed no progress spinner is left in
        // the view tree.
        assertNotNull(request("missing/paypal/payments"));
        assertNull(find(root, ProgressSpinner.class));
    }

    @Test
    public void pinSettingsWithoutBiometricHardwareExplainWhyTheyAreOff() throws Exception {
        View root = openSettings();
        click(root, "PIN and fingerprint");
        String shown = texts(root);
        assertTrue(shown, shown.contains("you must first have"));
    }

    @Test
    public void permissionsAskForLocationThenVideoThenGoOnToLocationAlerts() throws Exception {
        loggedInSdk().accountSettings(null);
        Activity main = launchStarted();
        View root = main.getWindow().getDecorView();
        click(root, "Permissions");
        click(root, "Allow");
        // The first request is for fine location. Until the second one, for the camera, is
        // answered, the location-alerts screen must not appear.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, grant(main)[0]);
        assertFalse(texts(root).contains("Alerts near care locations"));
        assertEquals(Manifest.permission.CAMERA, grant(main)[0]);
        await("the location alerts", () -> texts(root).contains("Alerts near care locations"));
    }

    /** In app mode the switch's choice is kept: location alerts turned on are on when the screen opens again. */
    @Test
    public void locationAlertsTurnedOnAreOnWhenOpenedAgain() throws Exception {
        Activity main = signedInOnAccount();
        View root = main.getWindow().getDecorView();
        click(root, "Location alerts");
        click(root, "Alerts near care locations");
        // Turning the alerts on asks for location; granting it lets the switch stay on before
        // going back.
        grant(main);
        main.onBackPressed();
        await("the account screen", () -> texts(root).contains("Permissions"));
        click(root, "Location alerts");
        assertTrue(find(root, FormCellWithSwitch.class).isChecked());
    }

    /** In app mode a recognised finger turns fingerprint sign-in on, and it is on when the screen opens again. */
    @Test
    public void fingerprintSignInTurnedOnIsOnWhenOpenedAgain() throws Exception {
        MainActivity main = signedInOnAccount();
        // Replaces the activity's reader with one that accepts at once, so the switch turns on
        // without a real prompt.
        main.biometrics = new Fingerprint(true);
        View root = main.getWindow().getDecorView();
        click(root, "PIN and fingerprint");
        click(root, "Use Fingerprint");
        // The setting is saved on a background thread whose name ends with migrateToDbAsync;
        // leaving before it ends could reopen the screen with the switch off.
        await("the data moved to the database", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("migrateToDbAsync")));
        main.onBackPressed();
        await("the account screen", () -> texts(root).contains("Permissions"));
        click(root, "PIN and fingerprint");
        assertTrue(find(root, FormCellWithSwitch.class).isChecked());
    }

    /** A fingerprint reader (the start's too) whose prompt answers at once: recognised or not. */
    public static class Fingerprint implements IGardafenBiometrics {
        private final boolean ok;
        public Fingerprint(boolean ok) { this.ok = ok; }
        @Override public boolean isHardwareReady() { return true; }
        @Override public boolean isEverythingReady() { return true; }
        @Override public BiometricType supportedBiometricType() { return BiometricType.FINGERPRINT; }
        @Override public String supportedBiometrics() { return BiometricType.FINGERPRINT.toString(); }
        /**
         * Calls back synchronously inside showPrompt with the fixed outcome and 0 as the second
         * argument.
         */
        @Override public void showPrompt(BiometricsResult listener) { listener.onResult(ok, 0); }
        @Override public void hidePrompt() { }
    }

    /** Grants the activity's pending permission request as the system does; returns what it asked. */
    private String[] grant(Activity main) {
        // Robolectric records a permission request as an activity started for result; its intent
        // names the permissions asked for.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(names);
        // A fresh int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // name is reported granted, matching the grant just made on the application.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        // Two seconds of main-looper time let the activity act on the result before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return names;
    }

    @Test
    public void helpCenterStartsCallEmailShareAndBrowser() throws Exception {
        // Granted up front because the test expects a direct ACTION_CALL, which needs this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        View root = openSettings();
        click(root, "Help center");

        click(root, "Call us");
        click(root, "Okay");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:8005550100", call.getDataString());

        click(root, "Report a problem");
        // The problem types are offered in a dialog, which has its own window, so the click goes
        // to the latest dialog's decor view.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "App problem");
        // Email and share are started through a chooser, whose target intent sits in EXTRA_INTENT.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // For a mailto URI, the scheme-specific part is the address alone.
        assertEquals("help@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("App problem", email.getStringExtra(Intent.EXTRA_SUBJECT));

        click(root, "Share the app");
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // The privacy policy opens in a browser, while the help articles load the same page inside
        // a WebView.
        click(root, "Privacy policy");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(baseUrl + "/help/index.html", open.getDataString());

        click(root, "Help articles");
        WebView help = awaitValue("the help page", () -> find(root, WebView.class));
        assertEquals(baseUrl + "/help/index.html", shadowOf(help).getLastLoadedUrl());
    }

    @Test
    public void kinsaAsksTheThermometerAppAndShowsTheReadingsItSendsBack() throws Exception {
        LoginTest.Result result = new LoginTest.Result();
        loggedInSdk().accountSettings(result);
        // The account screen is built from the started intent with an ActivityController, so the
        // test can later pause it, hand it a new intent and resume it.
        Intent started = awaitValue("the account screen", () -> shadowOf(app).getNextStartedActivity());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = main.get().getWindow().getDecorView();
        click(root, "Thermometer");
        assertTrue(texts(root).contains("Take a reading in the Kinsa app, then import it here."));
        click(root, "Import readings");
        // Importing starts the thermometer app with its data-request action.
        assertEquals("com.kinsa.app.intent.action.REQUEST_DATA", shadowOf(app).getNextStartedActivity().getAction());

        // the Kinsa app answers with the readings
        main.pause().newIntent(new Intent(app, MainActivity.class).putExtra("temps.list",
                "{\"entries\":[{\"degreesCelsius\":37.0,\"timestamp\":\"2024-05-02T08:00:00Z\"}]}")).resume();
        // The readings arrive as the JSON string extra temps.list on a new intent; idling lets the
        // screen take them in and redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String shown = texts(root);
        assertTrue(shown, shown.contains("Import readings from the Kinsa app") && shown.contains("Delete readings"));
        // The readings table is loaded into the WebView as Base64 data, so it is decoded with the
        // DEFAULT flag, 0, before searching.
        String html = new String(android.util.Base64.decode(shadowOf(find(root, WebView.class)).getLastLoadData().data, 0));
        // 37.0 degrees Celsius is shown in Fahrenheit: 37 * 9 / 5 + 32 = 98.6.
        assertTrue(html, html.contains("98.6&deg;"));
        // Once readings exist, the first-use hint is gone.
        assertFalse(shown.contains("Take a reading in the Kinsa app"));
    }

    @Test
    public void addToCalendarWritesTheVisitToThePrimaryCalendar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registers the stub under the calendar authority so that the app's content resolver
        // queries and inserts reach it.
        Calendars calendars = Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        loggedInSdk().consultList(null);
        View root = launchStarted().getWindow().getDecorView();
        click(root, "Upcoming visit");
        click(root, "Add to calendar");
        assertTrue(texts(root), texts(root).contains("Visit event was added"));
        // The event is the first insert and the reminder the second; calendar id 7 comes from the
        // stub's only calendar row.
        ContentValues event = calendars.inserted.get(0);
        assertEquals("Gardafen Health Video Visit", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(7, event.getAsInteger(CalendarContract.Events.CALENDAR_ID).intValue());
        assertEquals(15, calendars.inserted.get(1).getAsInteger(CalendarContract.Reminders.MINUTES).intValue());
    }

    /** The device's calendar store (the start's too): one primary calendar; keeps what is inserted, events found by their _id. */
    public static class Calendars extends ContentProvider {
        /**
         * Every inserted row in insert order, for both events and reminders.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // MatrixCursor needs as many values as the projection has columns, so the calendar
            // query's projection must list five columns.
            if (uri.equals(CalendarContract.Calendars.CONTENT_URI)) c.addRow(new Object[]{7, "alex", "Personal", "alex", 1});
            // Events are looked up by comparing the first selection argument with each inserted
            // _ID. Their values come back in projection order, with null for keys never put.
            if (uri.equals(CalendarContract.Events.CONTENT_URI))
                for (ContentValues e : inserted) if (args[0].equals(e.getAsString(CalendarContract.Events._ID))) c.addRow(Arrays.stream(projection).map(e::get).toArray());
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The returned URI carries the inserted _ID when one was given, and 1 otherwise.
            return ContentUris.withAppendedId(uri, values.containsKey(CalendarContract.Events._ID) ? values.getAsLong(CalendarContract.Events._ID) : 1);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Types into the text field under the label, as a user does. */
    private static void type(View root, String label, String value) {
        // The failure message lists every text on screen to show what was there instead.
        View v = find(root, TextView.class, label);
        assertNotNull("no field '" + label + "' in:\n" + texts(root), v);
        EditText edit = null;
        // Climbs from the label through its parents and stops at the first one that contains an
        // EditText, so the field closest to the label is used.
        for (View p = v; edit == null && p.getParent() instanceof View; p = (View) p.getParent()) edit = find(p, EditText.class);
        edit.requestFocus();
        edit.setText(value);
    }

    /**
     * The value lands in a one-element array because the lambda may only capture effectively final
     * locals; the non-null value that ended the wait is returned.
     */
    private static <T> T awaitValue(String what, java.util.function.Supplier<T> value) throws InterruptedException {
        Object[] got = new Object[1];
        await(what, () -> (got[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) got[0];
        return t;
    }
}
