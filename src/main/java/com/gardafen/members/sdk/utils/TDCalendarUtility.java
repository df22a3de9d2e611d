/*
 * Adds a consultation visit as an event on the device's primary calendar, with an optional
 * 15-minute reminder, after taking the user through an in-app consent alert and the Android
 * runtime calendar permission request. init stores the view controller, action, time zone and
 * activity, then either shows the consent alert, posts the caller's runnable, or requests
 * permissions. Consent is kept in GardafenSdkPreferences, and the permission result comes back
 * through a callback registered on MainActivity. Each outcome is reported through
 * ApiInstance.actionTrigger. createCalendarEventWithConsultation reads mainAct, action,
 * viewController and timezone, so init must run first.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

public final class TDCalendarUtility {
	/**
	 * Column order matters: the PROJECTION_* constants index into this array, and
	 * getDefaultCalendarID reads the id at 0 and the primary flag at 4.
	 */
	public static final String[] EVENT_PROJECTION_17 = new String[] {
			CalendarContract.Calendars._ID,                           // 0
			CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
			CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
			CalendarContract.Calendars.IS_PRIMARY							// 4
	};
	/**
	 * Set by init by casting viewController.activity, so that activity must be a MainActivity or
	 * init throws ClassCastException.
	 */
	MainActivity mainAct;

	@NonNull
	private Action action;
	@NonNull
	private BaseViewController viewController;

	private static final int PROJECTION_ID_INDEX = 0;
	private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
	private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
	private static final int PROJECTION_IS_PRIMARY = 4;

	/**
	 * Taken from the view controller in init and used only to format the visit time shown in the
	 * success alert.
	 */
	private String timezone;

	/**
	 * True only when consent is not pending and both READ_CALENDAR and WRITE_CALENDAR are granted.
	 */
	@SuppressLint("NewApi")
	public static boolean hasFullPermission(MainActivity mainAct) {
		return !shouldDisplayCalendarFirstTimePrompt() && hasSDKWritePermission(mainAct);
	}

	private static boolean userAcceptedCalendarFirstTimePrompt() {
		return GardafenSdkPreferences.Companion.getInstance().isCalendarAccessAllowed();
	}

	/**
	 * In SDK mode (Misc.isSdk()) the consent alert never shows; otherwise it shows until the user
	 * accepts it once.
	 */
	private static boolean shouldDisplayCalendarFirstTimePrompt() {
		return !Misc.isSdk() && !userAcceptedCalendarFirstTimePrompt();
	}

	/**
	 * Branch order: consent comes first, then an existing grant runs re, and only then the system
	 * request. The third branch needs a non-null re, so with re null and permissions missing
	 * nothing happens.
	 */
	public void init(@NonNull BaseViewController viewController, @NonNull Action action, Runnable re) {
		this.viewController = viewController;
		this.timezone = viewController.getTimeZone();
		this.mainAct = (MainActivity) viewController.activity;
		this.action = action;
		if (shouldDisplayCalendarFirstTimePrompt()) {
			askForCalendarPermission(mainAct, re);
		} else if (hasSDKWritePermission(mainAct)) {
			// Posting to the handler runs re after init has returned rather than inside it.
			mainAct.getHandler().post(re);
		} else if (re != null) {
			showCalendarPermission(re);
		}
	}

	@SuppressLint("NewApi")
	private static boolean hasSDKWritePermission(Context con) {
		// Both permissions are required because the duplicate check and the calendar lookup read
		// the provider, while the insert writes to it.
		return con.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && con.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
	}

	@SuppressLint("NewApi")
	private void showCalendarPermission(final Runnable rq) {
		if (!hasSDKWritePermission(mainAct)) {
			mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
				@Override
				public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
					// Clears the flag set just before the system request below.
					mainAct.skipAuthPrompt = false;
					// The code and the two-element result must match the request below. Index 0 is
					// WRITE_CALENDAR and index 1 is READ_CALENDAR, in the order they were
					// requested. Anything else falls through to the generic failure alert.
					if (requestCode == 908123 && grantResults.length == 2) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
							ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_PERMISSION_GRANTED, viewController);
							if (rq != null) {
								mainAct.getHandler().post(rq);
							}
						} else {
							ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_PERMISSION_DENIED, viewController);
							presentFailureAlertWithTitle(permissionError());
						}
					} else {
						presentFailureAlertWithTitle(permissionError());
					}
				}
			});
			// Set while the system permission dialog is up and reset in the callback above.
			mainAct.skipAuthPrompt = true;
			mainAct.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 908123);
		}
	}

	private String permissionError() {
		return ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to your calendar. Please grant us permission to do so in settings.");
	}

	/**
	 * Closes any open alert and shows the consent alert. Its "Okay" field leads to
	 * calendarPromptAccepted, which carries completionAction on. The "Not now" path and the
	 * dismissal callback only report a rejection, and completionAction is dropped.
	 */
	public void askForCalendarPermission(@NonNull MainActivity context, @Nullable final Runnable completionAction) {
		context.dismissAlertView(false);
		ArrayList<Field> customFields = new ArrayList<Field>();
		Field calendarField = new Field();
		calendarField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
		calendarField.color = "purple";
		calendarField.clickActionListener = new ClickActionListener() {
			@Override
			public void onFieldClicked(Field field) {
				calendarPromptAccepted(completionAction);
			}
		};
		customFields.add(calendarField);
		context.showAlertView(
			ApiInstance.activityHelper.getLocalizedString("Put this on your calendar"),
			ApiInstance.activityHelper.getLocalizedString("Don't Forget"),
			ApiInstance.activityHelper.getLocalizedString("Enable calendar access to remind you of your visit"),
			ApiInstance.activityHelper.getLocalizedString("Not now"),
			customFields,
			false, new ActivityBase.AlertViewAction() {
				@Override
				public void onAlertViewDismissed() {
					calendarPromptRejected();
				}
			});
	}

	public void calendarPromptRejected() {
		ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_INFO_PROMPT_REJECTED, viewController);
	}

	/**
	 * Saves consent so that shouldDisplayCalendarFirstTimePrompt is false from then on, closes the
	 * alert, and then either requests permissions or posts the runnable.
	 */
	private void calendarPromptAccepted(Runnable runnable) {
		ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_INFO_PROMPT_ACCEPTED, viewController);
		GardafenSdkPreferences.Companion.getInstance().setCalendarAccessAllowed(true);
		mainAct.dismissAlertView(true);
		if (!hasSDKWritePermission(mainAct)) {
			showCalendarPermission(runnable);
		} else if (runnable != null) {
			mainAct.getHandler().post(runnable);
		}
	}

	/**
	 * Not shown while an auth overlay is up. The message falls back to "Success", and
	 * calanderTitle fills the format, so a calendar named Home gives Calendar: "Home".
	 */
	private void presentSuccessAlertWithTitle(@Nullable String title, @Nullable String message, @NonNull String calanderTitle) {
		if (!mainAct.isAuthOverlayShowing() && !mainAct.navigationController.isAuthOverlay) {
			String pMessage = (message == null) ? "Success" : message;
			ArrayList<Field> customFields = new ArrayList<Field>();
			Field addToCalendarField = new Field();
			addToCalendarField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
			addToCalendarField.color = "purple";
			addToCalendarField.clickActionListener = new ClickActionListener() {
				@Override
				public void onFieldClicked(Field field) {
					mainAct.dismissAlertView(true);
				}
			};
			customFields.add(addToCalendarField);
			String wCName = ApiInstance.activityHelper.getLocalizedString("Calendar: \"%s\"", calanderTitle);
			mainAct.showAlertView(title, wCName, pMessage, null, customFields, false, null);
		}
	}

	/**
	 * Uses the same auth-overlay suppression as the success alert. Here the message is passed as
	 * the alert's first text argument.
	 */
	public void presentFailureAlertWithTitle(@Nullable String message) {
		if (!mainAct.isAuthOverlayShowing() && !mainAct.navigationController.isAuthOverlay) {
			ArrayList<Field> customFields = new ArrayList<Field>();
			Field addToCalendarField = new Field();
			addToCalendarField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
			addToCalendarField.color = "gray";
			addToCalendarField.image = "icn-close-white";
			addToCalendarField.clickActionListener = new ClickActionListener() {
				@Override
				public void onFieldClicked(Field field) {
					mainAct.dismissAlertView(true);
				}
			};
			customFields.add(addToCalendarField);
			mainAct.showAlertView(message,
				ApiInstance.activityHelper.getLocalizedString("Failure"),
				null, null, customFields, false, null);
		}
	}

	/**
	 * Builds the title and description from the consultation JSON, checks for a duplicate, finds
	 * the primary calendar, then inserts the event and an optional reminder. Event row ids are the
	 * consult id followed by "8362": consult_id 42 gives "428362", and a missing consult_id
	 * (optInt gives 0) gives "08362".
	 */
	public void createCalendarEventWithConsultation(JSONObject consultation) {
		int consultId = consultation.optInt("consult_id");
		String consultType = consultation.optString("consult_type");
		String patientName = consultation.optString("patient_name");
		String title = ApiInstance.activityHelper.getDisplayBrand() + " "
			+ consultType + " Visit";
		String description = ApiInstance.activityHelper.getDisplayBrand()
			+ " Visit #" + consultId;
		String scheduledDate = consultation.optString("scheduled_dt");
		DateTime nscheduledDate = Misc.dateFromPlusRawFormat(scheduledDate);
		boolean remind = true;
		// When scheduled_dt does not parse to a DateTime, the event is placed at the current time
		// and no reminder is added.
		if (nscheduledDate == null) {
			nscheduledDate = new DateTime(Calendar.getInstance().getTimeInMillis());
			remind = false;
		}
		Calendar startDate = convertUTCDateTimeToLocalDate(nscheduledDate);
		Calendar endDate = Calendar.getInstance();
		// The end time is 30 minutes after the start (1000 × 60 × 30 = 1,800,000 ms).
		endDate.setTimeInMillis(startDate.getTimeInMillis() + 1000 * 60 * 30);
		// This text is shown only in the success alert; the stored event gets the shorter
		// description.
		StringBuilder description1 = new StringBuilder();
		description1.append(consultType);
		description1.append("\n");
		description1.append("for ");
		description1.append(patientName);
		description1.append("\n");
		description1.append(Misc.fullDateTimeFormatWithTimeZonePlus(timezone, scheduledDate));
		// Uses the same id string as the insert below, so saving the same consultation twice
		// reports CALENDAR_EVENT_ALREADY_EXISTS instead of inserting.
		if (isEventInCal(mainAct, consultId + "8362")) {
			ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_EVENT_ALREADY_EXISTS, viewController);
			mainAct.dismissAlertView(true);
			presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit already saved to calendar"));
		} else {
			Pair<Integer, String> calPair = getDefaultCalendarID(mainAct);
			// A first value of -1 means no calendar was flagged primary or the lookup failed; both
			// cases are reported as a rejection.
			if (!hasFullPermission(mainAct) || calPair.first == -1) {
				calendarPromptRejected();
			} else {
				long eventID = -1L;
				try {
					ContentResolver cr = mainAct.getContentResolver();
					ContentValues values = new ContentValues();
					values.put(CalendarContract.Events.DTSTART, startDate.getTimeInMillis());
					values.put(CalendarContract.Events.DTEND, endDate.getTimeInMillis());
					values.put(CalendarContract.Events.TITLE, title);
					values.put(CalendarContract.Events._ID, consultId + "8362");
					values.put(CalendarContract.Events.DESCRIPTION, description);
					values.put(CalendarContract.Events.CALENDAR_ID, calPair.first);
					// The event time zone is the device default, which matches the local Calendar
					// built by convertUTCDateTimeToLocalDate.
					values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
					Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
					// The new event's row id is read from the last path segment of the returned
					// Uri. A null Uri or segment leaves it at -1, which leads to the failure
					// alert.
					if (uri == null || uri.getLastPathSegment() == null) {
						eventID = -1;
					} else {
						eventID = Long.parseLong(uri.getLastPathSegment());
					}
					if (eventID != -1) {
						if (remind) {
							ContentValues reminders = new ContentValues();
							// The reminder fires 15 minutes before the start. Method 1 is
							// CalendarContract.Reminders.METHOD_ALERT.
							reminders.put(CalendarContract.Reminders.MINUTES, 15);
							reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
							reminders.put(CalendarContract.Reminders.METHOD, 1);
							cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
						}
						ApiInstance.actionTrigger(action, ActionTrigger.CALENDAR_EVENT_ADDED, viewController);
						presentSuccessAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit event was added"), description1.toString(), calPair.second);
					} else {
						presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to calendar"));
					}
				} catch (Exception e) {
					Logger.TDLogE(this, e.getMessage());
					presentFailureAlertWithTitle(ApiInstance.activityHelper.getLocalizedString("Visit could not be saved to calendar"));
				}
			}
		}
	}

	/**
	 * Looks up events whose _id equals id. A null cursor, an empty result or any exception all
	 * return false, so a failed query counts as not present.
	 */
	public boolean isEventInCal(Context con, String id) {
		try {
			Cursor l_mNameCursor = con.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[]{CalendarContract.Events._ID}, " _id = ? ", new String[]{id}, null);
			boolean found = l_mNameCursor != null && l_mNameCursor.getCount() > 0 && l_mNameCursor.moveToFirst();
			if (l_mNameCursor != null) {
				l_mNameCursor.close();
			}
			return found;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressLint("MissingPermission")
	public static Pair<Integer, String> getDefaultCalendarID(MainActivity mainAct) {
		int calId = -1;
		String calName = "";
		ContentResolver con = mainAct.getContentResolver();
		Cursor cur;
		Uri uri = null;
		uri = CalendarContract.Calendars.CONTENT_URI;
		try {
			cur = con.query(uri, EVENT_PROJECTION_17, null, null, null);
			while (cur.moveToNext()) {
				// Get the field values
				long id = cur.getLong(0);
				String pIsDisplay = cur.getString(PROJECTION_IS_PRIMARY);
				if ("1".equals(pIsDisplay)) {
					calId = (int) id;
					// Looks the column up by name; it is the same column as
					// PROJECTION_DISPLAY_NAME_INDEX.
					calName = cur.getString(cur.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
				}
			}
			cur.close();
		} catch (Exception e) {
			return new Pair<Integer, String>(calId, calName);
		}
		return new Pair<Integer, String>(calId, calName);
	}


	/**
	 * Copies year, month, day, hour and minute from the DateTime's own fields into a device-zone
	 * Calendar. Seconds and milliseconds keep the current time's values, because the five-argument
	 * set leaves them unchanged. The month is decremented because Joda months start at 1 and
	 * Calendar months at 0.
	 */
	private Calendar convertUTCDateTimeToLocalDate(DateTime scheduledDate) {
		if (scheduledDate == null) {
			scheduledDate = new DateTime(Calendar.getInstance().getTimeInMillis());
		}
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(scheduledDate.getYear(),
			scheduledDate.getMonthOfYear() - 1,
			scheduledDate.getDayOfMonth(),
			scheduledDate.getHourOfDay(),
			scheduledDate.getMinuteOfHour()
		);
		// Then adds the device zone's raw offset, plus DST savings when that instant is in
		// daylight time. Example: in a UTC-5 zone without DST, fields of 15:00 become 15:00 local,
		// and adding -5 h gives 10:00 local.
		if (mCalendar.getTimeZone().inDaylightTime(mCalendar.getTime())) {
			mCalendar.setTime(new Date(mCalendar.getTime().getTime() + mCalendar.getTimeZone().getRawOffset() + mCalendar.getTimeZone().getDSTSavings()));
		} else {
			mCalendar.setTime(new Date(mCalendar.getTime().getTime() + mCalendar.getTimeZone().getRawOffset()));
		}
		return mCalendar;
	}

	private void goToSettings() {
		Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mainAct.getPackageName()));
		myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
		myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainAct.startActivity(myAppSettings);
	}
}
