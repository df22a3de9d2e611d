/*
 * Persists the SDK's screen definitions, geofencing campaigns, credentials, users and palettes in
 * a local ActiveAndroid database opened through SQLCipher, and rebuilds full object graphs from
 * it. Saving walks a screen tree top-down, flattening lists, JSON and Java objects into db*
 * columns and storing each row before the children that point to it. Loading reverses this in
 * prepareDbScreen and prepareDbFields, which re-query child rows and turn the db* columns back
 * into in-memory values. In in-memory mode, screens flagged as holding sensitive data skip the
 * database and live in the data manager's maps, which lookups check first. initDb must run before
 * any other call: it installs this class as ApiInstance.data and derives the database key from the
 * Android keystore before ActiveAndroid is initialized.
 */
package com.gardafen.members.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;

import androidx.annotation.Nullable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.android.gms.common.util.CollectionUtils;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Rule;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.data.palette.PalettePropertyDbModel;
import com.gardafen.members.sdk.data.palette.TDPalette;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.extensions.ScreenUtils;
import com.gardafen.members.sdk.views.Padding;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database-backed Data implementation; most methods work on the caller's thread, while
 * purgeOnLogout and purgeFlow hand their deletes to low-priority background threads.
 */
public final class DbData extends Data {

    public static final boolean NO_DB = false;

    @Override
    public User currentUser() {
        // executeSingle yields the first User row, or null when none is stored; the result also
        // replaces ApiInstance.currentUser, so a null return clears it.
        User currentUser = new Select().from(User.class).executeSingle();
        ApiInstance.currentUser = currentUser;
        return currentUser;
    }

    @Override
    public Screen getScreenByName(final String name) {
        if (name != null && !name.isEmpty()) {
            // A cached screen wins over database rows with the same name, so a name present in
            // secureScreenByNames is never looked up in the table.
            if (ApiInstance.dataManager.secureScreenByNames.containsKey(name)) {
                return ApiInstance.dataManager.secureScreenByNames.get(name);
            }
            // Several rows can share a name, for example with different identifiers; sorting by
            // timestamp ascending and taking the last element returns the newest, e.g. timestamps
            // 10, 25, 17 sort to 10, 17, 25 and the row stamped 25 is chosen.
            final List<Screen> cursor = new Select().from(Screen.class).where("name = ?", name).orderBy("timestamp ASC").execute();

            if (cursor == null || cursor.size() == 0) {
                return null;
            }

            final Screen screen = cursor.get(cursor.size() - 1);
            // A queried row holds only its own columns; prepareDbScreen loads its children and
            // restores the db* columns before the screen is handed out.
            prepareDbScreen(screen);

            final boolean hasAction = screen.action != null;
            final String action = hasAction ? " action: " + screen.action.type + " : " + screen.action.value : "";
            Logger.TDLogV(this, " getScreenByName: " + screen.name + " | " + screen.identifier + " | " + screen.osController + " | " + action + " | " + screen.hashCode);

            return screen;
        }

        return null;
    }

