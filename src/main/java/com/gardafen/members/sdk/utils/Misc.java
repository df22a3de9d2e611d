/*
 * Static helpers shared across the SDK: asset and stream reading, soft-keyboard control, a
 * device-info JSON string, Joda-Time date conversion, phone-number splitting in URLRequest params,
 * link and bold spans, notifications, package and permission checks, and location settings checks.
 * The keyboard helpers read and write the keyboardOpen flag on ActivityBase, so hideSoftKeyboard
 * only reports a closed keyboard if showSoftKeyboard or other code set that flag first. Raw date
 * strings are read as UTC or as an explicit offset, then printed in a named zone that timeZone()
 * resolves, falling back to UTC. getDbk derives a value by signing getRawOut's text with an RSA
 * key held in the Android key store, creating the key on first use, and caches the result in
 * Cache.dbk for later calls. setNotificationChannels registers the channel ids that
 * createForegroundNotification is given on API 26 and above.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.security.KeyPairGeneratorSpec;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.activeandroid.Cache;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Data;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.BoldClickableSpan;

import in.uncod.android.bypass.Bypass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Misc methods for the sdk to use
 */

public final class Misc {

    /**
     * Receives the outcome of locationServicesStatus: onSuccess gets the settings response when
     * the check task succeeds, onFailure gets the exception when it fails; both are called on the
     * activity's main thread.
     */
    public interface LocationServiceResult {
        void onSuccess(LocationSettingsResponse response);

        void onFailure(@NonNull Exception exception);
    }

    // messageCenter dates
    public static final String messageCenterDateInputFormat = "YYYY-MM-dd'T'HH:mm:ssZ";
    /**
     * Not read by any method here; the rest of the patterns are paired with specific parse or
     * print methods below.
     */
    public static final String messageCenterFullOutputFormat = "hh:mm a z 'on' MM/dd/yy";
    /**
     * The trailing Z is a quoted literal, so no offset is parsed from the text; each formatter
     * built from this pattern adds withZoneUTC so the digits are read and written as UTC.
     */
    public static final String rawDateFormat = "YYYY-MM-dd'T'HH:mm:ss'Z'";
    /**
     * 24-hour print pattern picked by fullDateTimeFormatWithTimeZonePlus when use24hour is true;
     * the z at the end prints the target zone's short name.
     */
    public static final String full24HoursDateFormat = "EEEE, MMMM d, yyyy HH:mm z";
    /**
     * The 12-hour print pattern; dateFromFullDateFormat parses text in this shape after cutting
     * off the trailing zone token, so the two must change together.
     */
    public static final String fullDateFormat = "EEEE, MMMM d, yyyy 'at' h:mm a z";
    
    // misc
    public static final String SDK_INTENT_STANDALONE_ACTIVITY = "sdk_intent_standalone_activity";

    /**
     * Intent extra keys and a request parameter name; they are defined here for other classes to
     * share and are not read in this file.
     */
    public static final String INTENT_GEOFENCE_LABEL = "intent_geofence_label";
    public static final String INTENT_GEOFENCE_NOTIFICATION_NAME = "intent_geofence_notification_name";
    public static final String PUSH_TOKEN_PARAM = "FirebaseToken";
    public static final String PUSH_FROM_NOTIFICATION_KEY = "push_from_notification";

    /**
     * Appended to the app's package name to form the FileProvider authority in actionViewIntent;
     * that authority has to match a provider declared in the manifest, or getUriForFile throws.
     */
    public static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".teladocfilesprovider";
    public static final String PICTURES_FILE_PROVIDER_AUTHORITY_SUFFIX = ".teladocpicturesprovider";

    // keystore
    public final static String USAGE_SETTING = "0aec1fF67X028edd1a7axC9cfca5cL4";
    /**
     * Appended after the package name and a dot to name the SharedPreferences file that getSDKPref
     * opens.
     */
    public  static final String GARDAFEN_SDK_PREFIX = "gardafen_sdk";

    /**
     * Channel ids that setNotificationChannels registers; pass one of these to
     * createForegroundNotification so the notification lands in an existing channel on API 26 and
     * above.
     */
    public static final String NOTIFICATION_CHANNEL_ID_USER_SESSION = "NOTIFICATION_CHANNEL_ID_USER_SESSION";
    public static final String NOTIFICATION_CHANNEL_ID_GENERAL = "NOTIFICATION_CHANNEL_ID_GENERAL";

    /**
     * Notification ids kept distinct so a notify call with one id does not replace a notification
     * posted under another.
     */
    public static final int NOTIFICATION_ID_GENERAL = 1;
    public static final int NOTIFICATION_ID_SESSION = 2;
    public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 3;

    /**
     * Key-store names used by getDbk, createKeyStoreEntry and getPsig. Changing KEY_ALIAS makes
     * getDbk miss the existing entry and generate a new key pair, so the value it returns changes.
     */
    public final static String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    public final static String KEY_ALIAS = "td_db_key";
    public final static String SIGNATURE_SHA256withRSA = "SHA256withRSA";
    public final static String TYPE_RSA = "RSA";

    /**
     * get a bitmap from a file from the assets folder
     * @param context
     * @param fileName file name within the assets folder
     * @return a loaded Bitmap, or null if the file couldn't be read
     */
    public static synchronized Bitmap getBitmapFromAsset(Context context, String fileName) {
        // Stays null if the asset cannot be opened; BitmapFactory.decodeStream also returns null
        // for data it cannot decode.
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException exception) {
        }

