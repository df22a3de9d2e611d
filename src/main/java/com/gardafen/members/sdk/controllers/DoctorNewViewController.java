/*
 * After a successful submit, runs the base success handling, passes the response JSON to the
 * opening screen's delegate when it is a ListViewAction so that list reloads, then closes the
 * modal.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;

public final class DoctorNewViewController extends BaseViewController {
	public static final String NAME = "DoctorNewViewController";


	@Override
	public void actionSuccessCompletion(URLResponse response) {
		super.actionSuccessCompletion(response);
		if (screenData.delegate != null && screenData.delegate instanceof ListViewAction) {
			((ListViewAction) screenData.delegate).reloadWithData(response.responseJSON);
		}
		mainAct.navigationController.hideModalScreen();
	}


}
