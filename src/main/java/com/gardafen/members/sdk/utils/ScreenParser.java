/*
 * Builds in-memory Screen object graphs from JSON screen definitions, and loads the definitions
 * bundled under the assets "Screens" folder. parseScreenJson handles one screen. It copies the
 * scalar properties, then passes fields, footer fields, conditionals, dialogs and layouts to
 * helper parsers. Each helper creates a child object, links it back to its owner and appends it to
 * the owner's list. Missing keys take org.json defaults (empty string, 0, false, NaN) instead of
 * failing, and several parsers swallow per-item errors so one bad entry does not stop the rest.
 * loadInitialScreens scans the assets, skips screens already stored for the current app version
 * when not in SDK mode, parses the rest and saves them.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Rule;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.ui.AlignXParent;
import com.gardafen.members.sdk.ui.AlignYParent;
import com.gardafen.members.sdk.ui.AnchorXAlign;
import com.gardafen.members.sdk.ui.AnchorYAlign;
import com.gardafen.members.sdk.ui.BackgroundStyle;
import com.gardafen.members.sdk.ui.EnterAnimationStyle;
import com.gardafen.members.sdk.ui.ExitAnimationStyle;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.ui.TextAlign;
import com.gardafen.members.sdk.ui.TransitionStyle;
import com.gardafen.members.sdk.utils.extensions.JSONUtils;
import com.gardafen.members.sdk.views.Padding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenParser {

    /**
     * Recursively parses one screen object. parentScreen is null for a top-level screen and is the
     * enclosing screen for entries of "childScreens". appVersion is copied to every screen in the
     * tree; loadScreensFromAssets later queries the database on it together with the name.
     */
    public static Screen parseScreenJson(JSONObject screenObj, Screen parentScreen, int appVersion) {
        Screen screen = new Screen();
        screen.parentScreen = parentScreen;
        screen.name = screenObj.optString("name");
        screen.appVersion = appVersion;
        screen.hashCode = Misc.getScreenHash(screenObj);
        screen.timestamp = System.currentTimeMillis();
        screen.identifier = screenObj.optString("identifier");
        // An absent or empty "identifier" falls back to the name, so {"name":"home"} gives
        // identifier "home".
        if (screen.identifier.isEmpty()) {
            screen.identifier = screen.name;
        }
        screen.saveScreen = screenObj.optBoolean("saveScreen");
        screen.title = screenObj.optString("title");

        // Only the "iOS" entry of osController is read; any other keys in that object are ignored.
        JSONObject osController = screenObj.optJSONObject("osController");
        if (osController != null) {
            screen.osController = osController.optString("iOS");
        }

        // progress
        screen.progress = screenObj.optInt("progress", 0);

        // data
        Object data = screenObj.opt("data");
        // opt returns null only when the key is missing, so any present value, including an array
        // or a number, is stored under "screen_data".
        if (data != null) {
            screen.data.put("screen_data", data);
        }

        // backgroundColor
        screen.backgroundColor = screenObj.optString("backgroundColor", "white");
        // The optString default applies only when the key is absent; an explicit empty string is
        // mapped to "white" here as well.
        if (screen.backgroundColor.isEmpty()) {
            screen.backgroundColor = "white";
        }

        // params
        String params = screenObj.optString("params");
        parseParams(params, screen.params);

        // backgroundImage
        screen.backgroundImage = screenObj.optString("backgroundImage");

        // barColor
        screen.barColor = screenObj.optString("barColor");

        // fields
        JSONArray jsFields = screenObj.optJSONArray("fields");
        // Body fields get field.screen and footer fields get field.screenFooter, so each field
        // points at the screen through the link that matches its list.
        parseFields(screen.fields, jsFields, false, screen, null);

        // footerFields
        JSONArray jsFooterFields = screenObj.optJSONArray("footerFields");
        parseFields(screen.footerFields, jsFooterFields, true, screen, null);

        // action
        JSONObject jsAction = screenObj.optJSONObject("action");
        // The screen-level action is owned by the screen and has no field.
        screen.action = parseAction(jsAction, null, screen);

        // conditionals
        JSONArray jsConditionals = screenObj.optJSONArray("conditionals");
        parseConditionals(screen, jsConditionals);

        // hiddenFields
        JSONObject jsHiddenFields = screenObj.optJSONObject("hiddenFields");
        // Each key becomes a hidden Field whose text is the converted value. Any exception, for
        // example a converted value that is not a String, ends the loop, and the hidden fields
        // added before it are kept.
        if (jsHiddenFields != null) {
            try {
                Iterator<String> keys = jsHiddenFields.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    Field f = new Field();
                    f.name = name;
                    Object value = jsHiddenFields.get(name);
                    f.text = (String) JSON.fromJson(value);
                    f.screenHiddenFields = screen;
                    screen.hiddenFields.add(f);
                }
            } catch (Exception e) {
            }
        }

        // childScreens
        JSONArray childScreens = screenObj.optJSONArray("childScreens");
        // Children get this screen as parent and the same appVersion. Entries that are not objects
        // are skipped. Nesting depth is bounded only by the JSON.
        if (childScreens != null) {
            for (int i = 0; i < childScreens.length(); i++) {
                JSONObject childScreen = childScreens.optJSONObject(i);
                if (childScreen != null) {
                    Screen s = parseScreenJson(childScreen, screen, appVersion);
                    screen.childScreens.add(s);
                }
            }
        }

        // dialogs
        JSONArray dialogs = screenObj.optJSONArray("dialogs");
        if (dialogs != null) {
            for (int i = 0; i < dialogs.length(); i++) {
                JSONObject dialog = dialogs.optJSONObject(i);
                if (dialog != null) {
                    // parseDialog appends the dialog to screen.dialogs itself, so nothing is
                    // returned here; parseScreenLayout below works the same way.
                    parseDialog(dialog, screen);
                }
            }
        }

        // screen layout specifications
        JSONArray layouts = screenObj.optJSONArray("screenLayouts");
        if (layouts != null) {
            for (int i = 0; i < layouts.length(); i++) {
                JSONObject layout = layouts.optJSONObject(i);
                if (layout != null) {
                    parseScreenLayout(layout, screen);
                }
            }
        }

        return screen;
    }

    /**
     * Creates one ScreenLayout keyed by "layout-id" and "min-width" (0 when missing), adds its
     * sections in array order, and appends it to screen.screenLayouts.
     */
    private static void parseScreenLayout(JSONObject layout, Screen screen) {
        ScreenLayout screenLayout = new ScreenLayout();
        screenLayout.screen = screen;
        screenLayout.layoutId = layout.optString("layout-id");
        screenLayout.minWidth = layout.optInt("min-width");

        JSONArray sections = layout.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section != null) {
                    parseScreenLayoutSection(section, screenLayout);
                }
            }
        }

        screen.screenLayouts.add(screenLayout);
    }

    /**
     * A section holds only a name and a list converted from the "fields" array by JSON.toList. If
     * that conversion throws, the section is still added, with fields left as Section initialised
     * it.
     */
    private static void parseScreenLayoutSection(JSONObject section, ScreenLayout screenLayout) {
        Section sectionData = new Section();
        sectionData.screenLayout = screenLayout;
        sectionData.name = section.optString("name");

        JSONArray fields = section.optJSONArray("fields");
        if (fields != null) {
            try {
                sectionData.fields = JSON.toList(fields);
            } catch (JSONException ignored) {
            }
        }

        screenLayout.sections.add(sectionData);
    }

    /**
     * Container fields are parsed with no screen or conditional. Their owner link is set to
     * fieldLayout only after parsing, in the loop below.
     */
    public static void parseFieldLayout(JSONObject layout, Field field) {
        FieldLayout fieldLayout = new FieldLayout();
        fieldLayout.field = field;
        fieldLayout.layoutId = layout.optString("layout-id");
        fieldLayout.minWidth = layout.optInt("min-width");

        JSONArray containerFields = layout.optJSONArray("containerFields");
        parseFields(fieldLayout.containerFields, containerFields, false, null, null);
        for (Field f : fieldLayout.containerFields) {
            f.fieldLayout = fieldLayout;
        }

        field.fieldLayouts.add(fieldLayout);
    }

    private static void parseDialog(JSONObject dialog, Screen screen) {
        TDDialog tdDialog = new TDDialog();
        tdDialog.setScreen(screen);
        tdDialog.setName(dialog.optString("name"));

        // transition
        String transition = dialog.optString("transition");
        // fromStringOrNull gives null for a missing or unknown name, and the dialog then keeps its
        // own default. The enter and exit animations below follow the same rule.
        TransitionStyle s = TransitionStyle.Factory.fromStringOrNull(transition);
        if (s != null) {
            tdDialog.setTransition(s);
        }

        // enterAnimation
        String enterAnimation = dialog.optString("enterAnimation");
        EnterAnimationStyle eas = EnterAnimationStyle.Factory.fromStringOrNull(enterAnimation);
        if (eas != null) {
            tdDialog.setEnterAnimation(eas);
        }

        // exitAnimation
        String exitAnimation = dialog.optString("exitAnimation");
        ExitAnimationStyle eas2 = ExitAnimationStyle.Factory.fromStringOrNull(exitAnimation);
        if (eas2 != null) {
            tdDialog.setExitAnimation(eas2);
        }

        // shadeColor
        String shadeColor = dialog.optString("shadeColor");
        if (!TextUtils.isEmpty(shadeColor)) {
            tdDialog.setShadeColor(shadeColor);
        }

        // padding
        tdDialog.setDbPadding(dialog.optString("padding"));
        String pad = tdDialog.getDbPadding();
        if (pad != null && !pad.isEmpty()) {
            Padding padding = new Padding(pad);
            tdDialog.setPadding(padding);
        }

        // duration
        int duration = dialog.optInt("duration");
        tdDialog.setDuration(duration);

        // data
        JSONObject data = dialog.optJSONObject("data");
        tdDialog.setData(data);

        // fields
        JSONArray jsFields = dialog.optJSONArray("fields");
        // Dialog fields have no screen or conditional. Their owner is the dialog, set after
        // parsing.
        parseFields(tdDialog.getFields(), jsFields, false, null, null);
        for (Field f : tdDialog.getFields()) {
            f.dialog = tdDialog;
        }

        // layout
        JSONObject layout = dialog.optJSONObject("layout");
        // parseLayout attaches the layout to the dialog itself, so its return value is not needed.
        // A missing "layout" leaves the dialog without one.
        parseLayout(layout, null, tdDialog);

        screen.dialogs.add(tdDialog);
    }

    /**
     * Each object element becomes a Conditional that is linked to the screen and appended to
     * screen.conditionals in array order. A null or empty array adds nothing.
     */
    private static void parseConditionals(Screen screen, JSONArray jsConditionals) {
        if (jsConditionals == null || jsConditionals.length() == 0) {
            return;
        }

        for (int i = 0; i < jsConditionals.length(); i++) {
            JSONObject cond = jsConditionals.optJSONObject(i);
            if (cond == null) {
                continue;
            }
            Conditional conditional = new Conditional();
            conditional.screen = screen;
            conditional.fieldName = cond.optString("fieldName");
            conditional.type = cond.optString("type");
            conditional.value = cond.optString("value");
            conditional.insertAfter = cond.optString("insertAfter");

            // conditional fields
            JSONArray jsFields = cond.optJSONArray("fields");
            // Conditional fields carry both the screen and their conditional, so they are body
            // fields of the screen that also reference the conditional.
            parseFields(conditional.fields, jsFields, false, screen, conditional);

            screen.conditionals.add(conditional);
        }
    }

    /**
     * Appends one Field per object element, in array order; null or empty arrays and non-object
     * elements add nothing. The target list is passed on, so every field references the list that
     * holds it.
     */
    public static void parseFields(List<Field> fields, JSONArray jsFields, boolean footerFields, Screen screen, Conditional conditional) {
        if (jsFields == null || jsFields.length() == 0) {
            return;
        }
        for (int i = 0; i < jsFields.length(); i++) {
            JSONObject jsField = jsFields.optJSONObject(i);
            if (jsField == null) {
                continue;
            }
            fields.add(parseField(jsField, fields, footerFields, screen, conditional));
        }
    }

    /**
     * Builds one Field with its action, links, options, rules, field layouts and layout, each
     * linked back to the field. It does not add the field to fields; parseFields does that with
     * the returned value.
     */
    public static Field parseField(JSONObject jsField, List<Field> fields, boolean footerFields, Screen screen, Conditional conditional) {
        Field field = new Field();
        field.conditional = conditional;
        if (footerFields) {
            field.screenFooter = screen;
        } else {
            field.screen = screen;
        }
        field.fields = fields;
        field.name = jsField.optString("name");
        field.type = jsField.optString("type");

        JSONObject osController = jsField.optJSONObject("osController");
        if (osController != null) {
            field.osController = osController.optString("iOS");
        }

        field.requestKey = jsField.optString("requestKey");
        field.title = jsField.optString("title");
        field.color = jsField.optString("color");
        field.textColor = jsField.optString("textColor");
        field.image = jsField.optString("image");
        // A field's action is owned by the field, with no screen.
        field.action = parseAction(jsField.optJSONObject("action"), field, null);
        field.text = jsField.optString("text");
        JSONObject accessibility = jsField.optJSONObject("accessibility");
        if (accessibility != null) {
            // If "accessibility" is present but is not an object, optJSONObject returns null and
            // the accessibility label and hint are left unset.
            field.accessibilityLabel = accessibility.optString("label");
            field.accessibilityHint = accessibility.optString("hint");
        }

        // params
        String jsParams = jsField.optString("params");
        parseParams(jsParams, field.params);

        // padding
        field.dbPadding = jsField.optString("padding");
        // A missing "padding" gives "", so padding stays unset.
        if (!field.dbPadding.isEmpty()) {
            field.padding = new Padding(field.dbPadding);
        }

        field.placeholder = jsField.optString("placeholder");

        // links
        JSONArray links = jsField.optJSONArray("links");
        if (links != null) {
            List<Link> field_links = parseLinks(JSONUtils.asJsonObjectList(links), null, field);
            field.links.addAll(field_links);
        }

        // options
        JSONArray jsOptions = jsField.optJSONArray("options");
        parseOptions(field, jsOptions);

        // rules
        JSONArray jsRules = jsField.optJSONArray("rules");
        ScreenParser.parseRules(field, jsRules);

        // data
        Object data = jsField.opt("data");
        // As with screens, any present "data" value is kept as-is under "field_data".
        if (data != null) {
            field.data.put("field_data", data);
        }

        // field layout specifications
        JSONArray fieldLayouts = jsField.optJSONArray("fieldLayouts");
        if (fieldLayouts != null) {
            for (int i = 0; i < fieldLayouts.length(); i++) {
                JSONObject fieldLayout = fieldLayouts.optJSONObject(i);
                if (fieldLayout != null) {
                    parseFieldLayout(fieldLayout, field);
                }
            }
        }

        // layout
        JSONObject layout = jsField.optJSONObject("layout");
        // parseLayout sets field.layout itself. A missing "layout" leaves it unset.
        parseLayout(layout, field, null);

        return field;
    }

    /**
     * Returns null when there is no layout object. Otherwise it links the new Layout both ways
     * with whichever of field and dialog is non-null, then fills it from hyphenated keys.
     */
    public static Layout parseLayout(@Nullable JSONObject jsonLayout, @Nullable Field field, @Nullable TDDialog dialog) {
        if (jsonLayout == null) {
            return null;
        }

        Layout layout = new Layout();
        if (field != null) {
            field.layout = layout;
        }
        if (dialog != null) {
            dialog.setLayout(layout);
        }
        layout.field = field;
        layout.dialog = dialog;
        layout.font = Font.fromValue(jsonLayout.optString("font"));
        layout.textAlign = TextAlign.fromValue(jsonLayout.optString("text-align"));

        // font-size
        double value = jsonLayout.optDouble("font-size");
        // optDouble gives NaN for a missing or non-numeric value, so this check leaves the Layout
        // default untouched. Every numeric key below is handled the same way.
        if (!Double.isNaN(value)) {
            layout.fontSize = (float) value;
        }

        // font-size-max
        value = jsonLayout.optDouble("font-size-max");
        if (!Double.isNaN(value)) {
            layout.fontSizeMax = (float) value;
        }

        layout.backgroundStyle = BackgroundStyle.fromValue(jsonLayout.optString("background-style"));

        // corner-radius
        value = jsonLayout.optDouble("corner-radius");
        if (!Double.isNaN(value)) {
            layout.cornerRadius = (float) value;
        }

        // border-thickness
        value = jsonLayout.optDouble("border-thickness");
        if (!Double.isNaN(value)) {
            layout.borderThickness = (float) value;
        }

        // border-color
        String borderColor = jsonLayout.optString("border-color");
        if (!borderColor.isEmpty()) {
            // The color string is resolved through ApiInstance.appContext at parse time, so that
            // context must exist before a layout with "border-color" is parsed.
            layout.borderColor = ColorUtils.colorForColorString(ApiInstance.appContext, borderColor);
        }

        // align-x-parent
        layout.alignXParent = AlignXParent.fromValue(jsonLayout.optString("align-x-parent"));

        // align-y-parent
        layout.alignYParent = AlignYParent.fromValue(jsonLayout.optString("align-y-parent"));

        // anchor-x-to
        String anchorXTo = jsonLayout.optString("anchor-x-to");
        // An empty anchor id becomes null, so "no anchor" is always null rather than "". Every
        // anchor-*-to key below follows this rule.
        layout.anchorXTo = anchorXTo.isEmpty() ? null : anchorXTo;

        // anchor-x-align
        layout.anchorXAlign = AnchorXAlign.fromValue(jsonLayout.optString("anchor-x-align"));

        // anchor-y-to
        String anchorYTo = jsonLayout.optString("anchor-y-to");
        layout.anchorYTo = anchorYTo.isEmpty() ? null : anchorYTo;

        // anchor-y-align
        layout.anchorYAlign = AnchorYAlign.fromValue(jsonLayout.optString("anchor-y-align"));

        // anchor-left-to-left
        String anchorLeftToLeft = jsonLayout.optString("anchor-left-to-left");
        layout.anchorLeftToLeft = anchorLeftToLeft.isEmpty() ? null : anchorLeftToLeft;

        // anchor-left-to-right
        String anchorLeftToRight = jsonLayout.optString("anchor-left-to-right");
        layout.anchorLeftToRight = anchorLeftToRight.isEmpty() ? null : anchorLeftToRight;

        // anchor-right-to-right
        String anchorRightToRight = jsonLayout.optString("anchor-right-to-right");
        layout.anchorRightToRight = anchorRightToRight.isEmpty() ? null : anchorRightToRight;

        // anchor-right-to-left
        String anchorRightToLeft = jsonLayout.optString("anchor-right-to-left");
        layout.anchorRightToLeft = anchorRightToLeft.isEmpty() ? null : anchorRightToLeft;

        // anchor-top-to-top
        String anchorTopToTop = jsonLayout.optString("anchor-top-to-top");
        layout.anchorTopToTop = anchorTopToTop.isEmpty() ? null : anchorTopToTop;

        // anchor-top-to-bottom
        String anchorTopToBottom = jsonLayout.optString("anchor-top-to-bottom");
        layout.anchorTopToBottom = anchorTopToBottom.isEmpty() ? null : anchorTopToBottom;

        // anchor-bottom-to-bottom
        String anchorBottomToBottom = jsonLayout.optString("anchor-bottom-to-bottom");
        layout.anchorBottomToBottom = anchorBottomToBottom.isEmpty() ? null : anchorBottomToBottom;

        // anchor-bottom-to-top
        String anchorBottomToTop = jsonLayout.optString("anchor-bottom-to-top");
        layout.anchorBottomToTop = anchorBottomToTop.isEmpty() ? null : anchorBottomToTop;

        // visible
        layout.visible = jsonLayout.optBoolean("visible", true);

        // width
        layout.width = Size.fromValue(jsonLayout.optString("width"));

        // height
        layout.height = Size.fromValue(jsonLayout.optString("height"));

        // aspect-ratio
        value = jsonLayout.optDouble("aspect-ratio");
        if (!Double.isNaN(value)) {
            layout.aspectRatio = (float) value;
        }

        // background-color
        String backgroundColor = jsonLayout.optString("background-color");
        layout.backgroundColor = backgroundColor.isEmpty() ? null : backgroundColor;

        // below-multiple
        JSONArray belowMultiple = jsonLayout.optJSONArray("below-multiple");
        if (belowMultiple != null) {
            try {
                // A conversion failure is logged and leaves belowMultiple unset.
                layout.belowMultiple = JSON.toList(belowMultiple);
            } catch (JSONException e) {
                Logger.TDLogE(ScreenParser.class, "error: " + e.getMessage());
            }
        }

        // inner-padding, falling back to image-padding
        String innerPadding = "";
        // has() tests presence only, so an "inner-padding" key wins even when empty. For example,
        // {"inner-padding":"","image-padding":"4"} gives no innerPadding.
        if (jsonLayout.has("inner-padding")) {
            innerPadding = jsonLayout.optString("inner-padding");
        } else if (jsonLayout.has("image-padding")) {
            innerPadding = jsonLayout.optString("image-padding");
        }
        if (!innerPadding.isEmpty()) {
            layout.innerPadding = new Padding(innerPadding);
        }

        // wireframe
        String wireframe = jsonLayout.optString("wireframe");
        layout.wireframe = wireframe.isEmpty() ? null : wireframe;

        // letter-spacing
        value = jsonLayout.optDouble("letter-spacing");
        if (!Double.isNaN(value)) {
            layout.letterSpacing = (float) value;
        }

        // line-height
        value = jsonLayout.optDouble("line-height");
        if (!Double.isNaN(value)) {
            layout.lineHeight = (float) value;
        }

        // elevation
        value = jsonLayout.optDouble("elevation");
        if (!Double.isNaN(value)) {
            layout.elevation = (float) value;
        }

        return layout;
    }

    /**
     * Appends the pipe-separated parts to paramList without clearing it; an empty string adds
     * nothing. String.split drops trailing empty parts, so "a||b|" appends "a", "", "b".
     */
    private static void parseParams(String paramString, ArrayList<String> paramList) {
        if (paramString.isEmpty()) {
            return;
        }
        String[] params = paramString.split("\\|");
        for (String s : params) {
            paramList.add(s);
        }
    }

    /**
     * Each element becomes one option. A string gives a text-only option, and an object gives the
     * full set of properties. Any other type still adds an option that carries only its field
     * link. An exception skips just that element.
     */
    public static void parseOptions(Field field, JSONArray options) {
        if (options == null) {
            return;
        }

        for (int i = 0; i < options.length(); i++) {
            try {
                Object optionObj = options.get(i);
                if (optionObj == null) {
                    continue;
                }
                FieldOption option = new FieldOption();
                option.field = field;

                if (optionObj instanceof String) {
                    option.text = (String) optionObj;
                } else if (optionObj instanceof JSONObject) {
                    JSONObject optionJsonObject = (JSONObject) optionObj;
                    option.text = optionJsonObject.optString("text");
                    option.value = optionJsonObject.optString("value");
                    option.description = optionJsonObject.optString("description");
                    option.name = optionJsonObject.optString("name");
                    // selected is false unless present and true; a missing score becomes 0.
                    option.selected = optionJsonObject.optBoolean("selected", false);
                    option.score = optionJsonObject.optInt("score");

                    JSONObject accessibility = optionJsonObject.optJSONObject("accessibility");
                    if(accessibility != null) {
                        option.accessibilityLabel = accessibility.optString("label");
                    }

                    JSONObject jsOptionAction = optionJsonObject.optJSONObject("action");
                    // An option's action is owned by the field, not by the option.
                    option.action = parseAction(jsOptionAction, field, null);

                    // option links
                    JSONArray optionLinks = optionJsonObject.optJSONArray("links");
                    if (optionLinks != null) {
                        List<Link> links = parseLinks(JSONUtils.asJsonObjectList(optionLinks), option, null);
                        option.links.addAll(links);
                    }
                }

                field.options.add(option);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null for a null list. Otherwise it returns a new list with one Link per non-null
     * object, in order. Callers here pass either an option or a field as owner and null for the
     * other.
     */
    public static List<Link> parseLinks(List<JSONObject> jsLinks, FieldOption option, Field field) {
        if (jsLinks == null) {
            return null;
        }
        List<Link> links = new ArrayList<>();
        for (JSONObject jsLink : jsLinks) {
            if (jsLink == null) {
                continue;
            }

            Link link = new Link();
            link.fieldOption = option;
            link.field = field;
            link.range = jsLink.optString("range");
            link.string = jsLink.optString("string");
            link.url = jsLink.optString("url");
            links.add(link);
        }
        return links;
    }

    /**
     * Each object element becomes a Rule holding type, score (0 when missing), comparator and its
     * question list, and is appended to field.rules. Non-object elements are skipped.
     */
    private static void parseRules(Field field, JSONArray rules) {
        if (rules == null) {
            return;
        }

        int L = rules.length();
        for (int i = 0; i < L; i++) {
            JSONObject jsonRule;
            jsonRule = rules.optJSONObject(i);
            if (jsonRule == null) {
                continue;
            }

            List<String> questions = new ArrayList<>();
            JSONArray jsQuests = jsonRule.optJSONArray("questions");
            if (jsQuests != null) {
                int qL = jsQuests.length();
                for (int j = 0; j < qL; j++) {
                    try {
                        // toString turns each element into text, so the number 3 becomes "3". A
                        // failing element is logged and skipped, and the rest are kept.
                        questions.add(jsQuests.get(j).toString());
                    } catch (JSONException e) {
                        Logger.TDLogE(ScreenParser.class, "parseRules, questions parsing error: " + e.getMessage());
                    }
                }
            }
            Rule rule = new Rule(jsonRule.optString("type"), jsonRule.optInt("score"), jsonRule.optString("comparator"), questions, field);
            field.rules.add(rule);
        }
    }

    /**
     * Public entry point that builds an action with no field or screen owner.
     */
    public static Action parseAction(JSONObject jsAction) {
        return parseAction(jsAction, null, null);
    }

    private static Action parseAction(JSONObject jsAction, Field field, Screen screen) {


        if (jsAction == null) {
            return null;
        }

        Action action = new Action();
        action.type = jsAction.optString("type");
        action.value = jsAction.optString("value");
        // needsValidation is false unless present and true.
        action.needsValidation = jsAction.optBoolean("needsValidation", false);
        action.field = field;
        action.data = jsAction.optJSONObject("data");
        action.method = jsAction.optString("method");
        action.screen = screen;
        action.trackingKey = jsAction.optString("trackingKey");

        String preNavigation = jsAction.optString("preNavigation");
        // Both navigation lists use the same pipe-separated format as params. For example, "a|b"
        // appends two entries.
        parseParams(preNavigation, action.preNavigation);
        String postNavigation = jsAction.optString("postNavigation");
        parseParams(postNavigation, action.postNavigation);

        return action;
    }


    /**
     * Paths are relative to the assets root, such as "Screens/home.json". Returns the screens that
     * parsed successfully, out of those that need loading.
     */
    public static List<Screen> loadScreensFromAssets(String[] screens, Context context, int appVersion) {

        List<Screen> preloadedScreens = new ArrayList<>();

        String[] screensToLoad;


        // Handle differently between SDK and Remote-Screen Controlled
        List<String> newScreensToLoad = new ArrayList<>();

        // Outside SDK mode, each path is checked against stored screens inside one database
        // transaction. In SDK mode, every given path is parsed.
        if (!Misc.isSdk()) {
            ActiveAndroid.beginTransaction();

            try {

                // Check if screens already exist
                for (String str : screens) {

                    // If the name doesn't already exist then it's a new screen, load it
                    int start = str.replace(".json", "").lastIndexOf("/");
                    int end = str.replace(".json", "").length();
                    String screenName = str.replace(".json", "").substring(start + 1, end);

                    // A match needs both name and appVersion, so a screen stored only for another
                    // version is loaded again.
                    if (!new Select().from(Screen.class).where("name = ? AND appVersion = ?", screenName, appVersion).exists()) {
                        newScreensToLoad.add(str);
                    }
                }

                // endTransaction in finally closes the transaction even when a query throws.
                // Marking success first makes that close commit the transaction rather than roll
                // it back.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } else {
            newScreensToLoad.addAll(Arrays.asList(screens));
        }

        // Cleanup previous version user data
        if ((DatabaseHelper.upgradedFrom) != -1 && (DatabaseHelper.upgradedFrom < 4)) {
            ApiInstance.data.deleteUsers();
        }

        // Load screens that need to be loaded
        screensToLoad = newScreensToLoad.toArray(new String[]{});
        for (String screenName : screensToLoad) {

            Screen screenObj = null;
            try {
                // A failure reading or parsing a file is logged, and that screen is left out of
                // the result. screenName here holds the asset path, not the derived name.
                screenObj = ScreenParser.parseScreenJson(new JSONObject(Misc.loadFileFromAssets(context, screenName)), null, appVersion);
            } catch (Exception e) {
                Logger.TDLogE(ScreenParser.class, "exception: " + e.getMessage());
            }
            if (screenObj != null) {
                preloadedScreens.add(screenObj);
            }
        }

        return preloadedScreens;
    }


    /**
     * Load all initial screens from the Assets sub-folder and save them in the database
     */
    public static synchronized void loadInitialScreens(Context ctx) {
        // get list of initial screens
        String[] scannedScreensList = getInitialScreensList(ctx);

        // The build version code serves as appVersion, so screens already stored for this build
        // are not parsed again. Because the method is synchronized, concurrent calls run one at a
        // time.
        List<Screen> initialScreens = loadScreensFromAssets(scannedScreensList, ctx, Misc.getBuildVersionCode(ctx));

        // save screens in the database
        ApiInstance.data.saveScreens(initialScreens);
    }

    /**
     * An IOException during the scan is swallowed. The paths collected before it are returned,
     * possibly none.
     */
    private static String[] getInitialScreensList(Context ctx) {
        ArrayList a = new ArrayList<String>();
        String[] ret;
        try {
            scanScreensDir(ctx, "Screens", a);
        } catch (IOException e) {
        }
        ret = (String[]) a.toArray(new String[0]);
        return ret;
    }

    /**
     * Walks the folder depth-first and appends full asset paths to rets in listing order.
     */
    private static void scanScreensDir(Context ctx, String dirName, ArrayList<String> rets) throws IOException {
        AssetManager am = ctx.getAssets();
        String[] fileNames = am.list(dirName);
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];

            // anything that isn't a .json file is treated as a sub-directory
            if (fileName.endsWith(".json")) {
                // The path keeps its folder prefix, for example "Screens/sub/home.json".
                rets.add(dirName + "/" + fileName);
            } else {
                scanScreensDir(ctx, dirName + "/" + fileName, rets);
            }
        }
    }


}
