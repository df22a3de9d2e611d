/*
 * Adds two selectors to the base controller for registration screens: one pushes the login screen
 * from ActivationCallType and back again, and the other pushes the health card scan screen. Any
 * other selector goes to the base class.
 */
package com.gardafen.members.sdk.controllers.registration;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;

public class HaveCodeViewController extends BaseViewController {

	public static final String NAME = "HaveCodeViewController";

	@Override
	public void invokeSelector(String action) {
		switch(action) {
			case "toggleLoginActivate":
				toggleLoginActivate();
				break;
			case "didPressScanHealthIDCardButton":
				didPressScanHealthIDCardButton();
				break;
			default:
				super.invokeSelector(action);
				break;
		}
	}

	/**
	 * Only the two named screens toggle; on any other screen nothing is pushed.
	 */
	private void toggleLoginActivate() {
		BaseViewController v = null;
		if(screenData.name.equals("ActivationCallType")) {
			v = Screen.loadScreenByName(activity, "AuthorizationLogin");
			navigationController.pushViewController(v, true);
		} else if(screenData.name.equals("AuthorizationLogin")) {
			v = Screen.loadScreenByName(activity, "ActivationCallType");
			navigationController.pushViewController(v, true);
		}
	}

	private void didPressScanHealthIDCardButton() {
		BaseViewController v = Screen.loadScreenByName(activity, "ActivationScanHealthCard");
		if(v != null) {
			navigationController.pushViewController(v, true);
		}
	}

}
