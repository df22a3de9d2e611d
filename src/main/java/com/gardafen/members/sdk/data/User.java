/*
 * Stores one user's profile as an ActiveAndroid row in the "users" table and builds it from an API
 * JSON object, making the result the process-wide ApiInstance.currentUser. The name and username
 * getters return the value held by ApiInstance.dataManager when it has one and fall back to this
 * row's field, while the Direct getters always read the field. Switching biometrics moves user
 * data between memory and the database through the DataManager. Logging out clears the current
 * user, the stored rows and preferences at once, and sends the logout request and clears
 * credentials on a separate named thread.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.utils.Misc;

import java.util.List;

import org.json.JSONObject;

/**
 * User objects represent an individual that has an account with the Gardafen API
 */

@SuppressWarnings("unused")
@Table(name = "users")
public final class User extends Model {
	@Column(name = "firstName")
	private String firstName;
	@Column(name = "lastName")
	private String lastName;
	@Column(name = "userID")
	public int userID;
	@Column(name = "username")
	private String username;
	@Column(name = "memberID")
	private String memberID;
	@Column(name = "data")
	public String data;
	@Column(name = "trackingData")
	public String trackingData;
	/**
	 * Stored under the column name "hasTouchIdEnabled", so renaming either side changes which
	 * persisted value is read back.
	 */
	@Column(name = "hasTouchIdEnabled")
	boolean hasBiometricsEnabled;

	/**
	 * Returns null for null input and otherwise always returns a user, which is also assigned to
	 * ApiInstance.currentUser; nothing here saves it to the database.
	 */
	public static User createUserWithData(JSONObject data) {
		if(data==null){
			return null;
		}

		// A missing or non-numeric "person_id" gives userID -1.
		int userID = data.optInt("person_id", -1);
		User existingUser = null;

		//Delete all users stored in the database
		if(!Misc.isSdk()){
			List<User> allUsers = new Select().from(User.class).execute();
			if (allUsers != null) {
				for(User oldUser : allUsers){
					oldUser.delete();
				}
			}
			existingUser = new Select().from(User.class).where("userID = ?", userID).executeSingle();
		}

		if (existingUser == null) {
			existingUser = new User();
			existingUser.userID = userID;

			existingUser.firstName = data.optString("first_nm");
			existingUser.lastName = data.optString("last_nm");
			existingUser.username = data.optString("user_nm");

			// "domain_id" takes precedence; when it is absent or JSON null, "member_id" is used,
			// so {"domain_id": null, "member_id": "A1"} yields memberID "A1", and both missing
			// leaves it null.
			existingUser.memberID = data.isNull("domain_id") ? null : data.optString("domain_id", null);
			if (existingUser.memberID == null) {
				existingUser.memberID = data.optString("member_id", null);
			}

			// Kept as JSON text; a missing or non-object "user_data" stores null.
			JSONObject _userData = data.optJSONObject("user_data");
			existingUser.data = (_userData == null) ? null : _userData.toString();

			JSONObject _trackingData = data.optJSONObject("tracking_data");
			existingUser.trackingData = (_trackingData == null) ? null : _trackingData.toString();
		}
		ApiInstance.currentUser = existingUser;
		return existingUser;
	}

	public String getFirstName() {
		String val = ApiInstance.dataManager.firstName;
		if(val!=null){
			return val;
		}
		return this.firstName;
	}
	public String getFirstNameDirect() { return this.firstName; }
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		String val = ApiInstance.dataManager.lastName;
		if(val!=null){
			return val;
		}
		return this.lastName;
	}
	public String getLastNameDirect() { return this.lastName; }
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getUsername() {
		String val = ApiInstance.dataManager.username;
		if(val!=null){
			return val;
		}
		return this.username;
	}
	public String getUsernameDirect() { return this.username; }
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Unlike the other getters, this one is chosen by the dataInMemory flag rather than by a null
	 * check, so it returns the DataManager's memberID even when that is null.
	 */
	public String getMemberID() {
		DataManager dataManager = ApiInstance.dataManager;
		if(dataManager.dataInMemory){
			return dataManager.memberID;
		}
		return this.memberID;
	}
	public String getMemberIDDirect() { return this.memberID; }
	public void setMemberID(String memberID) {
		this.memberID = memberID;
	}

	//region Biometrics
	public void setBiometricsEnabled(boolean enabled) {
		// Both migrations reload this user's row into this object, so the persisted flag follows
		// the switch that was requested only when the row holds it before that reload: turning it
		// off moves the data to memory first, turning it on saves the flag before the migration to
		// the database starts on its own thread.
		if (!enabled) {
			ApiInstance.dataManager.migrateToMemory();
		}
		this.hasBiometricsEnabled = enabled;
		save();
		if (enabled) {
			ApiInstance.dataManager.migrateToDbAsync(null);
		}
	}

	public boolean hasBiometricsEnabled() {
		return hasBiometricsEnabled;
	}
	//endregion


	//Deletes database data for tokens/authentication and preferences of content viewed
	public static void logOutBackgroundTasks(){
		// Clearing dataInMemory first makes getMemberID read the row field again instead of the
		// DataManager.
		ApiInstance.currentUser = null;
		ApiInstance.dataManager.dataInMemory = false;
		ApiInstance.data.deleteUsers();
		// The logout request and credential deletion run on the thread
		// "User_logOutBackgroundTasks", so this method returns before they finish and the token
		// fields stay set until the request has returned.
		NamedThread.Factory.create(new Runnable() {
			@Override
			public void run() {
				ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.DELETE, "authentication/logout", null, false);
				ApiInstance.data.deleteAuthCredentials();
				ApiInstance.data.deleteSSOCredentials();
				ApiInstance.data.deleteAuthData();

				ApiInstance.gardafenAPI.credentials = null;
				ApiInstance.gardafenAPI.accessToken = null;
				ApiInstance.gardafenAPI.refreshToken = null;
				ApiInstance.gardafenAPI.ssoAuthJson = null;
				ApiInstance.gardafenAPI.authData = null;
				ApiInstance.gardafenAPI.jwt = null;
			}
		},"User_logOutBackgroundTasks").start();

		ApiInstance.data.purgeOnLogout();

		GardafenSdkPreferences gardafenSdkPreferences = GardafenSdkPreferences.Companion.getInstance();
		// -1 marks both screen retrieval timestamps as never fetched.
		gardafenSdkPreferences.setLastScreenRetrievalTimestamp(-1L);
		gardafenSdkPreferences.setLastScreenLoggedInRetrievalTimestamp(-1L);

		// Replaces the DataManager reference, so callers holding the old one keep its state.
		ApiInstance.dataManager = DataManager.getInstance();

		System.gc();
		ActivityHelper activityHelper = ApiInstance.activityHelper;
		// activityHelper may not be set, in which case no geofences are cleared.
		if (activityHelper != null) {
			activityHelper.clearGeofences();
		}
	}
}
