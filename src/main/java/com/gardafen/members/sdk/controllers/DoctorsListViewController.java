/*
 * Turns the doctors array in the screen data into Doctor objects and list rows. setDataRows
 * rebuilds doctorsList from recentDataArray, then builds one row per doctor from the full name and
 * a styled sub-label made by getDoctorFromJson. removeDoctor drops a doctor by relation id after a
 * server response and rebuilds the rows, and the footer opens the DoctorNew screen modally with
 * this controller as its delegate.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.DoctorSpecialty;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsListViewController extends ListViewController {
	public static final String NAME = "DoctorsListViewController";
	/**
	 * Parsed doctors in JSON array order; rebuilt by setDoctorsList and shrunk by removeDoctor,
	 * and tableRows is rebuilt from it.
	 */
	ArrayList<Doctor> doctorsList = new ArrayList<>();


	@Override
	public void setDataRows() {
		setDoctorsList(recentDataArray);

		tableRows.clear();
		for (Doctor data: doctorsList) {
			TableRowData trd = new TableRowData(data.fullName, data.subLabel, data.rawData, this);
			tableRows.add(trd);
		}
	}


	/**
	 * A null array leaves the list empty, and entries that are not JSON objects are skipped rather
	 * than turned into blank doctors.
	 */
	private void setDoctorsList(JSONArray recentData) {
		doctorsList.clear();
		if (recentData == null) return;

		for (int i = 0; i < recentData.length(); i++) {
			JSONObject s = recentData.optJSONObject(i);
			if (s != null) {
				doctorsList.add(getDoctorFromJson(mainAct, s));
			}
		}
	}

	public static Doctor getDoctorFromJson(Context context, JSONObject jsonObject) {
		Doctor doctor = new Doctor();
		doctor.rawData = jsonObject;

		JSONObject provider = jsonObject.optJSONObject("provider");
		if (provider != null) {
			doctor.firstName = provider.optString("first_nm");
			doctor.lastName = provider.optString("last_nm");
			// Missing name parts come back from optString as empty strings, so
			// {"first_nm":"Ana","last_nm":"Ruiz"} gives "Ana Ruiz" and a missing last name leaves
			// a trailing space.
			doctor.fullName = doctor.firstName + " " + doctor.lastName;

			StringBuilder sb = new StringBuilder();
			JSONArray provider_specialties = provider.optJSONArray("provider_specialties");

			if (provider_specialties != null && provider_specialties.length() > 0) {
				for (int j = 0; j < provider_specialties.length(); j++) {
					JSONObject specialties_data = provider_specialties.optJSONObject(j);

					if (specialties_data != null) {
						DoctorSpecialty specialty = new DoctorSpecialty(specialties_data);
						// Each specialty name is followed by one space, so two entries give e.g.
						// "Cardiology Pediatrics ".
						sb.append(specialty.getSpecialtyName()).append(" ");

						doctor.specialities.add(specialty);
						// Only the first readable specialty sets the primary id, as long as the
						// field still holds -1.
						if (doctor.primarySpecialityID == -1) {
							doctor.primarySpecialityID = specialty.getProviderSpecialtyId();
						}
					}
				}
				doctor.speciality = sb.toString();
			}

			doctor.subLabel.append(doctor.speciality);

			JSONArray party_phone_faxes = provider.optJSONArray("party_phone_faxes");
			if (party_phone_faxes != null && party_phone_faxes.length() > 0) {
				for (int j = 0; j < party_phone_faxes.length(); j++) {
					JSONObject phone_faxes_data = party_phone_faxes.optJSONObject(j);
					if (phone_faxes_data.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK")) {
						doctor.formattedPhoneNumber = phone_faxes_data.optString("formatted_phone_number");
						doctor.extensionPhoneNumber = phone_faxes_data.optString("extension");
						doctor.phoneNumberID = phone_faxes_data.optString("party_phone_fax_id");
						// The phone goes on its own line only when specialty text is already
						// there; the work fax is stored but not added to the label.
						if (!doctor.subLabel.toString().isEmpty()) {
							doctor.subLabel.append("\n");
						}
						doctor.subLabel.append(doctor.formattedPhoneNumber);
					} else if (phone_faxes_data.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX")) {
						doctor.formattedFaxNumber = phone_faxes_data.optString("formatted_phone_number");
						doctor.extensionFaxNumber = phone_faxes_data.optString("extension");
						doctor.faxNumberID = phone_faxes_data.optString("party_phone_fax_id");
					}
				}
			}
			doctor.providerId = provider.optInt("provider_id");
		}

		if(jsonObject.optString("pcp_flg").equals("Y")) {
			doctor.isPrimary = true;
			String sappend = "";
			// The span start is taken before the newline and label are appended, so only the added
			// text is styled; with a sub-label of length 11, black and bold cover index 11 to the
			// new end.
			int styleStart = doctor.subLabel.length();
			// The wording of the primary label depends on Misc.isCVS for the given context.
			if (Misc.isCVS(context)) {
				sappend = ApiInstance.activityHelper.getLocalizedString("Primary Care Provider");
			} else {
				sappend = ApiInstance.activityHelper.getLocalizedString("Primary Care Physician");
			}
			doctor.subLabel.append("\n").append(sappend);
			doctor.subLabel.setSpan(new ForegroundColorSpan(0xFF000000), styleStart, doctor.subLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			doctor.subLabel.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), styleStart, doctor.subLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// optInt yields 0 when the key is absent, and removeDoctor matches on this value.
		doctor.memberProviderRelationId = jsonObject.optInt("member_provider_relation_id");

		return doctor;
	}

	public void removeDoctor(JSONObject responseJSON) {
		// Refreshes the cached array from the screen data; the rows are rebuilt from the in-memory
		// doctorsList, not from this array.
		recentDataArray = getListData();
		int rowId = responseJSON.optInt("member_provider_relation_id");
		for (int i = 0; i < doctorsList.size(); i++) {
			// Only the first doctor whose relation id equals the response's is removed; the table
			// is reloaded and this screen popped by name once the reload completes. With no match
			// nothing changes and no pop happens.
			if (rowId == doctorsList.get(i).memberProviderRelationId) {
				doctorsList.remove(i);
				tableRows.clear();
				for (Doctor data: doctorsList) {
					TableRowData trd = new TableRowData(
							data.fullName,
							data.subLabel,
							data.rawData,
							this);
					tableRows.add(trd);
				}
				reloadTable(() -> mainAct.navigationController.popScreen(true, false, screenData.name));
				break;
			}
		}
		// An emptied list gets its header recomputed with the live title.
		if (doctorsList.size() == 0) {
			header.setText(listTitle(true));
		}
	}

	@Override
	public boolean hasMoreResults() {
		return doctorsList.size() > numberOfRows;
	}

	@Override
	public String listTitle(boolean liveTitle) {
		if (screenData.name.equals("DoctorsList")) {
			return screenData.title;
		} else
			return super.listTitle(liveTitle);
	}

	@Override
	public JSONArray getListData() {
		if (screenData.data.containsKey("screen_data") && screenData.data.get("screen_data") instanceof JSONObject) {
			return ((JSONObject) screenData.data.get("screen_data")).optJSONArray("doctors");
		} else
			return null;
	}

	@Override
	public String footerAddText() {
		// The add button text appears only when a DoctorNew screen is configured; otherwise the
		// empty string is returned.
		if (ApiInstance.data.getScreenByName("DoctorNew") != null) {
			Object footerTextObject = Misc.screenDataObject(screenData, "footer_text");
			if (footerTextObject instanceof String) {
				return (String) footerTextObject;
			} else {
				return ApiInstance.activityHelper.getLocalizedString("Add a Doctor");
			}
		}
		return "";
	}

	@Override
	public void onFooterButtonTapped() {
		Screen screenData = ApiInstance.data.getScreenByName("DoctorNew");
		// Makes this list the new-doctor screen's delegate, so DoctorNewViewController can reload
		// it with the saved response, and shares the current request with it.
		screenData.delegate = this;
		DoctorNewViewController vc = new DoctorNewViewController();
		vc.screenData = screenData;
		vc.urlRequest = urlRequest;
		navigationController.showModalScreen(vc, null);
	}

}
