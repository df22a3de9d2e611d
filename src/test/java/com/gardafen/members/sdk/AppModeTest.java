/*
 * Tests app mode end to end. The database is initialised with DbData.initDb before sdk(), and
 * MainActivity started without an intent opens on the login screen. Sign-in saves the user and
 * screens as rows, and a touch sets two inactivity alarms that the tests fire in turn; a logout
 * must leave none scheduled. The last test calls saveScreens directly to check that a same-named
 * screen replaces the old row.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** App mode keeps screens in the database: the local login screen signs in, the user and screens are saved; inactivity ends the session. */
public class AppModeTest extends SdkTest {
    @Test
    public void localLoginSavesUserAndScreensAndTheNextStartRemembersTheUser() throws Exception {
        DbData.initDb(app);
        sdk();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen's fields are held by name in the top controller's fields map, which the steps
        // below fill and click.
        BaseViewController login = first.get().navigationController.getTopController();
        String shown = texts(first.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Welcome") && shown.contains("Remember me"));
        ((FormTextFieldContainer) login.fields.get("username")).getEditText().setText("alex");
        ((FormTextFieldContainer) login.fields.get("password")).getEditText().setText("secret");
        ((FormCheckboxContainer) login.fields.get("remember_user")).getCheckbox().performClick();
        login.fields.get("nextButton").performClick();
        // The user row is written asynchronously; waiting for it keeps the assertions below from
        // racing the save.
        await("the user saved", () -> new Select().from(User.class).executeSingle() != null);

        String sent = awaitRequest("authentication/login");
        assertTrue(sent, sent.contains("secret"));
        assertEquals("alex", ApiInstance.data.currentUser().getUsername());
        // The screens received on sign-in are saved too, as the AllSet screen's row shows.
        assertTrue(new Select().from(Screen.class).where("name = ?", "AllSet").exists());
        first.pause().stop().destroy();
        // The next start is a new process: no row loaded from the database is left in memory
        java.lang.reflect.Field loaded = Cache.class.getDeclaredField("entities");
        // The cache field is private and static, so it is opened by reflection and read with a
        // null receiver.
        loaded.setAccessible(true);
        ((LruCache<?, ?>) loaded.get(null)).evictAll();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        FormTextFieldContainer username = (FormTextFieldContainer) second.navigationController.getTopController().fields.get("username");
        // With remember_user ticked, the fresh login screen is filled with the username saved in
        // the database.
        assertEquals("alex", username.getFieldValue());
    }

    /** Signed in, a touch sets the inactivity alarms; the first warns, the second logs the user out. */
    @Test
    public void inactivityAlarmsWarnAndThenLogTheSignedInUserOut() throws Exception {
        MainActivity main = signedIn();
        ShadowAlarmManager alarms = touch(main);
        // One touch schedules two alarms: the warning and the logout.
        assertEquals(2, alarms.getScheduledAlarms().size());
        View root = main.getWindow().getDecorView();
        // The first alarm fired must bring the warning, and the second the logout.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await("the warning", () -> texts(root).contains("Hi! Are you still there?"));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await("the logged-out alert", () -> texts(root).contains("You were logged out due to inactivity"));
        assertTrue(main.navigationController.getTopController() instanceof LoginViewController);
        // The logout returns to the login screen and clears the current user.
        assertNull(ApiInstance.currentUser);
    }

    /** A logout (the "logout" selector's alert) ends the inactivity alarms with the session. */
    @Test
    public void aLogoutStopsTheInactivityAlarms() throws Exception {
        MainActivity main = signedInOnAccount();
        View root = main.getWindow().getDecorView();
        ShadowAlarmManager alarms = touch(main);
        click(root, "Sign out");
        click(root, "Log out");
        assertTrue(main.navigationController.getTopController() instanceof LoginViewController);
        // No alarm is left after logging out, so both were cancelled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** A sign-in in app mode registers the device's push token with the backend. */
    @Test
    public void aSignInRegistersTheDeviceForPushes() throws Exception {
        signedIn();
        // The registration body carries the device's push token.
        assertTrue(awaitRequest("push/register").contains("FirebaseToken"));
    }

    /** A touch, which sets the inactivity alarms; returns the alarm manager's shadow. */
    private ShadowAlarmManager touch(MainActivity main) {
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; an
        // ACTION_UP at (1, 1) dispatched through the activity is enough to set the alarms.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aChangedScreenReplacesTheSavedOneAndConditionalFieldsStayWithTheirConditional() throws Exception {
        DbData.initDb(app);
        sdk();
        ApiInstance.data.saveScreens(List.of(screen("{name:'S',fields:[{type:'text',name:'old'}]}")));
        ApiInstance.data.saveScreens(List.of(screen("{name:'S',fields:[{type:'text',name:'new'}],"
                + "conditionals:[{fieldName:'new',value:'y',fields:[{type:'text',name:'extra'}]}]}")));

        // Saving a screen of the same name keeps one row, and its top-level fields are replaced,
        // not added to.
        assertEquals(1, new Select().from(Screen.class).where("name = ?", "S").execute().size());
        Screen saved = ApiInstance.data.getScreenByName("S");
        assertEquals(1, saved.fields.size());
        assertEquals("new", saved.fields.get(0).name);
        // The conditional's field stays under its conditional rather than joining the top-level
        // list, which is why that list still has one entry.
        assertEquals("extra", saved.conditionals.get(0).fields.get(0).name);
    }

    /**
     * org.json accepts the single-quoted strings and unquoted keys used in these test screens.
     */
    private static Screen screen(String json) throws Exception {
        return ScreenParser.parseScreenJson(new JSONObject(json), null, 1);
    }
}
