/*
 * Checks how a screen reply is parsed into Screen, Field, ScreenLayout and FieldLayout objects and
 * how MainActivity lays it out. The show helper makes no backend call: it places the reply in the
 * static field MainActivity reads, builds and starts the activity, and returns the top controller.
 * The tests then inspect that controller's screenData and views. The replies use single-quoted
 * JSON, which org.json's parser accepts.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import java.time.Duration;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** A screen's JSON (fields, links, screen and field layouts) is parsed and shown as laid out. */
public class ScreenParserTest extends SdkTest {
    /** Hands a server reply to MainActivity as the SDK's route methods do, and starts it. */
    private BaseViewController show(String reply) throws Exception {
        // sdk() resets the base URL and API key used by later calls, such as the URL action's
        // POST; its return value is not needed.
        sdk();
        // The parsed reply is stored where MainActivity reads the server's answer when it is
        // created, so it must be set before the activity is built.
        ApiInstance.sdkUrlResponse = new URLResponse(null, new JSONObject(reply));
        // The activity is built directly without waiting for a started intent, and setup runs it
        // through create, start and resume.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((MainActivity) main).navigationController.getTopController();
    }

    @Test
    public void screenLayoutOrdersTheFieldsAndContainersShowTheirFieldLayout() throws Exception {
        // The tablet layout asks for a min-width of 600 and the phone layout sets none, which
        // counts as 0. The rendered order checked below is the phone order: card, second, first.
        BaseViewController vc = show("{'show_screens':true,'screens':[{'name':'Laid','osController':{'iOS':'BaseViewController'},"
                + "'fields':[{'type':'text','name':'first','title':'First'},"
                + "{'type':'text','name':'second','title':'Read the terms','links':[{'string':'terms','url':'https://example.org/terms','range':'9,5'}]},"
                + "{'type':'container','name':'card','fieldLayouts':[{'layout-id':'card-main','min-width':320,"
                + "  'containerFields':[{'type':'text','name':'inside','title':'Inside card'}]}]}],"
                + "'screenLayouts':[{'layout-id':'tablet','min-width':600,'sections':[{'name':'main','fields':['first','second','card']}]},"
                + "  {'layout-id':'phone','sections':[{'name':'main','fields':['card','second','first']}]}]}]}");

        // The baseline layout (min-width 0) puts the container first and "first" last
        String shown = texts(vc.screenItemsContainer);
        // indexOf gives -1 for a missing text. A missing Read the terms or First already fails the
        // later comparisons, so only the card's text needs the explicit presence check.
        assertTrue(shown, shown.indexOf("Inside card") >= 0 && shown.indexOf("Inside card") < shown.indexOf("Read the terms")
                && shown.indexOf("Read the terms") < shown.indexOf("First"));

        Screen screen = vc.screenData;
        ScreenLayout tablet = screen.screenLayouts.get(0);
        // Joining the parsed values into one string compares layout-id, min-width, section name
        // and field list at once; List.toString prints the list as [first, second, card].
        assertEquals("tablet 600 main [first, second, card]", tablet.layoutId + " " + tablet.minWidth + " "
                + tablet.sections.get(0).name + " " + tablet.sections.get(0).fields);
        assertEquals(Arrays.asList("card", "second", "first"), screen.screenLayouts.get(1).sections.get(0).fields);
        Field second = Field.getFieldByName(screen.fields, "second");
        // A link keeps its string, url and range as given, with the range left as the raw string.
        assertEquals("terms https://example.org/terms 9,5", second.links.get(0).string + " " + second.links.get(0).url + " " + second.links.get(0).range);
        FieldLayout card = Field.getFieldByName(screen.fields, "card").fieldLayouts.get(0);
        assertEquals("card-main 320 inside", card.layoutId + " " + card.minWidth + " " + card.containerFields.get(0).name);
        // Each container field refers back to the FieldLayout that holds it, and that back
        // reference must equal the parsed layout.
        assertEquals(card, card.containerFields.get(0).fieldLayout);
    }

    @Test
    public void aContainerFieldLaidOutAsNotVisibleIsNotShown() throws Exception {
        // The container's second field sets layout visible to false, and the container layout
        // gives no min-width.
        BaseViewController vc = show("{'show_screens':true,'screens':[{'name':'Card','osController':{'iOS':'BaseViewController'},"
                + "'fields':[{'type':'container','name':'card','fieldLayouts':[{'layout-id':'card-main',"
                + "  'containerFields':[{'type':'text','name':'shown','title':'Shown part'},"
                + "  {'type':'text','name':'kept','title':'Kept back','layout':{'visible':false}}]}]}]}]}");

        String shown = texts(vc.screenItemsContainer);
        // texts skips every view that is not VISIBLE, so the hidden field's title is absent
        // whether it is GONE or INVISIBLE.
        assertTrue(shown, shown.contains("Shown part") && !shown.contains("Kept back"));
    }

    @Test
    public void aFieldWithANullAccessibilityStillShowsItsScreen() throws Exception {
        // A JSON null for accessibility must not stop the field or its screen from being shown.
        BaseViewController vc = show("{'show_screens':true,'screens':[{'name':'Plain','osController':{'iOS':'BaseViewController'},"
                + "'fields':[{'type':'text','name':'first','title':'First','accessibility':null}]}]}");

        assertTrue(texts(vc.screenItemsContainer).contains("First"));
    }

    @Test
    public void aUrlActionPostsTheScreensHiddenFieldsAndTheActionsData() throws Exception {
        BaseViewController vc = show("{'show_screens':true,'screens':[{'name':'Form','osController':{'iOS':'BaseViewController'},"
                + "'hiddenFields':{'case_id':'77','channel':'sdk'},"
                + "'fields':[{'type':'callToActionButton','name':'send','title':'Send',"
                + "  'action':{'type':'url','value':'/account/save','data':{'reason':'rash'}}}]}]}");

        // performClick runs the button's url action but does not wait for background calls the way
        // click does, so awaitRequest polls until the POST is logged.
        vc.fields.get("send").performClick();
        String post = awaitRequest("account/save");
        // The logged line starts with the method, and one body must hold both the screen's
        // hiddenFields and the action's data.
        assertTrue(post, post.startsWith("POST") && post.contains("\"case_id\":\"77\"")
                && post.contains("\"channel\":\"sdk\"") && post.contains("\"reason\":\"rash\""));
    }
}
