/*
 * Keeps screens, geo campaigns with their notifications and geofences, and palettes in memory, and
 * decodes stored byte maps back into JSON values. Screens are matched by name and identifier,
 * mostly ignoring case, and the save, delete and purge methods remove entries in place while
 * walking the list by index. The current user lives in ApiInstance.currentUser, which saveUser
 * writes and currentUser reads. deSerializeData reads a serialized HashMap through safeReadObject,
 * whose class filter admits only arrays, strings, numbers and the listed classes, and turns one
 * suffixed byte entry into a JSONObject, JSONArray or object.
 */
package com.gardafen.members.sdk;

import android.text.TextUtils;

import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.data.palette.TDPalette;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class Data {
    /**
     * The classes safeReadObject admits in addition to arrays, String and Number subtypes.
     */
    private static final List<Class<?>> safeClasses = Arrays.asList(HashMap.class, JSONObject.class, JSONArray.class);
    public static final String ENCODING_UTF_8 = "UTF-8";


    public List<Screen> screens = new Vector<>();
    private List<GeoCampaign> geoCampaigns = new Vector<>();
    private List<Notification> notifications = new Vector<>();
    private List<TDGeofence> geofences = new Vector<>();
    /**
     * Being a set, it keeps a single copy of palettes that are equal under TDPalette's equals and
     * hashCode.
     */
    private final Set<TDPalette> palettes = new HashSet<>();

    /**
     * For each incoming screen, every stored screen with the same name and identifier (ignoring
     * case) is removed before the new one is appended, so each pair is kept once and replaced
     * screens move to the end.
     */
    public void saveScreens(List<Screen> screens) {
        for (Screen modifiedScreen : screens) {
            for (int i = 0; i < this.screens.size(); i++) {
                Screen curScreen = this.screens.get(i);
                if (curScreen.name.equalsIgnoreCase(modifiedScreen.name) && curScreen.identifier.equalsIgnoreCase(modifiedScreen.identifier)) {
                    this.screens.remove(curScreen);
                    // Steps back after a removal so the element shifted into index i is still
                    // checked.
                    i--;
                }
            }

            this.screens.add(modifiedScreen);
        }
    }

    /**
     * Returns the first name match ignoring case, or null when none matches.
     */
    public Screen getScreenByName(String screenName) {
        for (Screen screen : screens) {
            if (screen.name.equalsIgnoreCase(screenName)) {
                return screen;
            }
        }

        return null;
    }

    public Notification getNotificationByName(String notificationName) {
        for (Notification notification : notifications) {
            if (notification.name.equalsIgnoreCase(notificationName)) {
                return notification;
            }
        }

        return null;
    }

    /**
     * Matches the id ignoring case and returns the first hit, or null.
     */
    public TDGeofence getGeofenceById(String geofenceId) {
        for (int i = 0; i < geofences.size(); i++) {
            TDGeofence checkedFence = geofences.get(i);
            if (checkedFence.id.equalsIgnoreCase(geofenceId)) {
                return checkedFence;
            }
        }

        return null;
    }

    public void deleteGeoCampaign(GeoCampaign geoCampaign) {

    }

    public void deleteInactiveGeoCampaigns(ArrayList<String> geoCampaignsNames) {

    }

    public void deleteUsers() {

    }


    public User currentUser() {
        // Reads the shared field that saveUser writes.
        return ApiInstance.currentUser;
    }

    public Screen getScreenByIdentifier(String identifier) {
        for (Screen screen : screens) {
            if (screen.identifier.equalsIgnoreCase(identifier)) {
                return screen;
            }
        }

        return null;
    }

    public void saveScreen(Screen screen) {

    }

    /**
     * Builds a new list, so callers can change it without affecting screens.
     */
    public List<Screen> getSecureScreens() {
        List<Screen> secureScreens = new ArrayList<>();

        for (Screen curScreen : screens) {
            if (curScreen.dbParams.contains("TDScreenOptionHasSensitiveData")) {
                secureScreens.add(curScreen);
            }
        }

        return secureScreens;
    }

    public Screen reSaveScreen(Screen screen) {
        List<Screen> toDelete = new ArrayList<>();
        for (Screen curScreen : screens) { // Make sure to delete all screens with the same name
            // TextUtils.equals compares names exactly, unlike the case-insensitive lookups, and
            // treats two null names as equal.
            if (TextUtils.equals(curScreen.name, screen.name)) {
                toDelete.add(curScreen);
            }
        }

        // The new screen is appended only when at least one screen with the same name was removed;
        // otherwise it is returned without being stored.
        if (!toDelete.isEmpty()) {
            deleteScreensFromDb(toDelete);
            screens.add(screen);
        }

        return screen;
    }

    public Screen reSaveScreenData(Screen screen) {

        return screen;
    }


    public void purgeOnLogout() {
        // Removes every screen whose saveScreen flag is false; the kept ones stay in their order.
        for (int i = 0; i < screens.size(); i++) {
            Screen curScreen = screens.get(i);
            if (!curScreen.saveScreen) {
                screens.remove(i);
                i--;
            }
        }
    }

    public void saveUser(User user) {
        // A null user is ignored, so the previous current user remains.
        if (user != null) {
            ApiInstance.currentUser = user;
        }
    }

    public AuthData getAuthData() {
        return null;
    }

    public void saveAuthData(JSONObject data) {

    }

    public void deleteAuthCredentials() {

    }

    public void deleteAuthData() {

    }

    public void deleteScreensFromDb(List<Screen> screenList) {
        // removeAll uses equals, so every stored screen equal to one in the list is removed.
        screens.removeAll(screenList);
    }

    public void deleteScreenFromDb(Screen screen) {
        // A null screen changes nothing; otherwise every stored screen with the same name,
        // ignoring case, is removed whatever its identifier.
        if (screen == null) return;

        for (int i=0; i<screens.size(); i++) {
            if (screens.get(i).name.equalsIgnoreCase(screen.name)) {
                screens.remove(i);
                i--;
            }
        }
    }

    public void purgeFlow() {
        // Keeps only screens whose identifier equals their name ignoring case; name "Home" with
        // identifier "home" stays, while identifier "home-2" is removed.
        for (int i = 0; i < screens.size(); i++) {
            Screen curScreen = screens.get(i);
            if (!curScreen.identifier.equalsIgnoreCase(curScreen.name)) {
                screens.remove(i);
                i--;
            }
        }
    }

    public void prepareDbFields(List<Field> fieldList) {

    }

    public SSOAuth getSSOCredentials() {
        return null;
    }

    public void saveSSOCredentials(JSONObject data) {

    }

    public void deleteSSOCredentials() {

    }

    public List<MonitoredGeofence> getMonitoredGeofences() {
        return null;
    }

    public GeoCampaign getGeoCampaignByName(String name) {
        // Returns the first campaign whose name matches ignoring case, or null.
        for (int i = 0; i < geoCampaigns.size(); i++) {
            GeoCampaign checkedCampaign = geoCampaigns.get(i);

            if (checkedCampaign.name.equalsIgnoreCase(name)) {
                return checkedCampaign;
            }
        }

        return null;
    }

    public void saveGeoCampaign(GeoCampaign geoCampaign) {
        for (int i = 0; i < geoCampaigns.size(); i++) {
            GeoCampaign checkedCampaign = geoCampaigns.get(i);

            // Campaigns are replaced by case-insensitive name, together with the notifications
            // and geofences of the replaced campaign.
            if (checkedCampaign.name.equalsIgnoreCase(geoCampaign.name)) {
                // Old entries are found in the shared lists through the equals of Notification and
                // TDGeofence.
                for (Notification oldNotification : checkedCampaign.notifications) {
                    notifications.remove(oldNotification);
                }
                for (TDGeofence oldGeofence : checkedCampaign.geofences) {
                    geofences.remove(oldGeofence);
                }
                geoCampaigns.remove(checkedCampaign);
                i--;
            }
        }

        // The new campaign is appended after any old ones are removed, and its notifications and
        // geofences join the flat lists that getNotificationByName and getGeofenceById search.
        geoCampaigns.add(geoCampaign);
        for (Notification notification: geoCampaign.notifications) {
            notifications.add(notification);
        }

        for (TDGeofence geofence: geoCampaign.geofences) {
            geofences.add(geofence);
        }
    }

    public void updateGeoCampaign(GeoCampaign geoCampaign, List<Notification> notifications) {

    }

    public List<GeoCampaign> getGeoCampaigns() {
        // Returns the live list, so changes made by the caller affect this store.
        return geoCampaigns;
    }

    public byte[] serializeData(HashMap<String, Object> data) {

        return null;
    }

    public static HashMap<String, Object> deSerializeData(byte[] source) {
        HashMap<String, Object> resultMap = new HashMap<>();
        // A null source gives an empty map rather than an error.
        if (source == null) {
            return resultMap;
        }

        HashMap<String, Object> dataMap = new HashMap<>();
        try {
            // Any read failure, including a rejected class or a top-level object that is not a
            // HashMap, is caught and leaves dataMap empty, which yields an empty result.
            dataMap = (HashMap<String, Object>) safeReadObject(safeClasses, new ByteArrayInputStream(source));
        } catch (Exception e) {

        }

        Iterator<Map.Entry<String, Object>> iter = dataMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String entryKey = entry.getKey().toString();
            Object entryValue = entry.getValue();

            // Entries whose value is not a byte array, or whose key is shorter than the
            // three-character suffix, are dropped.
            if (!(entry.getValue() instanceof byte[]) || entryKey.length() < 3) {
                iter.remove();
                continue;
            }

            // The last three characters choose the decoding; "profile.jo" holding the UTF-8 bytes
            // of {"a":1} yields key "profile" mapped to a JSONObject. A key with any other suffix
            // is consumed but adds nothing.
            String keyEnd = entryKey.substring(entryKey.length() - 3, entryKey.length());
            if (keyEnd.equals(".jo")) {
                try {
                    JSONObject tempObject = new JSONObject(new String((byte[])entryValue, ENCODING_UTF_8));
                    entryKey = entryKey.replace(".jo", "");
                    resultMap.put(entryKey, tempObject);
                } catch (Exception e) {

                }
            }
            else if (keyEnd.equals(".ja")) {
                try {
                    JSONArray tempArray = new JSONArray(new String((byte[])entryValue, ENCODING_UTF_8));
                    entryKey = entryKey.replace(".ja", "");
                    resultMap.put(entryKey, tempArray);
                } catch (Exception e) {

                }
            }
            else if (keyEnd.equals(".se")) {
                try {
                    // ".se" bytes are read with the same class filter as the outer map.
                    Object tempObject = safeReadObject(safeClasses, new ByteArrayInputStream((byte[])entryValue));
                    entryKey = entryKey.replace(".se", "");
                    resultMap.put(entryKey, tempObject);
                } catch (Exception e) {

                }
            }

            // Because the loop stops after the first entry that passes the checks, the result
            // holds at most one entry, chosen in HashMap iteration order.
            iter.remove();
            break; // Only process ONE record!!!
        }

        return resultMap;
    }

    public void savePalette(@NotNull TDPalette savedPalette) {
        palettes.add(savedPalette);
    }

    public void savePalettes(Collection<TDPalette> savedPalettes) {
        palettes.addAll(savedPalettes);
    }

    @NotNull
    public Collection<TDPalette> getPalettes() {
        return palettes;
    }

    public void deletePalettes() {
        palettes.clear();
    }

    /**
     * Overrides resolveClass so each class named in the stream is checked before an object is
     * built: arrays, String, Number subclasses and allowedClasses pass, and any other class throws
     * SecurityException, which ends readObject.
     */
    private static <T> T safeReadObject(final List<Class<?>> allowedClasses, InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass osc) throws ClassNotFoundException, IOException {
                Class<?> clazz = super.resolveClass(osc);
                if (clazz.isArray() ||
                        clazz.equals(String.class) ||
                        Number.class.isAssignableFrom(clazz) ||
                        allowedClasses.contains(clazz)) {
                    return clazz;
                }
                // Else:
                throw new SecurityException("Security violation: attempt to deserialize unauthorized "
                        + clazz);
            }
        };
        // The cast is unchecked, so a wrong type only shows up as a ClassCastException where the
        // caller assigns the result.
        return (T) ois.readObject();
    }

}