    @Override
    public void saveScreens(final List<Screen> screens) {
        // All screens of the list are written in one transaction: if any save throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the database writes of
        // the whole batch.
        ActiveAndroid.beginTransaction();
        try {
            for (final Screen screen : screens) {
                saveScreenToDbInternal(screen);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public List<GeoCampaign> getGeoCampaigns() {
        final List<GeoCampaign> activeCampaignList = new ArrayList<>();

        // Nothing is written here; the transaction only wraps the campaign query and the
        // per-campaign child queries.
        ActiveAndroid.beginTransaction();
        try {
            final List<GeoCampaign> campaigns = new Select().from(GeoCampaign.class).execute();

            for (final GeoCampaign geoCampaign : campaigns) {
                // Geofences and notifications sit in their own tables, so the in-memory lists are
                // filled from those queries, and each notification action then gets its JSON data
                // restored from dbData.
                geoCampaign.geofences = geoCampaign.dbGeofences();
                geoCampaign.notifications = geoCampaign.dbNotifications();
                for (final Notification notification : geoCampaign.notifications) {
                    final Action action = notification.action;
                    if (action != null && action.dbData != null) {
                        deSerializeActionData(action);
                    }
                }
                activeCampaignList.add(geoCampaign);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return activeCampaignList;
    }

    @Override
    public Notification getNotificationByName(final String campaignName) {
        if (campaignName != null && !campaignName.isEmpty()) {
            // The value is matched against the notification table's name column; with several
            // matches only the first row is returned.
            final Notification notification = new Select().from(Notification.class).where("name = ?", campaignName).executeSingle();
            if (notification == null) {
                return null;
            }
            // The notification payload is restored from its dbData bytes before the action's JSON
            // text is parsed.
            notification.setData(deSerializeData(notification.dbData));
            final Action action = notification.action;
            if (action != null && action.dbData != null) {
                deSerializeActionData(action);
            }
            return notification;
        }
        return null;
    }

    @Override
    public List<MonitoredGeofence> getMonitoredGeofences() {
        // Rows are returned as stored; no child lists are loaded for them.
        return new Select().from(MonitoredGeofence.class).execute();
    }

    @Override
    public TDGeofence getGeofenceById(final String geofenceId) {
        if (geofenceId != null && !geofenceId.isEmpty()) {
            // Matches the geofence_id column rather than the row id, returning the first match or
            // null.
            final TDGeofence geofence = new Select().from(TDGeofence.class).where("geofence_id = ?", geofenceId).executeSingle();
            if (geofence == null) {
                return null;
            }
            return geofence;
        }
        return null;
    }

    @Override
    public GeoCampaign getGeoCampaignByName(final String campaignName) {
        if (campaignName != null && !campaignName.isEmpty()) {
            final GeoCampaign campaign = new Select().from(GeoCampaign.class).where("name = ?", campaignName).executeSingle();
            if (campaign == null) {
                return null;
            }
            // Only the child lists are filled; notification action JSON is not parsed here, unlike
            // getGeoCampaigns and getNotificationByName.
            campaign.notifications = campaign.dbNotifications();
            campaign.geofences = campaign.dbGeofences();
            return campaign;
        }
        return null;
    }

    @Override
    public void updateGeoCampaign(final GeoCampaign geoCampaign, final List<Notification> notifications) {
        //Delete all old notifications
        for (final Notification notification : geoCampaign.notifications) {
            // A notification without a row id was never stored, so there is no row to delete for
            // it.
            if (notification.getId() == null) {
                continue;
            }

            final Action action = notification.action;
            if (action != null) {
                // The action lives in its own row, so it is deleted together with its
                // notification.
                action.delete();
            }
            notification.delete();
        }

        // The old list must be cleared from the database first, because the loop above walks the
        // previous list; from here on the campaign points at the new notifications.
        geoCampaign.notifications = notifications;
        // Only the updated column is rewritten, selected by campaign name, with the value already
        // held in updatedDate; the campaign row itself is not re-saved.
        new Update(GeoCampaign.class).set("updated = " + geoCampaign.updatedDate).where("name = ?", geoCampaign.name).execute();

        //Save All new notifications
        for (final Notification notification : geoCampaign.notifications) {
            // Each new notification is linked to the campaign, and its action is saved before the
            // notification so the notification row can refer to a stored action.
            notification.campaign = geoCampaign;
            final Action action = notification.action;
            if (action != null) {
                if (action.data != null) {
                    // Action JSON is stored as its UTF-8 text bytes, the same form
                    // deSerializeActionData reads back.
                    action.dbData = action.data.toString().getBytes(Charset.forName("UTF-8"));
                }
                action.save();
            }
            notification.save();
        }
    }

    @Override
    public void deleteGeoCampaign(final GeoCampaign campaign) {
        if (campaign == null) {
            return;
        }

        // The whole cascade runs in one transaction, so a failure partway leaves the campaign, its
        // notifications and its geofences in place.
        ActiveAndroid.beginTransaction();
        try {
            // Children are re-read from the database instead of taken from campaign.notifications,
            // so rows are found even when the in-memory lists were never filled.
            final List<Notification> notificationsDb = campaign.dbNotifications();
            for (final Notification notification : notificationsDb) {
                if (notification.getId() == null) {
                    continue;
                }

                final Action action = notification.action;
                if (action != null) {
                    action.delete();
                }

                notification.delete();
            }

            final List<TDGeofence> geofencesDb = campaign.dbGeofences();
            for (final TDGeofence geofence : geofencesDb) {
                if (geofence.getId() == null) {
                    continue;
                }

                geofence.delete();
            }

            // The campaign row is deleted last, after every row that points to it.
            campaign.delete();

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void saveGeoCampaign(final GeoCampaign campaign) {
        // No transaction is opened here: an exception stops the remaining saves and is swallowed,
        // and rows saved before it stay in the database.
        try {
            // The campaign row is stored before its notifications and geofences so they can refer
            // to it.
            campaign.save();
            for (final Notification notification : campaign.notifications) {
                final Action action = notification.action;
                if (action != null) {
                    if (action.data != null) {
                        action.dbData = action.data.toString().getBytes(Charset.forName("UTF-8"));
                    }
                    action.save();
                }
                notification.save();
            }
            for (final TDGeofence geofence : campaign.geofences) {
                geofence.save();
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Turns a screen row into a full object graph by querying each child list and restoring each
     * db* column, recursing into child screens and passing every nested field list through
     * prepareDbFields.
     */
    private void prepareDbScreen(final Screen screen) {
        screen.params = deSerializeStrings(screen.dbParams);

        //Set Child
        screen.childScreens = screen.dbChildScreens();
        // Children are prepared depth-first, so each child's own children, fields and dialogs are
        // loaded before the parent continues with its fields.
        for (final Screen childScreen : screen.childScreens) {
            prepareDbScreen(childScreen);
        }

        screen.fields = screen.dbFields();
        prepareDbFields(screen.fields);
        // Fields that belong to a conditional are removed from the screen's own field list
        for (int i = 0; i < screen.fields.size(); i++) {
            final Field field = screen.fields.get(i);
            if (field.conditional != null) {
                screen.fields.remove(field);
                // Stepping i back after a removal keeps the next field from being skipped: with
                // fields A, B(conditional), C, removing B at i=1 moves C to index 1, and i-- makes
                // the loop test index 1 again.
                i--;
            }
        }

        screen.footerFields = screen.dbFooterFields();
        prepareDbFields(screen.footerFields);

        screen.hiddenFields = screen.dbHiddenFields();
        prepareDbFields(screen.hiddenFields);

        // Fields dropped from screen.fields above are reachable again through their conditional,
        // whose own field list is loaded and prepared here.
        screen.conditionals = screen.dbConditionals();
        for (final Conditional conditional : screen.conditionals) {
            conditional.fields = conditional.dbFields();
            prepareDbFields(conditional.fields);
        }

        screen.dialogs = screen.dbDialogs();
        for (final TDDialog dialog : screen.dialogs) {
            dialog.setFields(dialog.dbFields());
            prepareDbFields(dialog.getFields());
            deSerializeDialogData(dialog);
            // A dialog's layout is found through the dialog column that holds the dialog's row id,
            // then its stored strings are turned back into Size, list and Padding values.
            final Layout layout = new Select().from(Layout.class).where("dialog = ?", dialog.getId()).executeSingle();
            dialog.setLayout(layout);
            prepareDbLayout(dialog.getLayout());
        }

        final Action action = screen.action;
        if (action != null && action.dbData != null) {
            deSerializeActionData(action);
        }
        screen.data = deSerializeData(screen.dbData);

        screen.screenLayouts = screen.dbScreenLayouts();
        for (final ScreenLayout screenLayout : screen.screenLayouts) {
            // Section field lists are stored as one pipe-joined string and split back into a list
            // here.
            screenLayout.sections = screenLayout.dbSections();
            for (final Section section : screenLayout.sections) {
                section.fields = deSerializeStrings(section.dbFields);
            }
        }
    }

    /**
     * Prepares each field in place and recurses into fields nested in field layouts, so one call
     * can walk several levels of container fields.
     */
    @Override
    public void prepareDbFields(final List<Field> fields) {
        for (final Field field : fields) {
            field.params = deSerializeStrings(field.dbParams);
            field.links = field.dblinks();
            field.options = field.dbOptions();
            field.rules = field.dbRules();
            // Option actions carry the same three stored parts as field actions: JSON data plus
            // the pre- and post-navigation lists.
            for (final FieldOption option : field.options) {
                option.links = option.dbLinks();
                final Action action = option.action;
                if (action != null) {
                    if (action.dbData != null) {
                        deSerializeActionData(action);
                    }
                    action.preNavigation = deSerializeStrings(action.dbPreNavigation);
                    action.postNavigation = deSerializeStrings(action.dbPostNavigation);
                }
            }
            for (final Rule rule : field.rules) {
                rule.setQuestions(deSerializeStrings(rule.dbQuestions));
            }
            // dbPadding is read without a null check, so every stored field needs a non-null
            // padding string; an empty string leaves padding as it was.
            if (!field.dbPadding.isEmpty()) {
                field.padding = new Padding(field.dbPadding);
            }

            final Action action = field.action;
            if (action != null) {
                if (action.dbData != null) {
                    deSerializeActionData(action);
                }
                action.preNavigation = deSerializeStrings(action.dbPreNavigation);
                action.postNavigation = deSerializeStrings(action.dbPostNavigation);
            }
            field.params = deSerializeStrings(field.dbParams);
            field.data = deSerializeData(field.dbData);
            // Layout rows point at their field through the field column, so the layout is looked
            // up by this field's row id.
            field.layout = new Select().from(Layout.class).where("field = ?", field.getId()).executeSingle();
            prepareDbLayout(field.layout);
            field.fieldLayouts = field.dbFieldLayouts();
            for (final FieldLayout fieldLayout : field.fieldLayouts) {
                // Container fields go through the same method recursively, which covers any depth
                // of nested layouts.
                fieldLayout.containerFields = fieldLayout.dbContainerFields();
                prepareDbFields(fieldLayout.containerFields);
            }
        }
    }

    /**
     * Parses the UTF-8 bytes as a JSONObject; bytes that are not valid JSON object text leave
     * action.data unchanged instead of failing the load.
     */
    private static void deSerializeActionData(final Action action) {
        try {
            action.data = new JSONObject(new String(action.dbData, "UTF-8"));
        } catch (final Exception ignored) {
            //Ignored
        }
    }

    /**
     * Same parsing for dialog data; null or malformed bytes raise an exception that is ignored, so
     * the dialog keeps its previous data.
     */
    private static void deSerializeDialogData(final TDDialog tdDialog) {
        try {
            tdDialog.setData(new JSONObject(new String(tdDialog.getDbData(), "UTF-8")));
        } catch (final Exception ignored) {
            //Ignored
        }
    }

    /**
     * Reverse of serializeStrings: splits on every pipe, so "a|b|c" gives [a, b, c], and null or
     * empty input gives an empty list. String.split drops trailing empty strings, so "a|" gives
     * just [a].
     */
    private static ArrayList<String> deSerializeStrings(final String serializedData) {
        final ArrayList<String> data = new ArrayList<>();
        if (serializedData != null && !serializedData.isEmpty()) {
            data.addAll(Arrays.asList(serializedData.split("\\|")));
        }
        return data;
    }

    private void saveScreenToDbInternal(final Screen base) {
        if (base == null) {
            return;
        }

        // In in-memory mode, screens tagged TDScreenOptionHasSensitiveData go to the data
        // manager's maps and are not written to the database; their child screens are not visited
        // from here either.
        if (base.params.contains("TDScreenOptionHasSensitiveData") && ApiInstance.dataManager.dataInMemory) {
            ApiInstance.dataManager.saveScreenToMemory(base);
            return;
        }

        // A row with the same name, identifier, hashCode and appVersion means nothing changed, so
        // the save is skipped, children included. A hashCode of '-1' never matches, so such
        // screens are always rewritten.
        if (new Select().from(Screen.class).where("name = ? AND identifier = ? AND hashCode = ? AND appVersion = ? AND hashCode != '-1'", base.name, base.identifier, base.hashCode, base.appVersion).exists()) {
            return;
        }

        // An older row under the same name and identifier is deleted with its whole child tree
        // before the new one is written, so this path keeps one row per name and identifier pair.
        if (new Select().from(Screen.class).where("name = ? AND identifier = ?", base.name, base.identifier).exists()) {
            deleteScreenFromDbInternal(new Select().from(Screen.class).where("name = ? AND identifier = ?", base.name, base.identifier).executeSingle());
        }

        updateScreenData(base);

        // Each child screen goes through the same memory, skip or replace decision on its own.
        for (final Screen screen : base.childScreens) {
            saveScreenToDbInternal(screen);
        }
    }

    /**
     * Packs a map into one byte array: each value becomes bytes under its key plus a suffix naming
     * the encoding used, and the resulting map of byte arrays is written with Java serialization.
     * For example {title: {"a":1}} as a JSONObject becomes {"title.jo": bytes of {"a":1}}. An
     * empty map yields null, values that are neither JSON nor Serializable are dropped, and a
     * failure to write the outer map also yields null.
     */
    private static byte[] serializeDataInternal(final HashMap<String, Object> data) {
        // data must not be null, since size() is called on it directly.
        if (data.size() == 0) {
            return null;
        }

        final HashMap<String, byte[]> serializeData = new HashMap<>();

        // Every entry of the map is serialized
        final Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, Object> entry = iterator.next();
            final Object object = entry.getValue();
            // JSON types are tested before Serializable and stored as text, so the .jo and .ja
            // suffixes set them apart from Java-serialized .se values.
            if (object instanceof JSONObject) {
                try {
                    final byte[] json = object.toString().getBytes(Charset.forName("UTF-8"));
                    serializeData.put(entry.getKey() + ".jo", json);
                } catch (final Exception ignored) {
                    //Ignored
                }
            } else if (object instanceof JSONArray) {
                try {
                    final byte[] json = object.toString().getBytes(Charset.forName("UTF-8"));
                    serializeData.put(entry.getKey() + ".ja", json);
                } catch (final Exception ignored) {
                    //Ignored
                }
            } else if (object instanceof Serializable) {
                try {
                    // Each serializable value gets its own stream, so a value that fails to
                    // serialize drops only its own entry.
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
                    final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                    objectOutputStream.writeObject(object);
                    final byte[] theBytes = byteArrayOutputStream.toByteArray();
                    serializeData.put(entry.getKey() + ".se", theBytes);
                } catch (final Exception ignored) {
                    //Ignored
                }
            }
        }


        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(serializeData);
            return byteArrayOutputStream.toByteArray();
        } catch (final Exception ignored) {

        }

        return null;
    }

    @Override
    public byte[] serializeData(final HashMap<String, Object> data) {
        return serializeDataInternal(data);
    }

    private void updateScreenData(final Screen screen) {
        if (screen == null) {
            return;
        }

        // Data and params are flattened into their columns before the screen row is written.
        screen.dbData = serializeData(screen.data);
        screen.dbParams = serializeStrings(screen.params);

        final Action action = screen.action;
        // The action row is saved before the screen so the screen row can refer to a stored
        // action.
        if (action != null) {
            if (action.data != null) {
                action.dbData = action.data.toString().getBytes(Charset.forName("UTF-8"));
            }
            action.save();
        }

        // The screen row is written before its fields, conditionals, dialogs and layouts, which
        // are saved afterwards and can refer to it.
        saveScreen(screen);

        for (final Field field : screen.fields) {
            saveFieldToDb(field);
        }

        for (final Field field : screen.footerFields) {
            saveFieldToDb(field);
        }

        for (final Field field : screen.hiddenFields) {
            saveFieldToDb(field);
        }

        // Owner rows go first throughout: each conditional before its fields, each dialog before
        // its fields and layout, each screen layout before its sections.
        for (final Conditional conditional : screen.conditionals) {
            conditional.save();
            for (final Field field : conditional.fields) {
                saveFieldToDb(field);
            }
        }

        for (final TDDialog dialog : screen.dialogs) {
            if (dialog.getData() != null) {
                dialog.setDbData(dialog.getData().toString().getBytes(Charset.forName("UTF-8")));
            }
            dialog.save();
            for (final Field field : dialog.getFields()) {
                saveFieldToDb(field);
            }
            saveLayoutToDb(dialog.getLayout());
        }

        for (final ScreenLayout screenLayout : screen.screenLayouts) {
            screenLayout.save();
            for (final Section section : screenLayout.sections) {
                section.dbFields = serializeStrings(section.fields);
                section.save();
            }
        }
    }

    /**
     * Stores only the screen's own row; updateScreenData calls it and saves the children itself.
     */
    @Override
    public void saveScreen(final Screen screen) {
        screen.save();
    }

    /**
     * Converts layout values into strings for their db* columns and saves the row; a null value
     * keeps whatever its db* column already held.
     */
    private static void saveLayoutToDb(@Nullable final Layout layout) {
        if (layout == null) {
            return;
        }

        final Size width = layout.width;
        if (width != null) {
            layout.dbWidth = width.stringValue();
        }

        final Size height = layout.height;
        if (height != null) {
            layout.dbHeight = height.stringValue();
        }

        if (layout.belowMultiple != null) {
            try {
                // belowMultiple is stored as JSON array text; if building it throws, the previous
                // dbBelowMultiple stays.
                layout.dbBelowMultiple = new JSONArray(layout.belowMultiple).toString();
            } catch (final Exception ignored) {
            }
        }

        final Padding innerPadding = layout.innerPadding;
        if (innerPadding != null) {
            layout.dbInnerPadding = innerPadding.serialize();
        }

        layout.save();
    }

    /**
     * Reverse of saveLayoutToDb: each non-null db* column is parsed back into its value; a
     * malformed belowMultiple string is ignored and leaves the list unset.
     */
    private void prepareDbLayout(final Layout layout) {
        if (layout == null) {
            return;
        }

        if (layout.dbWidth != null) {
            layout.width = Size.fromValue(layout.dbWidth);
        }

        if (layout.dbHeight != null) {
            layout.height = Size.fromValue(layout.dbHeight);
        }
        if (layout.dbBelowMultiple != null) {
            try {
                layout.belowMultiple = JSON.toList(new JSONArray(layout.dbBelowMultiple));
            } catch (final JSONException ignored) {}
        }

        if (layout.dbInnerPadding != null) {
            layout.innerPadding = new Padding(layout.dbInnerPadding);
        }
    }


    /**
     * Writes a field and everything attached to it: its action, options with their links and
     * actions, its links, nested container fields through recursion, its layout and its rules.
     */
    private static void saveFieldToDb(final Field field) {
        field.dbData = serializeDataInternal(field.data);

        final Action action = field.action;
        if (action != null) {
            if (action.data != null) {
                action.dbData = action.data.toString().getBytes(Charset.forName("UTF-8"));
            }
            action.dbPreNavigation = serializeStrings(action.preNavigation);
            action.dbPostNavigation = serializeStrings(action.postNavigation);
            // The field's action is saved before the field row so the field can refer to it.
            action.save();
        }

        field.dbParams = serializeStrings(field.params);
        // padding is dereferenced directly, so a field needs a non-null Padding before it is
        // saved.
        field.dbPadding = field.padding.serialize();
        field.save();

        for (final FieldOption option : field.options) {
            // Each option row is saved before its links, and the option's action after the option
            // row.
            option.save();
            for (final Link link : option.links) {
                link.save();
            }

            final Action optionAction = option.action;
            if (optionAction != null) {
                if (optionAction.data != null) {
                    optionAction.dbData = optionAction.data.toString().getBytes(Charset.forName("UTF-8"));
                }
                optionAction.dbPreNavigation = serializeStrings(optionAction.preNavigation);
                optionAction.dbPostNavigation = serializeStrings(optionAction.postNavigation);
                optionAction.save();
            }
        }
        for (final Link link : field.links) {
            link.save();
        }

        // Each field layout row is saved before its container fields, which are saved through
        // recursion.
        for (final FieldLayout fieldLayout : field.fieldLayouts) {
            fieldLayout.save();
            for (final Field fieldLayoutField : fieldLayout.containerFields) {
                saveFieldToDb(fieldLayoutField);
            }
        }

        saveLayoutToDb(field.layout);

        for (final Rule rule : field.rules) {
            rule.dbQuestions = serializeStrings(rule.getQuestions());
            rule.save();
        }
    }

    /**
     * Joins non-empty elements with a pipe, so [a, b, c] gives "a|b|c". Empty elements add no
     * text, but the separator test uses the list index, so [a, ""] gives "a|". Elements must not
     * contain a pipe, because deSerializeStrings splits on every one, and neither the list nor its
     * elements may be null.
     */
    private static String serializeStrings(final List<String> data) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            final String element = data.get(i);
            if (!element.isEmpty()) {
                sb.append(element);
                if (data.size() > 1 && i < (data.size() - 1)) {
                    sb.append("|");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Deletes a stored screen and its tree using child rows re-read from the database rather than
     * the in-memory lists, so rows are found even for a screen that was never prepared; a screen
     * without a row id is ignored.
     */
    private void deleteScreenFromDbInternal(final Screen screen) {
        if (screen != null && screen.getId() != null) {
            final Action action = screen.action;
            if (action != null && action.getId() != null) {
                screen.action.delete();
            }

            // deleteFieldsFromDb removes each field together with its action, options, links and
            // rules.
            final List<Field> fields = screen.dbFields();
            deleteFieldsFromDb(fields);

            final List<Field> footerFields = screen.dbFooterFields();
            deleteFieldsFromDb(footerFields);

            final List<Field> hiddenFields = screen.dbHiddenFields();
            deleteFieldsFromDb(hiddenFields);

            final List<Conditional> conditionals = screen.dbConditionals();
            for (final Conditional conditional : conditionals) {
                if (conditional.getId() == null) {
                    continue;
                }

                deleteFieldsFromDb(conditional.dbFields());
                conditional.delete();
            }

            final List<TDDialog> dialogs = screen.dbDialogs();
            for (final TDDialog tdDialog : dialogs) {
                if (tdDialog.getId() == null) {
                    continue;
                }

                deleteFieldsFromDb(tdDialog.dbFields());
                tdDialog.delete();
            }

            // Child screens are deleted recursively before the parent row itself.
            final List<Screen> childScreens = screen.dbChildScreens();
            for (final Screen childScreen : childScreens) {
                deleteScreenFromDbInternal(childScreen);
            }
            screen.delete();
        }
    }

    /**
     * Deletes fields one by one, skipping those without a row id; option links and actions go
     * before their option, and each field row goes after everything that refers to it.
     */
    private static void deleteFieldsFromDb(final List<Field> fields) {
        for (final Field field : fields) {
            if (field.getId() == null) {
                continue;
            }

            final Action action = field.action;
            if (action != null && action.getId() != null) {
                field.action.delete();
            }

            for (final FieldOption option : field.dbOptions()) {
                final List<Link> links = option.dbLinks();
                for (final Link optionLink : links) {
                    optionLink.delete();
                }
                final Action optionAction = option.action;
                if (optionAction != null && optionAction.getId() != null) {
                    option.action.delete();
                }
                option.delete();
            }
            for (final Link link : field.dblinks()) {
                link.delete();
            }
            for (final Rule rule : field.dbRules()) {
                rule.delete();
            }
            field.delete();
        }
    }

    @Override
    public Screen getScreenByIdentifier(final String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }

        final HashMap<String, Screen> secureIdentifiers = ApiInstance.dataManager.secureScreenByIdentifiers;
        // Cached sensitive screens are checked first. When a field has conditional rules the
        // caller gets a deep copy, so changes made to the returned screen leave the cached
        // instance as it was.
        if (secureIdentifiers.containsKey(identifier)) {
            Screen screen = secureIdentifiers.get(identifier);
            if (screen != null && ScreenUtils.hasFieldsWithConditionalRules(screen)) {
                screen = screen.deepCopy(null);
            }
            return screen;
        }

        // The database lookup by identifier returns the first matching row, while getScreenByName
        // picks the newest by timestamp.
        final Screen screen = new Select().from(Screen.class).where("identifier = ?", identifier).executeSingle();

        if (screen == null) {
            return null;
        }

        prepareDbScreen(screen);

        final boolean hasAction = screen.action != null;
        final String action = hasAction ? " action: " + screen.action.type + " : " + screen.action.value : "";
        Logger.TDLogV(this, " getScreenByIdentifier: " + screen.name + " | " + screen.identifier + " | " + screen.osController + " | " + action + " | " + screen.hashCode);

        return screen;
    }

    @Override
    public void deleteInactiveGeoCampaigns(final ArrayList<String> names) {
        // Every stored campaign whose name is missing from names is deleted with its notifications
        // and geofences, each deletion in its own transaction; names must not be null.
        final List<GeoCampaign> campaigns = new Select().from(GeoCampaign.class).execute();

        if (campaigns == null || campaigns.size() == 0) {
            return;
        }

        for (final GeoCampaign geoCampaign : campaigns) {
            if (!names.contains(geoCampaign.name)) {
                deleteGeoCampaign(geoCampaign);
            }
        }
    }

    @Override
    public List<Screen> getSecureScreens() {
        final List<Screen> screens = new ArrayList<>();

        ActiveAndroid.beginTransaction();
        try {
            // Only rows whose stored params contain the sensitive-data tag are prepared and
            // returned; other rows are skipped before their child queries run.
            final List<Screen> persistedScreens = new Select().from(Screen.class).execute();
            for (final Screen screen : persistedScreens) {
                if (!screen.dbParams.contains("TDScreenOptionHasSensitiveData")) {
                    continue;
                }

                prepareDbScreen(screen);
                screens.add(screen);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return screens;
    }

    @Override
    public void deleteAuthCredentials() {
        // Every stored HTTP credential but the last in query order is deleted, and the last is
        // kept with blank user and password: with three rows, indices 0 and 1 are deleted and
        // index 2 is saved with empty strings. All OAuth parameter rows are then removed.
        final List<HTTPCredential> credentials = new Select().from(HTTPCredential.class).execute();
        if (credentials != null && credentials.size() > 0) {
            for (int i = 0; i < credentials.size(); i++) {
                final HTTPCredential credential = credentials.get(i);
                if (i != credentials.size() - 1) {
                    credential.delete();
                } else {
                    credential.password = "";
                    credential.user = "";
                    credential.save();
                }
            }
        }
        final List<OauthParams> oauth = new Select().from(OauthParams.class).execute();
        if (oauth != null) {
            for (final OauthParams params : oauth) {
                params.delete();
            }
        }
    }

    @Override
    public Screen reSaveScreen(final Screen screen) {
        Screen updatedScreen = screen;
        ActiveAndroid.beginTransaction();
        try {
            // Replaces all stored screens of this name with the given one. On an exception the
            // message is logged, the transaction is not marked successful, and the input screen is
            // returned as it was.
            updatedScreen = deleteDuplicateScreens(screen);
            ActiveAndroid.setTransactionSuccessful();
        } catch (final Exception e) {
            Logger.TDLogE(this, e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }
        return updatedScreen;
    }

    private Screen deleteDuplicateScreens(final Screen screen) {
        final List<Screen> savedScreens = createSelectAllScreensWithNameQuery(screen.name).execute();
        // When no screen of that name is stored, the input is returned without being saved.
        if (!CollectionUtils.isEmpty(savedScreens)) {
            // Each stored screen is matched again by name and identifier and deleted with its tree
            // before the new one is written.
            deleteScreensFromDb(savedScreens);
            return reSaveScreenData(screen);
        }
        return screen;
    }

    private From createSelectAllScreensWithNameQuery(final String screenName) {
        return new Select()
                .from(Screen.class)
                .where("name = ?", screenName);
    }

    @Override
    public Screen reSaveScreenData(final Screen newScreen) {
        ActiveAndroid.beginTransaction();
        try {
            // Rows under this screen's current ids are removed first; resetting every id
            // afterwards makes the following saves insert fresh rows instead of touching the
            // deleted ones.
            deleteScreenFromDbInternal(newScreen);
            newScreen.resetId();
            if (newScreen.action != null) {
                newScreen.action.resetId();
            }
            for (final Field field : newScreen.fields) {
                resetFieldId(field);
            }
            for (final Field field : newScreen.footerFields) {
                resetFieldId(field);
            }
            for (final Field field : newScreen.hiddenFields) {
                resetFieldId(field);
            }
            for (final Conditional conditional : newScreen.conditionals) {
                conditional.resetId();
                for (final Field field : conditional.fields) {
                    field.resetId();
                }
            }
            for (final TDDialog tdDialog : newScreen.dialogs) {
                tdDialog.resetId();
                for (final Field field : tdDialog.getFields()) {
                    field.resetId();
                }
                if (tdDialog.getLayout() != null) {
                    tdDialog.getLayout().resetId();
                }
            }
            for (final ScreenLayout screenLayout : newScreen.screenLayouts) {
                screenLayout.resetId();
                for (final Section section : screenLayout.sections) {
                    section.resetId();
                }
            }

            // Same memory-or-database choice as saveScreenToDbInternal, but without the
            // unchanged-hash check, so the database branch always writes.
            if (newScreen.params.contains("TDScreenOptionHasSensitiveData") && ApiInstance.dataManager.dataInMemory) {
                ApiInstance.dataManager.saveScreenToMemory(newScreen);
            } else {
                updateScreenData(newScreen);
            }

            // Child screens go through saveScreenToDbInternal and may be skipped when an identical
            // row is already stored.
            for (final Screen childScreen : newScreen.childScreens) {
                saveScreenToDbInternal(childScreen);
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // The result is read back by name through ApiInstance.data; when that is this class, the
        // in-memory map is checked first and otherwise the newest prepared row of that name is
        // returned.
        return ApiInstance.data.getScreenByName(newScreen.name);
    }

    /**
     * Clears ids throughout a field's tree, recursing into container fields, so the next save
     * inserts the whole tree as new rows.
     */
    private static void resetFieldId(final Field field) {
        if (field.action != null) {
            field.action.resetId();
        }
        field.resetId();
        for (final FieldOption option : field.options) {
            option.resetId();
            for (final Link link : option.links) {
                link.resetId();
            }
            if (option.action != null) {
                option.action.resetId();
            }
        }
        for (final Link link : field.links) {
            link.resetId();
        }
        for (final Rule rule : field.rules) {
            rule.resetId();
            if (rule.getField() != null) {
                rule.getField().resetId();
            }
        }
        for (final FieldLayout fieldLayout : field.fieldLayouts) {
            fieldLayout.resetId();
            for (final Field containerField : fieldLayout.containerFields) {
                resetFieldId(containerField);
            }
        }
    }

    /**
     * Empties the screen, field, option, conditional, dialog, action, link and rule tables row by
     * row within one transaction; being synchronized on the class, concurrent calls of this method
     * run one after another.
     */
    public static synchronized void deleteAllScreenData() {
        ActiveAndroid.beginTransaction();
        try {
            final List<Screen> screens = new Select().from(Screen.class).execute();
            if (screens != null) {
                for (final Screen screen : screens) {
                    screen.delete();
                }
            }

            final List<Field> fields = new Select().from(Field.class).execute();
            if (fields != null) {
                for (final Field field : fields) {
                    field.delete();
                }
            }

            final List<FieldOption> options = new Select().from(FieldOption.class).execute();
            if (options != null) {
                for (final FieldOption option : options) {
                    option.delete();
                }
            }

            final List<Conditional> conditionals = new Select().from(Conditional.class).execute();
            if (conditionals != null) {
                for (final Conditional conditional : conditionals) {
                    conditional.delete();
                }
            }

            final List<TDDialog> tdDialogs = new Select().from(TDDialog.class).execute();
            if (tdDialogs != null) {
                for (final TDDialog tdDialog : tdDialogs) {
                    tdDialog.delete();
                }
            }

            final List<Action> actions = new Select().from(Action.class).execute();
            if (actions != null) {
                for (final Action action : actions) {
                    action.delete();
                }
            }

            final List<Link> links = new Select().from(Link.class).execute();
            if (links != null) {
                for (final Link link : links) {
                    link.delete();
                }
            }

            final List<Rule> rules = new Select().from(Rule.class).execute();
            if (rules != null) {
                for (final Rule rule : rules) {
                    rule.delete();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void purgeOnLogout() {
        // Deletion runs on a minimum-priority background thread, so this method returns before any
        // row is removed.
        final Thread thread = NamedThread.Factory.create(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    // Only screens whose saveScreen column is '0' are purged; the rest survive
                    // logout.
                    final List<Screen> cursor = new Select().from(Screen.class).where("saveScreen = '0'").execute();
                    if (cursor == null) {
                        // Returning inside try still runs finally, which ends the transaction
                        // without marking it successful; nothing has been written at that point.
                        return;
                    }

                    // The thread is renamed with the number of screens to purge, e.g.
                    // Db_purgeOnLogout_4.
                    UtilsKt.setThreadName("Db_purgeOnLogout_" + cursor.size());

                    for (final Screen screen : cursor) {
                        Logger.TDLogV(this, " purging(logout) screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);
                        deleteScreenFromDbInternal(screen);
                    }

                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }, "Db_purgeOnLogout");

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void saveUser(final User user) {
        if (user != null) {
            user.save();
        }
    }

    @Override
    public void deleteUsers() {
        // After this, currentUser finds no row and returns null.
        final List<User> users = new Select().from(User.class).execute();
        if (users != null) {
            for (final User user : users) {
                user.delete();
            }
        }
    }

    @Override
    public void deleteSSOCredentials() {
        final List<SSOAuth> ssoAuths = new Select().from(SSOAuth.class).execute();
        if (ssoAuths != null) {
            for (final SSOAuth user : ssoAuths) {
                user.delete();
            }
        }
    }

    @Override
    public SSOAuth getSSOCredentials() {
        return new Select().from(SSOAuth.class).executeSingle();
    }

    @Override
    public void saveSSOCredentials(final JSONObject credentials) {
        // Each call inserts another row, and getSSOCredentials returns only the first row found.
        new SSOAuth(credentials).save();
    }

    @Override
    public void saveAuthData(final JSONObject credentials) {
        // Each call inserts another row, and getAuthData returns only the first row found.
        new AuthData(credentials).save();
    }

    @Override
    public void deleteAuthData() {
        final List<AuthData> authDataList = new Select().from(AuthData.class).execute();
        if (authDataList != null) {
            for (final AuthData user : authDataList) {
                user.delete();
            }
        }
    }

    @Override
    public AuthData getAuthData() {
        return new Select().from(AuthData.class).executeSingle();
    }

    @Override
    public void deleteScreensFromDb(final List<Screen> screens) {
        for (final Screen screen : screens) {
            deleteScreenFromDb(screen);
        }
    }

    @Override
    public void deleteScreenFromDb(final Screen screen) {
        // The stored screen is found by name and identifier; the passed object's own row ids are
        // not used.
        if (new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).exists()) {
            deleteScreenFromDbInternal(new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).executeSingle());
        }
    }

    @Override
    public void purgeFlow() {
        // While a video consultation is running, nothing is purged.
        if (ApiInstance.videoConsultRunning) {
            return;
        }

        final Thread thread = NamedThread.Factory.create(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    // Screens whose identifier equals their name are kept; all others are deleted
                    // in one transaction on the background thread.
                    final List<Screen> cursor = new Select().from(Screen.class).where("identifier != name").execute();
                    if (cursor == null) {
                        return;
                    }

                    UtilsKt.setThreadName("Db_purgeFlow_" + cursor.size());

                    for (final Screen screen : cursor) {
                        Logger.TDLogV(this, " purging screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);
                        deleteScreenFromDbInternal(screen);
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }, "Db_purgeFlow");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void initDb(final Context context) {
        // A second call does nothing once ApiInstance.data is already a DbData.
        if (ApiInstance.data instanceof DbData) {
            return;
        }

        GardafenSdkPreferences.Companion.getInstance().setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        ApiInstance.appContext = context;
        ApiInstance.data = new DbData();

        // The key is computed and cached in Cache.dbk before the SQLCipher libraries load and
        // ActiveAndroid initializes, so the value is in place when the database layer starts.
        getDbk(context);

        // SQLCipher's native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(context);

        ActiveAndroid.initialize(context);
    }

    public static String getDbk(final Context context) {
        // The value is cached for the life of the process; only the first call reaches the
        // keystore.
        if (Cache.dbk != null) {
            return Cache.dbk;
        }

        String data;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider needs load(null) before its entries can be read.
            keyStore.load(null);

            final String alias = "td_db_key";
            if (keyStore.containsAlias(alias)) {
                final KeyStore.Entry entry = keyStore.getEntry(alias, null);
                // An entry under the alias that is not a private-key entry is deleted and replaced
                // by a new key pair.
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    keyStore.deleteEntry(alias);
                    data = createKeyStoreEntry(context);
                } else {
                    final PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    // The value comes from Misc.getPsig, given getRawOut's string and the stored
                    // private key.
                    data = Misc.getPsig(getRawOut(context), privateKey);
                }
            } else {
                data = createKeyStoreEntry(context);
            }

        } catch (final Exception exception) {
            // Any keystore failure yields an empty string, which is cached like any other result,
            // so later calls return it without retrying.
            data = "";
            Logger.TDLogE(Misc.class, "KeyStore exception: " + exception.getMessage());
        }

        Cache.dbk = data;

        return data;
    }

    /**
     * Generates an RSA key pair under the same alias in the Android keystore, with a certificate
     * valid from now for one year, and produces the value from the new private key the same way
     * getDbk does for an existing one. KeyPairGeneratorSpec needs API level 18, which the
     * annotation records.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static String createKeyStoreEntry(final Context context) throws Exception {
        final String out = getRawOut(context);

        final Calendar start = new GregorianCalendar();
        final Calendar end = new GregorianCalendar();

        end.add(Calendar.YEAR, 1);

        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias("td_db_key").setSubject(new X500Principal("CN=td_db_key")).setSerialNumber(BigInteger.valueOf(1337)).setStartDate(start.getTime()).setEndDate(end.getTime()).build();

        final KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpGen.initialize(spec);
        final KeyPair keyPair = kpGen.generateKeyPair();

        return Misc.getPsig(out, keyPair.getPrivate());
    }

    /**
     * Builds a string from the ui_state resource: even positions copy the resource character, odd
     * positions take the character at the same index of a fixed string, and positions 5 and 11
     * insert cx4 and Yp instead. For a resource of at least 12 characters the result is three
     * characters longer. The output depends only on that resource, so changing it changes what
     * getDbk returns, and a resource longer than 31 characters makes charAt throw at the first odd
     * index past the fixed string.
     */
    public static String getRawOut(final Context context) {
        final String iuis = context.getResources().getString(R.string.ui_state);

        String out = "";

        for (int i = 0; i < iuis.length(); i++) {
            if (i == 5) {
                out += "cx4";
            } else if (i == 11) {
                out += "Yp";
            } else if (i % 2 == 0) {
                out += iuis.charAt(i);
            } else {
                out += "0aec1fF67X028edd1a7axC9cfca5cL4".charAt(i);
            }
        }
        return out;
    }

    @Override
    public void savePalette(@NotNull final TDPalette palette) {
        // One row is added per palette property, each tagged with the palette id; existing rows
        // are not removed first.
        for (final Map.Entry<String, String> entry : palette.getProperties().entrySet()) {
            new PalettePropertyDbModel(entry.getKey(), entry.getValue(), palette.getPaletteId()).save();
        }
    }

    @Override
    public void savePalettes(@NotNull final Collection<TDPalette> palettes) {
        // All palettes are saved in one transaction, and null entries are skipped.
        ActiveAndroid.beginTransaction();
        try {
            for (final TDPalette palette : palettes) {
                if (palette == null) continue;
                savePalette(palette);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    @NotNull
    public Collection<TDPalette> getPalettes() {
        // Rows are grouped back by palette id: rows (p1, color, red), (p1, font, x), (p2, color,
        // blue) give two palettes, p1 with two properties and p2 with one. A later row with the
        // same id and key overwrites an earlier value.
        final List<PalettePropertyDbModel> dbModelPalette = new Select().from(PalettePropertyDbModel.class).execute();
        if (dbModelPalette == null) {
            Logger.TDLogD(this, "getPalettes: No palettes found in the database!");
            return new HashSet<>();
        }

        final Map<String, TDPalette> palettes = new HashMap<>();

        for (final PalettePropertyDbModel model : dbModelPalette) {
            TDPalette palette = palettes.get(model.getPaletteId());
            if (palette == null) {
                palette = new TDPalette(model.getPaletteId(), new HashMap<String, String>());
                palettes.put(model.getPaletteId(), palette);
            }
            palette.getProperties().put(model.getKey(), model.getValue());
        }

        // The returned collection is the map's values view.
        return palettes.values();
    }

    @Override
    public void deletePalettes() {
        // Removes every palette property row in one delete statement.
        new Delete().from(PalettePropertyDbModel.class).execute();
    }
}
