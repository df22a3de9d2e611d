/*
 * Lists a member's past consultations. The rows come from the "consultations" array inside the
 * screen's "screen_data" object. Each entry is turned into a Consult and then into a table row
 * with the specialty as title, the diagnosis text as subtitle and the date on the right. The
 * static converter also styles an excuse-note line and builds a dashed prescription list. The
 * footer button opens the "ConsultationMembers" screen.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultationListViewController extends ListViewController {

    public static final String NAME = "ConsultationListViewController";

    /**
     * Rebuilt from scratch on every row refresh.
     */
    private ArrayList<Consult> consultsList = new ArrayList<>();

    public ConsultationListViewController() {
        super();
    }


    @Override
    public String footerAddText() {
        return ApiInstance.activityHelper.getLocalizedString("Speak to a Doctor");
    }

    @Override
    public JSONArray getListData() {
        // Stays null when "screen_data" is missing or is not a JSONObject.
        JSONArray list = null;

        if (this.screenData.data.containsKey("screen_data")) {
            Object screenData = this.screenData.data.get("screen_data");
            if (screenData instanceof JSONObject) {
                list = ((JSONObject)screenData).optJSONArray("consultations");
            }
        }
        return list;
    }

    @Override
    public void setDataRows() {
        // Uses recentDataArray; a null array leaves both lists empty.
        setConsultsList(recentDataArray);

        // Rows are cleared first so repeated refreshes do not duplicate them.
        this.tableRows.clear();
        for (int i = 0; i < this.consultsList.size(); i++) {
            Consult consult = this.consultsList.get(i);
            TableRowData data = new TableRowData(consult.specialtyName, consult.diagnosis, consult.rawData, this);
            data.rightLabel = consult.formattedDate;
            this.tableRows.add(data);
        }
    }

    private void setConsultsList(JSONArray consults) {
        consultsList.clear();
        if (consults == null) {
            return;
        }

        for (int i = 0; i < consults.length(); i++) {
            JSONObject consult = consults.optJSONObject(i);
            if (consult != null) {
                // Array entries that are not JSON objects are skipped.
                this.consultsList.add(getConsultFromJson(this.mainAct, consult));
            }
        }
    }

    public static Consult getConsultFromJson(Context context, JSONObject jsonObject) {
        Consult consult = new Consult();
        consult.rawData = jsonObject;
        // The title uses the localized specialty name, while doctorsSpecialty below keeps the raw
        // value.
        consult.specialtyName = ApiInstance.activityHelper.getLocalizedString(jsonObject.optString("specialty_name"));
        consult.hasExcuse = jsonObject.optBoolean("excuse_note_present");

        // Diagnosis
        String diagnosis = jsonObject.optString("diagnosis_name");
        // A missing diagnosis appends an empty string, and then no line break is added before the
        // note.
        consult.diagnosis.append(diagnosis);

        // Authorized Excuse Note Available text
        if (consult.hasExcuse) {
            if (!diagnosis.isEmpty()) {
                // Add a new line spacing between diagnosis and the part below
                consult.diagnosis.append("\n");
            }
            // Marks where the note starts, so both spans cover only the note. For example, "Flu"
            // becomes "Flu\n" of length 4 and the spans run from 4 to the end.
            int diagnosisTemp = consult.diagnosis.length();
            consult.diagnosis.append(ApiInstance.activityHelper.getLocalizedString("Authorized Excuse Note Available"));
            consult.diagnosis.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.lightGreenColor)), diagnosisTemp, consult.diagnosis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            consult.diagnosis.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), diagnosisTemp, consult.diagnosis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Missing names read as empty strings, so both absent gives a single space.
        consult.patientName = jsonObject.optString("member_first_name") + " " + jsonObject.optString("member_last_name");
        consult.doctorsName = jsonObject.optString("provider_first_name") + " " + jsonObject.optString("provider_last_name");
        consult.doctorsSpecialty = jsonObject.optString("specialty_name");

        consult.formattedDate = Misc.shortStyleDateFormatWithTimeZone(jsonObject.optString("time_zone"), jsonObject.optString("request_date"));

        // Check for prescriptions
        JSONArray prescriptionsArray = jsonObject.optJSONArray("prescriptions");
        if ((prescriptionsArray != null) && (prescriptionsArray.length() > 0)) {
            // Add every prescription line by line
            for (int i = 0; i < prescriptionsArray.length(); i++) {
                // Empty items are skipped. For example, ["A", "", "B"] gives "- A\n- B".
                String prescription = prescriptionsArray.optString(i);
                if (!prescription.isEmpty()) {
                    if (!consult.rxPrescribed.isEmpty()) {
                        // Add a new line character between prescriptions
                        consult.rxPrescribed += "\n";
                    }
                    // Add a '-' character before the prescription
                    consult.rxPrescribed += "- " + prescription;
                }
            }
        }

        return consult;
    }

    @Override
    public void onFooterButtonTapped() {
        Action action = new Action();
        action.type = "screen";
        action.value = "ConsultationMembers";
        // Goes through the normal action handling as a "screen" action.
        this.handleAction(action, null);
    }

    @Override
    public String listTitle(boolean isRecent) {

        // Only on the screen named "ConsultationList" is the screen's own title used, for both
        // recent and other lists.
        if(screenData.name.equals("ConsultationList")){
            return screenData.title;
        }

        return super.listTitle(isRecent);
    }
}
