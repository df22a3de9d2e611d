package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Misc;

public final class NewPharmacyViewController extends BaseViewController {

	public static final String NAME = "NewPharmacyViewController";

	@Override
	public void actionSuccessCompletion(final URLResponse response) {
		super.actionSuccessCompletion( response );
		Object delegate = screenData.delegate;
		if( delegate != null && delegate instanceof ListViewAction ) {
			// get the response data back to the original list form
			( (ListViewAction) delegate ).reloadWithData( response.responseJSON );
		}
		// The dismissal is posted about 100 ms later instead of running inline, so the delegate
		// reload and the base completion run before the modal is hidden.
		mainAct.getHandler().postDelayed( new Runnable() {
			@Override
			public void run() {
				// dismiss the modal (so that the list of pharmacies appears)
				mainAct.navigationController.hideModalScreen( true );
			}
		}, 100 );
	}

	@Override
	public URLRequest buildURLRequest() {
		URLRequest request = super.buildURLRequest();
		Object formattedPhone = request.params.get( "phone_faxes.0.phone_number" );
		// if we have a formatted phone, clean it up and send the area code and number separately
		if( formattedPhone != null && formattedPhone instanceof String ) {
			// Formatting characters are stripped before splitting, so a display form such as a
			// parenthesised area code still yields only the digits.
			formattedPhone = Misc.removeSpecialPhoneNumberCharacters( formattedPhone.toString() );
			String areaCode = "";
			String phoneNumber = formattedPhone.toString();
			// Only input longer than three characters is split: "5551234567" becomes area code
			// "555" and number "5551234"; three or fewer characters go entirely into the number
			// with an empty area code.
			if( formattedPhone.toString().length() > 3 ){
				areaCode = formattedPhone.toString().substring( 0, 3 );
				phoneNumber = formattedPhone.toString().substring( 3 );
			}
			request.params.put( "phone_faxes.0.area_code", areaCode );
			request.params.put( "phone_faxes.0.phone_number", phoneNumber );
		}
		return request;
	}
}
