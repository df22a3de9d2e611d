/*
 * Wires the reportAProblemButton field to show an options dialog built from
 * screen_data.report_a_problem: a title and one radio button per entry in email_options. Choosing
 * an entry opens the system chooser for an email with that entry's recipient, subject and body,
 * then closes the dialog.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelpCenterSettingsViewController extends BaseViewController {
	public static final String NAME = "HelpCenterSettingsViewController";


	@Override
	public void setupScreenWithData(Screen screenData) {
		super.setupScreenWithData(screenData);

		Field reportField = Field.getFieldByName(screenData.fields, "reportAProblemButton");
		if (reportField != null) {
			reportField.setOnActionListener(new ClickActionListener() {
				@Override
				public void onFieldClicked(Field field) {
					// Reads the controller's screenData at tap time rather than the setup
					// parameter, so the current data is used.
					Object dataObject = HelpCenterSettingsViewController.this.screenData.data.get("screen_data");

					// Missing screen data, report object or email_options array makes the tap do
					// nothing, so no empty dialog is shown.
					if (dataObject == null) {
						return;
					}

					if (dataObject instanceof JSONObject) {
						JSONObject dataObj = (JSONObject) dataObject;
						JSONObject reportObject = dataObj.optJSONObject("report_a_problem");

						if (reportObject == null) {
							return;
						}

						String title = reportObject.optString("title");
						JSONArray array = reportObject.optJSONArray("email_options");

						if (array == null) {
							return;
						}

						Dialog dialog = mainAct.createOptionsDialog();
						dialog.show();
						TextView t = (TextView) dialog.findViewById(R.id.dialog_title);
						t.setText(title);
						t = (TextView) dialog.findViewById(R.id.dialog_cancel);
						t.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mainAct.dismissOptionsDialog();
							}
						});
						RadioGroup rgroup = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);

						for (int i = 0; i < array.length(); i++) {
							final JSONObject obj = array.optJSONObject(i);

							// Non-object entries are skipped and add no button.
							if (obj == null) {
								continue;
							}

							RadioButton rbtn = Misc.createRadioButton(activity);
							rbtn.setText(obj.optString("title"));
							rbtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Blank fields fall back to defaults: the display email for
									// the recipient and a localized "Report a Problem" for the
									// subject; the body may stay empty.
									String recipient = obj.optString("recipient").isEmpty() ? ApiInstance.activityHelper.getDisplayEmail() : obj.optString("recipient");
									String subject = obj.optString("subject").isEmpty() ? ApiInstance.activityHelper.getLocalizedString("Report a Problem") : obj.optString("subject");
									String body = obj.optString("body");

									// ACTION_SENDTO with a mailto URI limits the chooser to apps
									// that handle mailto addresses.
									Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
									intent.putExtra(Intent.EXTRA_SUBJECT, subject);
									intent.putExtra(Intent.EXTRA_TEXT, body);
									mainAct.startActivity(Intent.createChooser(intent, ApiInstance.activityHelper.getLocalizedString("Send email...")));

									// The dialog is closed right after the chooser starts, so one
									// pick launches one email intent.
									mainAct.dismissOptionsDialog();
								}
							});
							rgroup.addView(rbtn);
						}
					}
				}
			});
		}
	}
}