        // The open IOException is swallowed, so a null result covers both a missing asset and
        // undecodable data.
        return bitmap;
    }

    /**
     * Reads the whole asset in one read into a buffer sized from available() and decodes it with
     * the platform default charset, which is UTF-8 on Android. A missing asset throws IOException
     * to the caller.
     */
    public static String loadFileFromAssets(Context context, String fileName) throws IOException {
        InputStream is = context.getAssets().open(fileName);

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        String text = new String(buffer);

        return text;
    }

    /**
     * hide softkeyboard on the open activity
     * This is useful when moving back to a previous activity from an activity
     * that has controls with keyboards (like from a new account controller back to login)
     * @param currentActivity
     * @return true if the keyboard was closed
     */
    public static boolean hideSoftKeyboard(ActivityBase currentActivity) {
        // Hides the keyboard and also clears focus from the focused view.
        return hideSoftKeyboard(currentActivity, true);
    }

    /**
     * Hides the IME and then resets keyboardOpen. The return value comes from that flag, not from
     * the real IME state, so it is true only when keyboardOpen was set. onKeyboardHidden runs only
     * in that case.
     */
    public static boolean hideSoftKeyboard(ActivityBase currentActivity, boolean shouldClearFocus) {
        if (currentActivity == null)
            return false;

        InputMethodManager inputMethodManager = (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The content root's window token is used so the call works no matter which view, if any,
        // has focus.
        inputMethodManager.hideSoftInputFromWindow(currentActivity.findViewById(android.R.id.content).getWindowToken(), 0);

        View currentControllerFocusView = currentActivity.getCurrentFocus();

        if(shouldClearFocus && currentControllerFocusView != null) {
            currentControllerFocusView.clearFocus();
        }

        // only want to run this if the keyboard is open. Some things do hide softkeyboard when it
        // isn't supposed to be open and this calls onKeyboardHidden.
        if(currentActivity.keyboardOpen) {
            currentActivity.onKeyboardHidden();

            currentActivity.keyboardOpen = false;

            return true; // keyboard was visible
        } else {
            currentActivity.keyboardOpen = false;
        }

        return false; // keyboard wasn't visible
    }

    /**
     * Shows the keyboard only if the view can take focus. Setting keyboardOpen lets a later
     * hideSoftKeyboard call onKeyboardHidden and return true.
     */
    public static void showSoftKeyboard(ActivityBase currentActivity, View view) {
        if(view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

            currentActivity.keyboardOpen = true;
        }
    }

    /**
     * Decodes with the default charset and reads until end of stream. The stream is not closed
     * here, so the caller stays responsible for closing it.
     */
    public static String readInputStream(InputStream is) throws IOException {

        Reader reader = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();

        char[] buffer = new char[1024];

        while (true) {
            int bytesRead = reader.read(buffer);
            if (bytesRead == -1) {
                // No more data
                break;
            }
            // Only the count just read is appended, because the last chunk is usually partial;
            // 2500 chars arrive as 1024, 1024 and 452.
            sb.append(buffer, 0, bytesRead);
        }
        return sb.toString();
    }

    /**
     * Grabs information about the device that's running the app
     * @return json of information
     */
    public static String getDeviceInfoForApp(Context context) {
        // Stays empty if any step below throws, since the catch swallows everything, so callers
        // get either the full JSON or an empty string.
        String json = "";

        try {
            JSONObject obj = new JSONObject();
            // android
            obj.put("platform", "android");
            obj.put("platform_version", Build.VERSION.RELEASE);
            // app name
            obj.put("app_name", URLEncoder.encode(context.getString(R.string.gardafen_app_name), "utf-8"));
            // app verison
            obj.put("app_version", context.getString(R.string.APP_VERSION));
            // sdk version
            obj.put("sdk_version", context.getString(R.string.SDK_VERSION));
            // device name
            obj.put("device_info", Build.BRAND + " " + Build.MODEL);
            // app bundle identifier
            obj.put("bundle_identifier", SDKConfig.INSTANCE.packageName(context));
            // Sent under the key device_token, using the value Installation.id returns for this
            // context.
            String deviceId = Installation.id(context);
            obj.put("device_token", deviceId);

            Locale locale = context.getResources().getConfiguration().locale;
            // The Locale object is stored directly; Android's JSONObject writes it through
            // toString, giving text such as "en_US".
            obj.put("locale", locale);

            TimeZone timeZone = TimeZone.getDefault();
            obj.put("timezone", timeZone.getID());

            // The analytics id is added only when ApiInstance has one, so the key is absent rather
            // than null.
            String piwikId = ApiInstance.getPiwikID();
            if(piwikId != null)
                obj.put("piwik", piwikId);

            // should SDK_Demo mode be enabled?
            if(isSdk()) {
                obj.put("is_sdk", true);

                // demo mode only outside the production endpoint
                if(!GardafenAPI.useProductionEndpoint && ApiInstance.sdkDemoModeEnabled)
                    obj.put("demo_mode_enabled", true);
            }

            json = obj.toString();
        } catch (Exception e) { }

        return json;
    }

    /**
     * call this in the constructor of a TextView subclass to apply its custom typeface
     * You will also need to add a custom_font system to attributes.xml
     * XML must look like:
     * <declare-styleable name="custom_font" >
     *      <attr name="typeface" format="string" />
     * </declare-styleable>
     */
    public static void manageTextViewTypeface(Context context, TextView textView, AttributeSet attributeSet) {
        // The typeface attribute is read from the view's XML attributes through the theme. Four
        // names map to typefaces preloaded on ApiInstance, and any other name is resolved by
        // TDFonts.fontFromString. Nothing is applied in edit mode, so layout previews do not touch
        // ApiInstance.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.custom_font, 0, 0);

        try {
            String tf = typedArray.getString(R.styleable.custom_font_typeface);
            if(!textView.isInEditMode() && tf != null && !TextUtils.isEmpty(tf)) {
                if(tf.equals("effra-medium")) {
                    textView.setTypeface(ApiInstance.EFFRA_MEDIUM);
                }
                else if(tf.equals("effra-regular")){
                    textView.setTypeface(ApiInstance.EFFRA_REGULAR);
                }
                else if(tf.equals("effra-light-italic")) {
                    textView.setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
                }
                else if(tf.equals("effra-light")) {
                    textView.setTypeface(ApiInstance.EFFRA_LIGHT);
                }
                else {
                    TDFont.setFont(textView, TDFonts.fontFromString(tf));
                }

            }
        } finally {
            // TypedArray must be recycled after use; the finally block runs even if the typeface
            // lookup throws.
            typedArray.recycle();
        }
    }

    /**
     * Returns -1 for null, empty or unparsable text, so "-1" and "abc" give the same result; "42"
     * gives 42.
     */
    public static int parseInt(@Nullable String value) {
        try {
            if(value != null && !value.isEmpty()) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) { }

        return -1;
    }

    /**
     * Returns null for empty or unparsable text. A null argument also ends in null, because the
     * NullPointerException from isEmpty is caught by the same handler.
     */
    public static Float parseFloat(@NonNull String value) {
        try {
            if(value.isEmpty()) return null;
            return Float.parseFloat(value);
        } catch (Exception e) { }

        return null;
    }

    /**
     * do we have a valid network connection
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        // True only when there is an active network and it is in the connected state; this does
        // not check that a server can be reached.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     *
     * @param screen
     * @param infoKey key with in the screen_data JSONObject
     * @return value or null
     */
    @Nullable
    public static Object screenDataObject(Screen screen, String infoKey) {
        // Returns JSONObject.opt(infoKey) from the screen's screen_data entry. It returns null
        // when the screen is null, when screen_data is missing or not a JSONObject, or when the
        // key is absent.
        if(screen == null)
            return null;

        Object dataHash = screen.data.get("screen_data");

        if(dataHash instanceof JSONObject) {
            return ((JSONObject)dataHash).opt(infoKey);
        }

        return null;
    }

    /**
     * Same lookup as screenDataObject, reading the field's field_data entry instead.
     */
    public static Object fieldDataObject(Field field, String infoKey) {
        if(field == null)
            return null;

        Object dataHash = field.data.get("field_data");

        if(dataHash instanceof JSONObject) {
            return ((JSONObject)dataHash).opt(infoKey);
        }

        return null;
    }

    /**
     * Null, empty or the literal text "null" in any case gives UTC. Any other text goes to
     * DateTimeZone.forID, which throws IllegalArgumentException for an unknown id, so callers wrap
     * this in try blocks.
     */
    public static org.joda.time.DateTimeZone timeZone(String timeZone) {
        if(timeZone == null || timeZone.isEmpty() || timeZone.toLowerCase().equals("null"))
            return org.joda.time.DateTimeZone.UTC;
        else
            return org.joda.time.DateTimeZone.forID(timeZone);
    }

    // "EEEE, MMMM d, yyyy 'at' h:mm a z"
    public static String fullDateTimeFormatWithTimeZonePlus(String timeZone, String date) {
        // Defaults to the 12-hour pattern.
        return fullDateTimeFormatWithTimeZonePlus(timeZone, date, false);
    }

    // "EEEE, MMMM d, yyyy 'at' h:mm a z"
    public static String fullDateTimeFormatWithTimeZonePlus(String timeZone, String date, boolean use24hour) {
        // Parses text with a numeric offset, such as "+0000", as an instant, then prints it in the
        // requested zone. On any failure, including an unknown zone id, the stack trace is printed
        // and the input string is returned unchanged.
        try {
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern(Misc.messageCenterDateInputFormat).withZoneUTC();
            org.joda.time.DateTime dateTime = formatter.parseDateTime(date);
            date = dateTime.toString(org.joda.time.format.DateTimeFormat.forPattern(use24hour ? Misc.full24HoursDateFormat : Misc.fullDateFormat).withZone(timeZone(timeZone)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Converts text like "Tomorrow, 11:30 PM" into the raw UTC string. Exactly one comma is
     * required, otherwise null. "Today" keeps the current day, "Tomorrow" adds one day, and any
     * other label adds two. Spaces are removed from the time, so " 11:30 PM" becomes "11:30PM".
     * That time is read as wall time on the chosen day in the target zone and printed in UTC; any
     * parse failure returns null.
     */
    @Nullable
    public static String rawFormatFromReadableFormat(String readableFormat, String timeZone, boolean isTwentyFourHrs) {
        try {
            String[] readableArr = readableFormat.split(",");
            if(readableArr.length != 2)
                return null;
            String todayOrTomorrow = readableArr[0];
            String time = readableArr[1].replace(" ", "");
            DateTimeZone zone = timeZone(timeZone);

            // get the next date we need to use
            DateTime date = new DateTime(System.currentTimeMillis());
            DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd").withLocale(new Locale("en_US_POSIX"));
            if(todayOrTomorrow.equals("Tomorrow")) {
                date = date.plusDays(1);
            } else if(!todayOrTomorrow.equals("Today")) {
                date = date.plusDays(2);
            }

            // The day is printed in the target zone, so "Today" means the zone's calendar day,
            // which can differ from the device's near midnight.
            String dateString = date.toString(formatter.withZone(zone));

            formatter = DateTimeFormat.forPattern(isTwentyFourHrs ? new String("YYYY-MM-dd-HH:mm") : new String("YYYY-MM-dd-hh:mmaa")).withZone(zone).withLocale(new Locale("en_US_POSIX"));

            // The joined text has the shape day-then-time, for example the chosen day followed by
            // "-11:30PM" in 12-hour mode; the formatter's zone fixes the instant.
            DateTime dateTime = formatter.parseDateTime(dateString + "-" + time);

            String rawDateStr = dateTime.toString(DateTimeFormat.forPattern(Misc.rawDateFormat).withZoneUTC());

            return rawDateStr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The last space-separated token is taken as the zone abbreviation and resolved to a zone. The
     * rest is parsed with fullDateFormat minus its z. Any failure is logged and returns null.
     */
    public static DateTime dateFromFullDateFormat(String date) {
        try {
            String [] timeZoneSplit = date.split(" ");
            String timeZone = timeZoneSplit[timeZoneSplit.length - 1];

            // Every occurrence of the token is removed, and the space before it stays, matching
            // the pattern's trailing space: "… 3:30 PM EST" becomes "… 3:30 PM ".
            date = date.replace(timeZone, "");

            DateTimeFormatter formatterZone = DateTimeFormat.forPattern("z");
            // AKDT is mapped to Alaska explicitly
            DateTimeZone zone = ((timeZone.equalsIgnoreCase("AKDT")) ? DateTimeZone.forID("America/Anchorage") : formatterZone.parseDateTime(timeZone).getZone());
            DateTimeFormatter form = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy 'at' h:mm a ").withZone(zone);
            // The text is parsed as wall time in the abbreviation's zone, so the abbreviation
            // determines the instant that was parsed.
            return form.parseDateTime(date).withZone(zone);
        } catch (Exception e) {
            String errorMsg = e.getMessage();

            Logger.TDLogE(Misc.class,
                    " dateFromFullDateFormat conversion error: " + date + "\n" + errorMsg);

            return null;
        }
    }

    /**
     * Reads a raw UTC string and prints it as "M/d/yy" in the given zone. Null or "null" means
     * UTC. On failure the stack trace is printed and the input is returned unchanged.
     */
    public static String shortStyleDateFormatWithTimeZone(String timeZone, String date) {
        try {
            String shortDateFormat = "M/d/yy";
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern(rawDateFormat).withZoneUTC();
            org.joda.time.DateTime dateTime = formatter.parseDateTime(date);
            date = dateTime.toString(org.joda.time.format.DateTimeFormat.forPattern(shortDateFormat).withZone((timeZone == null || timeZone.toLowerCase().equals("null") ? org.joda.time.DateTimeZone.UTC : org.joda.time.DateTimeZone.forID(timeZone))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    // "YYYY-MM-dd'T'HH:mm:ss'Z'"
    public static DateTime dateFromRawFormat(String date) {
        // Parses the raw UTC pattern; failures are logged and return null instead of throwing.
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(Misc.rawDateFormat).withZoneUTC();
            return formatter.parseDateTime(date);
        } catch (Exception e) {

            String errorMsg = e.getMessage();

            Logger.TDLogE(Misc.class,
                    " dateFromRawFormat conversion error: " + date + "\n" + errorMsg);

            return null;
        }
    }

    /**
     * Accepts a numeric offset in the text; withZoneUTC makes the returned DateTime carry the UTC
     * zone whatever offset was written.
     */
    public static DateTime dateFromPlusRawFormat(String date) {
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(Misc.messageCenterDateInputFormat).withZoneUTC();
            return formatter.parseDateTime(date);
        } catch (Exception e) {

            String errorMsg = e.getMessage();

            Logger.TDLogE(Misc.class,
                    " dateFromPlusRawFormat conversion error: " + date + "\n" + errorMsg);

            return null;
        }
    }

    // HH:mm - dd MM YYYY
    public static DateTime dateFromAmosFormat(String date, @Nullable String timeZone) {
        // Parses "HH:mm - dd MM YYYY" as wall time in the given zone, or in UTC when the zone is
        // null or unknown. Failures are logged and return null.
        try {
            DateTimeZone zone = null;
            try {
                // Spaces become underscores so a name like "America/New York" resolves as
                // "America/New_York". An unknown id leaves zone null, and the UTC formatter is
                // used instead.
                zone = timeZone != null ? org.joda.time.DateTimeZone.forID(timeZone.replace(" ", "_")) : null;
            } catch (IllegalArgumentException e) { }
            org.joda.time.format.DateTimeFormatter formatter = (timeZone == null || (zone == null) ? DateTimeFormat.forPattern("HH:mm - dd MM YYYY").withZoneUTC() : DateTimeFormat.forPattern("HH:mm - dd MM YYYY").withZone(zone));
            return formatter.parseDateTime(date);
        } catch (Exception e) {

            String errorMsg = e.getMessage();

            Logger.TDLogE(Misc.class,
                    " dateFromAmosFormat conversion error: " + date + "\n" + errorMsg);

            return null;
        }
    }

    /**
     * No zone is set on the formatter, so the offset in the text fixes the instant and Joda
     * returns it in the device's default zone rather than UTC.
     */
    @Nullable
    public static DateTime dateTimeFromRawFormatMCV2(String dateTimeStr) {
        try {
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern(Misc.messageCenterDateInputFormat);
            return formatter.parseDateTime(dateTimeStr);
        } catch (Exception e) {
            Logger.TDLogE(Misc.class, " dateFromPlusRawFormat conversion error: " + dateTimeStr + "\n" + e.getMessage());
            return null;
        }
    }

    /**
     * There is no way to change the divider colors using the available SDK,
     * so the private divider field is set through reflection.
     */
    public static void setNumberPickerDividerColor(NumberPicker numberPicker, int color) {

        // Scans NumberPicker's declared fields by name. If no field has that name nothing is
        // changed, and errors while setting it are only printed.
        for (java.lang.reflect.Field pf : NumberPicker.class.getDeclaredFields()) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first matching field.
                break;
            }
        }
    }

    /**
     * Remove the special phone number characters from the input String
     */
    public static String removeSpecialPhoneNumberCharacters(String phoneString) {
        // Strips parentheses, hyphens and spaces only: "(123) 456-7890" becomes "1234567890".
        // Other characters such as dots or a leading "+" remain.
        return phoneString.replaceAll("\\(","").replaceAll("\\)","").replaceAll("-","").replaceAll(" ", "");
    }

    /**
     * Splits the phone numbers in urlRequest params into area code and number keys
     * @param urlRequest
     * @param isSets true to use the "pcp." key prefix and set the phone/fax type codes
     * @return
     */
    public static URLRequest formatPhonesInURLRequest(URLRequest urlRequest, boolean isSets) {
        // Index 0 holds the phone and index 1 the fax. Each number is split only when exactly 10
        // digits remain after stripping: "(123) 456-7890" becomes area_code "123" and phone_number
        // "4567890". Other lengths are left as they were. The same request object is changed and
        // returned.
        String pcpprefix = "";
        if(isSets)
            pcpprefix = "pcp.";

        // phone
        if(urlRequest.params.containsKey(pcpprefix + "phone_faxes.0.phone_number")) {
            // The phone value is not checked for empty first; an empty string strips to length 0
            // and fails the 10-digit test, so it is left alone.
            String originalPhone = removeSpecialPhoneNumberCharacters((String) urlRequest.params.get(pcpprefix + "phone_faxes.0.phone_number"));

            if(originalPhone.length() == 10) {
                String areaCode = originalPhone.substring(0, 3);
                String phoneNumber = originalPhone.substring(3);
                urlRequest.params.put(pcpprefix + "phone_faxes.0.area_code", areaCode);
                urlRequest.params.put(pcpprefix + "phone_faxes.0.phone_number", phoneNumber);

                if(isSets) {
                    urlRequest.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                }
            }
        }

        // fax field
        if(urlRequest.params.containsKey(pcpprefix + "phone_faxes.1.phone_number")) {
            // The fax value is cast to String, and an empty fax is skipped before stripping.
            String originalPhone = (String) urlRequest.params.get(pcpprefix + "phone_faxes.1.phone_number");
            if(!originalPhone.isEmpty()) {
                originalPhone = removeSpecialPhoneNumberCharacters(originalPhone);

                if(originalPhone.length() == 10) {
                    String areaCode = originalPhone.substring(0, 3);
                    String phoneNumber = originalPhone.substring(3);
                    urlRequest.params.put(pcpprefix + "phone_faxes.1.area_code", areaCode);
                    urlRequest.params.put(pcpprefix + "phone_faxes.1.phone_number", phoneNumber);

                    if(isSets) {
                        urlRequest.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
                    }
                }
            }
        }

        return urlRequest;
    }

    public static URLRequest formatPhoneForURLRequest(URLRequest urlRequest, String phoneKey) {
        // Keeps or sets the phone_fax_type_cd entry according to the prefix.
        return formatPhoneForURLRequest(urlRequest, phoneKey, false);
    }


    /**
     * Splits the phone number in urlRequest params into area code and number keys
     * @param urlRequest
     * @param phoneKey key prefix of the phone Field answer, may be null or ""
     * @param removeFaxType true if we don't want a phone_fax_type_cd
     * @return
     */
    public static URLRequest formatPhoneForURLRequest(URLRequest urlRequest, String phoneKey, boolean removeFaxType) {
        // The key prefix is joined directly to "phone_number" and "area_code", so it needs its own
        // trailing dot, e.g. "pcp.phone_faxes.0." gives "pcp.phone_faxes.0.phone_number". A null
        // prefix becomes "" and uses bare keys.
        String pcpprefix = phoneKey != null ? phoneKey : "";

        // phone
        if(urlRequest.params.containsKey(pcpprefix + "phone_number")) {
            String originalPhone = removeSpecialPhoneNumberCharacters((String) urlRequest.params.get(pcpprefix + "phone_number"));

            if(originalPhone.length() == 10) {
                String areaCode = originalPhone.substring(0, 3);
                String phoneNumber = originalPhone.substring(3);
                urlRequest.params.put(pcpprefix + "area_code", areaCode);
                urlRequest.params.put(pcpprefix + "phone_number", phoneNumber);

                // The type code is only written for the two pcp.phone_faxes prefixes. With
                // removeFaxType, prefix plus "phone_fax_type_cd" is removed, and only in the
                // 10-digit branch.
                if(!removeFaxType) {
                    if(pcpprefix.startsWith("pcp.phone_faxes.0")) {
                        urlRequest.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                    } else if(pcpprefix.startsWith("pcp.phone_faxes.1")) {
                        urlRequest.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
                    }
                } else {
                    urlRequest.params.remove(pcpprefix + "phone_fax_type_cd");
                }
            }
        }

        return urlRequest;
    }

    /**
     * The 6dp top and bottom margins are converted to pixels with the display density, so at
     * density 2.0 each margin is 12px.
     */
    public static RadioButton createRadioButton(Context context) {
        RadioButton radioButton = new RadioButton(context);
        RadioGroup.LayoutParams linearLayout = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.bottomMargin = linearLayout.topMargin = Math.round(6 * context.getResources().getDisplayMetrics().density);
        radioButton.setLayoutParams(linearLayout);
        radioButton.setTextColor(ContextCompat.getColor(context, R.color.bokara_gray));
        radioButton.setButtonTintList(ColorUtils.INSTANCE.createRadioButtonColorStateList(context));
        TDFont.setFont(radioButton, TDFonts.regularFont().withMediumBodySize(context));
        return radioButton;
    }

    /**
     *
     * @param addTo JSONObject to add to
     * @param from JSONObject add entries from
     */
    public static void addEntriesFromJson(JSONObject addTo, JSONObject from) {
        // Copies every key of from into addTo. A key already present in addTo is overwritten by
        // the value from from.
        Iterator<String> iterator = from.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                addTo.put(key, from.get(key));
            } catch (JSONException e) {
                // Something went wrong!
            }
        }
    }

        /**
         * This merges values from a JSONObject into a hash
         * @param addTo hash to add to
         * @param from json to merge into a hash
         */
    public static void addEntriesFromJson(HashMap<String, Object> addTo, JSONObject from) {
        // Same merge into a HashMap; keys from the JSON overwrite existing map entries, and
        // JSONObject.NULL values are stored as they are.
        Iterator<String> iterator = from.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                addTo.put(key, from.get(key));
            } catch (JSONException e) {
                // Something went wrong!
            }
        }
    }

    /**
     * Hash of the screen JSON, or -1 in the SDK or when there is no JSON
     */
    public static int getScreenHash(JSONObject screenJSON) {
        // In SDK mode -1 is returned at once; otherwise the result is the String hashCode of the
        // serialized JSON. Android's JSONObject keeps insertion order, so the same content added
        // in another key order can serialize, and hash, differently.
        if(isSdk()) return -1;

        if(screenJSON == null) return -1;

        String json = screenJSON.toString();

        if(json == null)
            return -1;

        return json.hashCode();
    }

    /**
     * Deletes each direct child of the shared directory and logs it whether or not File.delete
     * succeeded; a non-empty subdirectory is not removed by File.delete.
     */
    public static void deleteGardafenSharedDocuments(Context context) {
        File sharedDir = getSharedDocumentsDir(context);
        if(sharedDir.exists() && sharedDir.isDirectory()) {
            String[] children = sharedDir.list();
            for (int i = 0; i < children.length; i++) {
                File myFile = new File(sharedDir, children[i]);

                myFile.delete();

                Logger.TDLogI(Misc.class,
                        "deleted shared document file: " + String.valueOf(myFile));
            }
        }
    }

    /**
     * Returns filesDir/shared, created on demand with a single mkdir. The mkdir result is ignored,
     * which the suppression covers.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getSharedDocumentsDir(Context context) throws SecurityException {
        File sharedDir = new File(context.getFilesDir()+"/shared");
        if (!sharedDir.exists()) {
            sharedDir.mkdir();
        }
        return sharedDir;
    }

    /**
     * This will launch an intent to open a file and manage the permissions you need
     * @param controller to grant permissions to
     * @param file to open
     * @param fileType the String for the mime type
     * @param handler to run when no app can open the file
     */
    public static void actionViewIntent(MainActivity controller, File file, String fileType, Runnable handler) {
        // The file must lie under a path configured for this FileProvider authority, otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri path = FileProvider.getUriForFile(controller, new StringBuilder().append(controller.getPackageName()).append(FILE_PROVIDER_AUTHORITY_SUFFIX).toString(), file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, fileType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Lists the activities able to view this URI and type. The chooser, the grants and the
        // error path all depend on this list.
        List<ResolveInfo> resInfoList = controller.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_INTENT_FILTERS);

        if (resInfoList.size() > 0)
        {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Read access is granted to every package that can handle the intent, so whichever
                // app the system picks can open the URI.
                controller.grantUriPermission(packageName, intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            controller.startActivity(intent);
        } else {
            // No viewer exists: an error naming the file's extension is shown, and the optional
            // handler is posted to the controller's handler to run later.
            String extension = ResponseFile.Extensions.extensionForType(fileType);
            controller.showError(ApiInstance.activityHelper.getLocalizedString("error_cant_open_file_type", extension));

            if(handler != null)
                controller.getHandler().post(handler);
        }
    }

    /**
     * Search for a colon and then bold the text with the typeface
     * @param message
     */
    public static void applyBoldToPrefix(SpannableStringBuilder message, String strMessage) {
        // Bolds each line from its start through its first colon. For "Name: x\nAge: y" the spans
        // cover [0,5) and [7,12); the second starts at the newline. A colon at index 0 stops the
        // loop before any span is set.
        int startIndex = strMessage.indexOf(":");
        int lineStart = 0;
        while(startIndex > 0) {
            message.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inMedium().inBold().getTypeface()), lineStart, startIndex + 1, 0);
            // The next line begins at the next newline; -1 (none left) or 0 ends the loop.
            lineStart = strMessage.indexOf("\n", lineStart + 1);
            if(lineStart <= 0) {
                break;
            }
            startIndex = strMessage.indexOf(":", lineStart);
        }
    }

    /**
     * Returns Cache.dbk when set. Otherwise getRawOut's text is signed with the key store's
     * private key under KEY_ALIAS, creating the key when the alias is missing or holds no private
     * key. SHA256withRSA signatures are deterministic, so the same key and text give the same
     * string on every launch. Any exception is logged and "" is cached, so later calls return ""
     * without retrying.
     */
    public static String getDbk() {
        String dbk = Cache.dbk;

        if (dbk != null) {
            return dbk;
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                // An AndroidKeyStore instance must be loaded with a null parameter before aliases
                // or entries can be read.
                keyStore.load(null);

                if (keyStore.containsAlias(KEY_ALIAS)) {
                    KeyStore.Entry keyEntry = keyStore.getEntry(KEY_ALIAS, null);

                    if(keyEntry instanceof KeyStore.PrivateKeyEntry) {
                        dbk = getPsig(getRawOut(), ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey());
                    } else {
                        // An entry that is not a private-key entry cannot sign, so it is deleted
                        // and a fresh key pair is generated under the same alias.
                        keyStore.deleteEntry(KEY_ALIAS);
                        dbk = createKeyStoreEntry();
                    }
                } else {
                    dbk = createKeyStoreEntry();
                }
            } catch(Exception e) {
                String errorMsg = e.getMessage();

                Logger.TDLogE(Misc.class, "KeyStore exception: " + errorMsg);

                dbk = "";
            }

            // Both success and failure results are cached, so the key store is only read once
            // while Cache.dbk stays set.
            Cache.dbk = dbk;

            return dbk;
        }
    }

    /**
     * Generates an RSA key pair inside AndroidKeyStore under KEY_ALIAS with a certificate valid
     * from now until one year ahead, then signs getRawOut's text with the new private key.
     * getRawOut runs first, so if it throws no key is created. Errors propagate to getDbk.
     */
    @TargetApi(18)
    private static String createKeyStoreEntry() throws Exception {
        String rawOut = getRawOut();

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ApiInstance.getContext())
                .setAlias(KEY_ALIAS)
                .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                .setSerialNumber(BigInteger.valueOf(1337))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator gen = KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);

        gen.initialize(spec);

        KeyPair keyPair = gen.generateKeyPair();

        return getPsig(rawOut, keyPair.getPrivate());
    }

    /**
     * Builds the text that getDbk signs. Even indexes copy the ui_state resource character, odd
     * indexes take USAGE_SETTING's character at the same index, and indexes 5 and 11 insert fixed
     * fragments instead. ui_state may be at most 31 characters, the length of USAGE_SETTING, or
     * charAt throws and getDbk falls back to "". Changing any of these inputs changes getDbk's
     * value.
     */
    public static String getRawOut() {
        String uiState = ApiInstance.getContext().getResources().getString(R.string.ui_state);
        String rawOut = "";
        for (int index = 0; index < uiState.length(); index++) {
            if (index == 5) {
                rawOut += "cx4";
            } else if (index == 11) {
                rawOut += "Yp";
            } else if ((index % 2) == 0) {
                rawOut += uiState.charAt(index);
            } else {
                rawOut += USAGE_SETTING.charAt(index);
            }
        }
        return rawOut;
    }

    /**
     * Signs the text's default-charset bytes with SHA256withRSA. Base64.DEFAULT wraps lines at 76
     * characters and ends with a newline, so those newlines are part of the returned value.
     */
    public static String getPsig(String rawOut, PrivateKey privateKey) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NullPointerException {
        byte[] data = rawOut.getBytes();

        Signature sig = Signature.getInstance(SIGNATURE_SHA256withRSA);

        sig.initSign(privateKey);

        sig.update(data);

        byte[] signatureBytes = sig.sign();

        String result = Base64.encodeToString(signatureBytes, Base64.DEFAULT);

        return result;
    }


    /**
     * Get name of the method that called the method thats calling THIS method.
     */
    public static String getCallingMethodName() {

        // On Android the frames are taken to be the stack query, this method, its caller, then
        // index 4 for the caller's caller. Adding a wrapper method shifts which name comes back; a
        // stack of 4 or fewer frames gives "".
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        if(ste.length > 4) {
            return ste[4].getMethodName();
        }

        return "";
    }

    /**
     * Prints the stack trace up the caller of the method calling printStackTrace()
     * @return string of the trace stack
     */
    public static String printStackTrace() {

        // Starts at index 3, skipping the stack-query frames and this method. Each entry is
        // written as method.class(line) followed by " - ", including after the last one.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        String output = "";

        for(int i = 3; i < ste.length; i++) {
            output += ste[i].getMethodName() + "." + ste[i].getClassName() + "(" + ste[i].getLineNumber() + ")" + " - ";
        }

        return output;
    }

    /**
     * Need to know if the io.card.payment.CardIOActivity class exists, OR the lib card.io within build.gradle
     */
    public static boolean doesHaveCardIO() {
        // Probes the classpath by name; Class.forName also initialises the class when it is found.
        try {
            Class.forName("io.card.payment.CardIOActivity");

            return true;
        } catch(ClassNotFoundException e){}

        return false;
    }

    /**
     * AT_MOST with the display size lets the view take up to the full screen; read
     * getMeasuredWidth and getMeasuredHeight afterwards for the result.
     */
    public static void measureViewToMax(Context context, View itemView) {
        if(context == null || itemView == null)
            return;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST);
        itemView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Converts the stored screen height to dp and picks the larger padding from 580dp up: 1920px
     * at density 3.0 is 640dp, normal padding; 1136px at density 2.0 is 568dp, small padding. A
     * null context gives 0.
     */
    public static int getTopPadding(Context context) {
        if(context == null)
            return 0;

        float screenHeight = Math.round(ApiInstance.getApiInstance().screenHeight / context.getResources().getDisplayMetrics().density);
        int topPadding = 0;
        if(screenHeight >= 580) {
            topPadding = context.getResources().getDimensionPixelSize(R.dimen.gardafen_topPadding);
        } else {
            topPadding = context.getResources().getDimensionPixelSize( R.dimen.gardafen_topPaddingSmall );
        }

        return topPadding;
    }

    /**
     * Compares exact class names, so a subclass of Data assigned to ApiInstance.data makes this
     * false.
     */
    public static boolean isSdk() {
        return ApiInstance.data.getClass().getName().equals(Data.class.getName());
    }

    /**
     * Lowercases and turns hyphens into underscores, so "Icon-Home" looks up drawable "icon_home".
     * The result is 0 for null or empty names and for names getIdentifier cannot find.
     */
    public static int getImageResourceId(Context context, String imageName) {
        return (imageName == null || imageName.isEmpty()) ? 0 : context.getResources().getIdentifier(imageName.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
    }

    /**
     * True only when the manifest meta-data holds a non-empty string for the maps key; a
     * non-string value also gives false.
     */
    public static boolean doesHaveGeoApiKey(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = app.metaData.get("com.google.android.geo.API_KEY");
            return value instanceof String && !((String) value).isEmpty();
        } catch (PackageManager.NameNotFoundException e) {
            String errorMsg = e.getMessage();

            Logger.TDLogE(Misc.class,
                    " error reading geo api key: " + errorMsg);

            return false;
        }
    }

    /**
     * Get a filepath from the path gotten from Intent.getData()
     * @param context
     * @param intent
     * @return
     */
    public static String getFilePathFromIntentData(Context context, Intent intent) {
        // Reads the DATA column for the URI from the content resolver. The result is null when
        // there is no URI, no cursor, no rows, or when reading the column fails.
        Uri contentUri = intent.getData();
        if (contentUri == null) {
            return null;
        }

        String[] proj = { MediaStore.Video.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        cursor.moveToFirst();
        // getColumnIndex returns -1 for an absent column; getString(-1) then throws, the cursor is
        // closed and null is returned.
        int columnIndex = cursor.getColumnIndex(proj[0]);
        String filePath;
        try {
            filePath = cursor.getString(columnIndex);
            cursor.close();

            return filePath;
        } catch (Exception e) {
            cursor.close();
        }

        return null;
    }

    /**
     * True when the package manager resolves the name. On newer Android versions package
     * visibility rules can also hide installed packages from this check.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compare two "."-separated version strings.
     *
     * @param str1 first version string
     * @param str2 second version string
     * @return  0 when the versions are equal.
     *          1 when the first version is greater.
     *         -1 when the second version is greater.
     */
    public static int versionCompare(String str1, String str2) {
        // Splits on dots and compares the first differing part as an integer, so "1.2.10" vs
        // "1.2.9" gives 1, where a string compare would give -1. When one version is a prefix of
        // the other the longer wins, so "1.2" vs "1.2.0" gives -1. A non-numeric part at the first
        // difference throws NumberFormatException.
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        int i = 0;

        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        // compare first non-equal element to determine if one is greater.
        if (i < vals1.length && i < vals2.length)
        {
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        }

        // assuming parts all equal
        return Integer.signum(vals1.length - vals2.length);
    }

    /**
     * Tries the market: URI first and falls back to the web store page when no activity handles
     * that scheme.
     */
    public static void launchPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Brand, model and OS release, then Y or N for biometrics only when a current user exists.
     */
    public static String getDebugString() {
        String debugString = Build.BRAND + ", "+Build.MODEL+", " + Build.VERSION.RELEASE + " ";
        if(ApiInstance.currentUser != null) {
            boolean biometricsEnabled = ApiInstance.currentUser.hasBiometricsEnabled();
            debugString += biometricsEnabled ? "Y" : "N";
        }
        return debugString;
    }

    /**
     * Wraps getDebugString in a map under the single key "debug".
     */
    public static Map<String, String> getDebugProperty() {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("debug", getDebugString());
        return attrs;
    }

    /**
     * Opens a private preferences file named after the package, e.g. "com.example.app" gives
     * "com.example.app.gardafen_sdk".
     */
    public static SharedPreferences getSDKPref(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "."+ GARDAFEN_SDK_PREFIX, Context.MODE_PRIVATE);
    }

    /**
     * Renders without mention handling, passing null for mentions.
     */
    public static CharSequence setTextWithMarkdown(Context context, TextView textView, String markdownText) {
        return  setTextWithMarkdown(context, textView, markdownText, null);
    }

    /**
     * Every newline is doubled so each single break becomes its own paragraph under Bypass. The
     * spannable is set on the view only when one is given and is returned either way.
     */
    public static CharSequence setTextWithMarkdown(Context context, TextView textView, String markdownText, List<String> mentions) {
        markdownText = markdownText.replaceAll("\n", "\n\n"); // double the line breaks for Bypass
        Bypass bypass = new Bypass(context);
        CharSequence spannable = bypass.markdownToSpannable(markdownText, mentions);

        if(textView != null) {
            textView.setText(spannable);
        }

        return spannable;
    }

    public static Notification createForegroundNotification(Context context, String channelId) {
        // Uses the default title.
        return createForegroundNotification(context, channelId, null);
    }

    /**
     * A null title becomes "Gardafen". The notification is ongoing so it cannot be swiped away.
     * The channel id is applied only on API 26 and above and only when non-null; call
     * setNotificationChannels first so the id exists.
     */
    public static Notification createForegroundNotification(Context context, String channelId, String title){
        Notification notification = null;

        if(title == null) {
            title = "Gardafen";
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(ApiInstance.activityHelper.getNotificationIcon())
                .setOngoing(true);

        if(Build.VERSION.SDK_INT >= 26 && channelId != null) {
            builder.setChannelId(channelId);
        }

        notification = builder.build();

        return notification;
    }

    /**
     * Registers the session channel (default importance, no vibration) and the general channel
     * (high importance, vibration). Reusing the same ids means it can run on every start without
     * making duplicate channels.
     */
    @TargetApi(26)
    public static void setNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager == null)
            return;

        // session
        NotificationChannel sessionChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_USER_SESSION,
                "User session events",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        sessionChannel.enableVibration(false);
        notificationManager.createNotificationChannel(sessionChannel);

        // general
        NotificationChannel gardafenChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_GENERAL,
                "General",
                NotificationManager.IMPORTANCE_HIGH
        );
        gardafenChannel.enableVibration(true);
        notificationManager.createNotificationChannel(gardafenChannel);
    }

    /**
     * Find the # of times a substring was used within a string
     * @param str
     * @param findStr
     * @return
     */
    public static int countStringMatches(String str, String findStr)
    {
        // Counts non-overlapping matches; null or empty input on either side gives 0.
        if(str == null || str.isEmpty() || findStr == null || findStr.isEmpty()) return 0;

        int lastIndex = 0;
        int count = 0;

        while(lastIndex != -1){
            lastIndex = str.indexOf(findStr, lastIndex);

            if(lastIndex != -1){
                count ++;
                // Skipping past the whole match makes counts non-overlapping: "aaaa" with "aa"
                // gives 2, not 3.
                lastIndex += findStr.length();
            }
        }
        return count;
    }

    /**
     Checks to see if a string is a valid credit card number (Luhn check)

     @param cardNumber card number to check validation
     @return true if card input is valid
     */
    public static boolean validateCreditCard(String cardNumber){
        // remove spaces and stuff from input
        String input = StringUtils.numbersOnly(cardNumber);
        // Keeps only digits through StringUtils.numbersOnly; no digits at all is rejected before
        // the Luhn loop.
        if(input.isEmpty()) return false;
        boolean isSecond = false;
        int sum = 0;
        // Walks from the rightmost digit and doubles every second one. For "59": 9 is added as is,
        // 5 doubles to 10 which counts as 1, sum 10, so the number passes.
        for (int i = input.length() - 1; i >= 0; i--) {
            int d = Integer.parseInt(input.substring(i, i + 1));
            if (isSecond) {
                d = d * 2;
                // a two digit product counts as the sum of its digits
                if (d > 9) {
                    // For doubled values 10 to 18 this equals subtracting 9: 7 doubled is 14, and
                    // 14 % 10 + 1 is 5.
                    d = d % 10 + 1;
                }
            }
            sum += d;
            isSecond = !isSecond;
        }

        return sum % 10 == 0;
    }

    /**
     * @param imageSize in format {320,480} 320 = x, 480 = y
     * @return Rect with width (x) and height (y)
     */
    public static Rect parseImageSize(String imageSize) {
        // "{320,480}" becomes Rect(0, 0, 320, 480). A missing second part throws and returns null;
        // a non-numeric part goes through parseInt and becomes -1.
        Rect result = null;

        try {
            imageSize = imageSize.replace("{","").replace("}","");
            String[] sizes = imageSize.split(",");
            result = new Rect(0, 0, parseInt(sizes[0]), parseInt(sizes[1]));
        } catch (Exception e) { }

        return result;
    }

    /**
     * Extension method from field to get the previous field and view using
     * @param field
     * @return Pair of Field and View or (null, null)
     */
    public static Pair<Field, View> getPreviousField(Field field) {
        // Uses indexOf, so the match is by equals. The first field, a field not in the list, or a
        // screen or list that is null all give a pair of two nulls; otherwise the previous field
        // and its view, which may be null.
        if(field.screen != null && field.screen.fields != null) {
            int idx = field.screen.fields.indexOf(field);

            Field prevField = null;
            View prevView = null;

            if(idx != -1 && idx > 0) {
                prevField = field.screen.fields.get(idx - 1);
                if(prevField != null)
                    prevView = prevField.view;
            }

            return new Pair<Field, View>(prevField, prevView);
        }
        return new Pair<>(null, null);
    }

    /**
     * Get total vertical space for a view.
     *
     * @param view
     * @return The sum of margin top, margin bottom and getMeasuredHeight()
     */
    public static int getVerticalSpaceForView(View view) {
        // INVISIBLE views still count; GONE views give 0. The layout params must be
        // MarginLayoutParams, or the cast throws, and the view should already be measured.
        int totalHeight = 0;
        if (view != null && view.getVisibility() != View.GONE) {
            totalHeight += view.getMeasuredHeight();
            totalHeight += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
            totalHeight += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
        }
        return totalHeight;
    }

    /**
     * checks the package id starts with com.gardafen
     * @param context
     * @return boolean is gardafen
     */
    public static boolean isGardafen(Context context) {
        // A prefix match: any package matching isCanada below also matches this one.
        String packageName = context.getPackageName();
        return packageName.startsWith("com.gardafen");
    }

    /**
     * checks the package id contains com.bestdoctors.members
     * @param context
     * @return boolean is best doctors
     */
    public static boolean isBestDoctors(Context context) {
        // A contains match, so the text may appear anywhere in the package name, not only at its
        // start.
        String packageName = context.getPackageName();
        return packageName.contains("com.bestdoctors.members");
    }

    public static boolean isCVS(Context context) {
        // Also a contains match anywhere in the package name.
        String packageName = context.getPackageName();
        return packageName.contains("com.cvs");
    }

    /**
     * checks the package id starts with com.gardafen.members.canada
     * @param context
     * @return boolean is canada
     */
    public static boolean isCanada(Context context) {
        // A prefix match on a longer prefix than isGardafen.
        String packageName = context.getPackageName();
        return packageName.startsWith("com.gardafen.members.canada");
    }

    /**
     * References are resolved first; the resource must be declared as a float, because
     * TypedValue.getFloat reads the raw data as a float.
     */
    public static  float getFloatResource(Context context, int resId) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        return value.getFloat();
    }


    /**
     * Returns 0 whatever the context.
     */
    public static float getDefaultLetterSpacing(Context context) {
        return 0;
    }

    /**
     * Always true; this check and doesHavePubNub below do no lookup.
     */
    public static boolean doesHaveGoogleMaps() {
        return true;
    }

    public static boolean doesHavePubNub() {
        return true;
    }

    public static SpannableStringBuilder setLinks(final Field field, TextView view, final int linkColor, final IFieldControllerActions controllerActions, final ActivityBase activity){
        String linkText = field.text;
        if(linkText.isEmpty() && !field.title.isEmpty()) {
            linkText = field.title;
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(linkText);

        // The HTML path always reads field.title, even when field.text was non-empty.
        if(field.params.contains("TDFieldOptionHTML")) {
            Spanned spanned = Html.fromHtml(field.title);
            linkText = spanned.toString();
            spannableStringBuilder = new SpannableStringBuilder(spanned);
        }

        for(final Link link : field.links) {
            // Links with empty text, or text not in the shown string, are skipped without error.
            if(link.string.isEmpty() || !linkText.contains(link.string)) continue;
            int startLinkPosition = linkText.indexOf(link.string);

            if(link.url.equals("http://bold")) {
                view.setMovementMethod(LinkMovementMethod.getInstance());

                spannableStringBuilder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), startLinkPosition, startLinkPosition+link.string.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                view.setMovementMethod(new LinkTouchMovementMethod());

                // Clicks are ignored while the activity's context menu is open, or while TalkBack
                // is on and the field has more than one link.
                BoldClickableSpan bcs = new BoldClickableSpan(linkColor) {
                    @Override
                    public void onClick(View v) {
                        // dont do anything if contextMenu from TalkBack is being opened
                        if(!activity.contextMenuOpen && !(ApiInstance.isTalkbackEnabled() && field.links.size() > 1)) {
                            controllerActions.openUrl(link.url, field);
                        }
                    }
                };

                spannableStringBuilder.setSpan(bcs, startLinkPosition, startLinkPosition+link.string.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        view.setText(spannableStringBuilder);
        return spannableStringBuilder;
    }

    /**
     * Check if its an activity started from a link or from the sdk and not from the app
     * @return
     */
    public static boolean isSdkStandaloneActivity(Activity activity) {
        // False when the extra was never set on the launching intent.
        return activity.getIntent().getBooleanExtra(SDK_INTENT_STANDALONE_ACTIVITY, false);
    }

    /**
     * wrapper for the find by id call
     * @param activity
     * @param name
     * @param <T>
     * @return
     */
    public static <T extends View> T findViewByName(Activity activity, String name) {
        // An unknown name gives id 0, which normally matches no view, so null comes back; a view
        // of another type fails with ClassCastException at the caller's assignment.
        int resourceId = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        T view = activity.findViewById(resourceId);
        return view;
    }


    /**
     * Returns 0 if the package manager cannot find the app's own package.
     */
    public static int getBuildVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth; the NullPointerException, or a
     * SecurityException, is caught and gives false.
     */
    public static boolean isBluetoothEnabled() {
        try {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Kotlin's all returns true for an empty list, so no permissions counts as all granted.
     */
    public static boolean arePermissionsGranted(Context context, List<String> permissions) {
        return CollectionsKt.all(permissions, (Function1<String, Boolean>) permission -> ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Any failure while reading the location service state gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            return LocationManagerCompat.isLocationEnabled(locationManager);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Asks Play services whether the device settings meet a location request with interval 0.
     * Listeners are bound to the activity, so they are removed when it stops and a result arriving
     * later is dropped.
     */
    public static void locationServicesStatus(@NonNull Activity activity, @NonNull LocationServiceResult result) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(0);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(activity);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(activity, result::onSuccess);

        //noinspection Convert2MethodRef
        task.addOnFailureListener(activity, exception -> result.onFailure(exception));
    }

    /**
     * Replaces any accessibility delegate already set on the view; accessibility services then
     * announce the view as a button.
     */
    public static void defineViewAsButton(View view) {
        ViewCompat.setAccessibilityDelegate(view,
                new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(
                            View host,
                            AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // Announce the host as a button.
                        info.setClassName("android.widget.Button");
                    }
                });
    }

    /**
     * TalkBack reads * as "star".
     * @param inputStr - text to be modified
     * @return The text without ending asterisk
     */
    public static String trimAsteriskFromStringEnd(String inputStr) {
        // Removes only one trailing asterisk, so "Name**" becomes "Name*"; null and strings
        // without one come back unchanged.
        if(inputStr != null && inputStr.endsWith("*")) {
            inputStr = inputStr.substring(0, inputStr.length() - 1);
        }
        return inputStr;
    }
}
