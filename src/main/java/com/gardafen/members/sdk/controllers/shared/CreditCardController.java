/*
 * Drives a billing form whose fields can use either of two naming schemes, billing/addresses.2
 * names or cc_info names. setupScreenWithData first copies values from urlRequest.params into the
 * empty Field models. It then passes them to the base setup and to setScreenData, which resolves
 * each form container and adds a card-scan button. That button asks for camera permission when
 * needed and calls runCardIOIntent. A result callback for request code 67890 writes the scanned
 * number, card icon and expiry back into the form. onPushTransitionStart copies matching params
 * into the views a second time, once per controller.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.CreditCardUtil;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.form.text.field.container.CardTextInputFormContainerView;
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel;
import com.gardafen.ui.NumberUtils;

public class CreditCardController extends BaseViewController
{
	public static final String NAME = "CreditCardController";
	
	protected FormTextFieldContainer firstName;
	protected FormTextFieldContainer lastName;
	protected FormTextFieldContainer creditCardNumber;
	protected FormTextFieldContainer creditCardMonth;
	protected FormTextFieldContainer creditCardYear;
	protected FormTextFieldContainer address1;
	protected FormTextFieldContainer address2;
	protected FormTextFieldContainer city;
	protected FormTextFieldContainer state;
	protected FormTextFieldContainer postal;
	/**
	 * Set at the end of onPushTransitionStart, so the params are written into the views only on
	 * the first push transition and later transitions do not overwrite them.
	 */
	boolean didAutoPopulate;
	
	/**
	 * Edits the Field models before super.setupScreenWithData sees them, so the prefilled text is
	 * already present when the screen is built. A field whose text is non-empty keeps it. For
	 * example, an empty "cc_info.city" field with params {"addresses.0.city": "Austin"} ends with
	 * the text "Austin". Name lookups read the params keys first_name and last_nm.
	 */
	@Override
	public void setupScreenWithData(Screen screenData)
	{
		//Handle prepopulated data now
		for(Field field : screenData.fields)
		{
			if(field.name.equals("billing.first_name") || field.name.equals("cc_info.first_nm"))
			{
				if(field.text.isEmpty())
				{
					Object firstName = urlRequest.params.get("first_name");
					if(firstName != null)
						field.text = firstName.toString();
				}
			}
			if(field.name.equals("billing.last_name") || field.name.equals("cc_info.last_nm"))
			{
				if(field.text.isEmpty())
				{
					Object lastName = urlRequest.params.get("last_nm");
					if(lastName != null)
						field.text = lastName.toString();
				}
			}
			
			if(field.name.equals("addresses.2.address_line_1") || field.name.equals("cc_info.address1"))
			{
				if(field.text.isEmpty())
				{
					Object address = urlRequest.params.get("addresses.0.address_line_1");
					if(address != null)
						field.text = address.toString();
				}
			}
			if(field.name.equals("addresses.2.address_line_2") || field.name.equals("cc_info.address2"))
			{
				if(field.text.isEmpty())
				{
					Object address2 = urlRequest.params.get("addresses.0.address_line_2");
					if(address2 != null)
						field.text = address2.toString();
				}
			}
			if(field.name.equals("addresses.2.city") || field.name.equals("cc_info.city"))
			{
				if(field.text.isEmpty())
				{
					Object city = urlRequest.params.get("addresses.0.city");
					if(city != null)
						field.text = city.toString();
				}
			}
			// The state field is set through its options rather than its text. Every option whose
			// value equals the param's string is marked selected, even when the field already has
			// a value, and options that were already selected stay selected.
			if(field.name.equals("addresses.2.state") || field.name.equals("cc_info.state"))
			{
				Object state = urlRequest.params.get("addresses.0.state");
				if(state != null)
				{
					for(FieldOption option : field.options) 
					{
						if(option.value.equals(state.toString()))
							option.selected = true;
					}
				}
			}
			if(field.name.equals("addresses.2.postal") || field.name.equals("cc_info.zip"))
			{
				if(field.text.isEmpty())
				{
					Object zip = urlRequest.params.get("addresses.0.postal");
					if(zip != null)
						field.text = zip.toString();
				}
			}
		}
		
		// The prefill loop must run before this call, otherwise the base setup would see the empty
		// fields.
		super.setupScreenWithData(screenData);
		setScreenData(screenData);
	}
	
	/**
	 * Each container is looked up by its billing/addresses.2 name first and its cc_info name
	 * second. A field missing under both names stays null, and every later use checks for null. A
	 * value of another view type stored under one of these names makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public void setScreenData(Screen screenData)
	{
		super.setScreenData(screenData);
		
		firstName = (FormTextFieldContainer)fields.get("billing.first_name");
		if(firstName == null)
			firstName = (FormTextFieldContainer)fields.get("cc_info.first_nm");
			
		lastName = (FormTextFieldContainer)fields.get("billing.last_name");
		if(lastName == null)
			lastName = (FormTextFieldContainer)fields.get("cc_info.last_nm");
			
		creditCardNumber = (FormTextFieldContainer)fields.get("billing.card_number");
		if(creditCardNumber == null)
			creditCardNumber = (FormTextFieldContainer)fields.get("cc_info.masked_card_number");
			
		creditCardMonth = (FormTextFieldContainer)fields.get("billing.exp_month");
		if(creditCardMonth == null)
			creditCardMonth = (FormTextFieldContainer)fields.get("cc_info.exp_month");
			
		creditCardYear = (FormTextFieldContainer)fields.get("billing.exp_year");
		if(creditCardYear == null)
			creditCardYear = (FormTextFieldContainer)fields.get("cc_info.exp_year");
			
		address1 = (FormTextFieldContainer)fields.get("addresses.2.address_line_1");
		if(address1 == null)
			address1 = (FormTextFieldContainer)fields.get("cc_info.address1");
			
		address2 = (FormTextFieldContainer)fields.get("addresses.2.address_line_2");
		if(address2 == null)
			address2 = (FormTextFieldContainer)fields.get("cc_info.address2");
			
		city = (FormTextFieldContainer)fields.get("addresses.2.city");
		if(city == null)
			city = (FormTextFieldContainer)fields.get("cc_info.city");
			
		state = (FormTextFieldContainer)fields.get("addresses.2.state");
		if(state == null)
			state = (FormTextFieldContainer)fields.get("cc_info.state");
			
		postal = (FormTextFieldContainer)fields.get("addresses.2.postal");
		if(postal == null)
			postal = (FormTextFieldContainer)fields.get("cc_info.zip");
		
		setScanCCButton();
	}
	
	/**
	 * Nothing is added unless card.io is present and the helper reports that it can read cards.
	 * Otherwise a synthetic Field is built for a bold "Scan card" label with a camera icon on the
	 * left.
	 */
	protected void setScanCCButton()
	{
		//Only add button if this device has card.io and can read cards with it
		if(!Misc.doesHaveCardIO() || !ApiInstance.activityHelper.canReadCardWithCardIO())
			return;
		
		Field field = new Field();
		field.params.add("TDFieldOptionBold");
		field.params.add("TDFieldOptionIconLeft");
		field.name = "scanCardButton";
		field.title = ApiInstance.activityHelper.getLocalizedString("Scan card");
		field.image = "icn-camera";
		field.clickActionListener = new ClickActionListener()
		{
			@Override
			public void onFieldClicked(Field field)
			{
				if(ApiInstance.activityHelper != null)
					ApiInstance.activityHelper.trackEvent("Scan Credit Card", screenData.name, "");
					
				// With camera access already granted, the scan starts at once. Otherwise the
				// permission callback is registered before requestPermissions, and 23456 is the
				// request code it matches.
				if(mainAct.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					runCardIOIntent();
				else
				{
					mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback()
					{
						@Override
						public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults)
						{
							// skipAuthPrompt is set true while the permission dialog is shown and
							// reset on every result. It ends up true only when the grant succeeds
							// and the scan is about to start. An empty grantResults array counts
							// as a denial.
							mainAct.skipAuthPrompt = false;
							if(requestCode == 23456)
							{
								if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
								{
									mainAct.skipAuthPrompt = true;
									mainAct.permissionFlag = true;
									runCardIOIntent();
								}
							}
						}
					});
					
					mainAct.skipAuthPrompt = true;
					mainAct.requestPermissions(new String[]{Manifest.permission.CAMERA}, 23456);
				}
			}
		};

		final FormTextLabel label = new FormTextLabel(mainAct, field);
		
		//Style the camera icon and the label text
		if(label.getImage() != null)
		{
			label.getImage().setColorFilter(0xFF0060FC);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = NumberUtils.dpToPx(8);
			label.getImage().setBaselineAlignBottom(true);
			label.getImage().setLayoutParams(params);
			label.label.setTextColor(0xFF0060FC);
			label.label.setTypeface(ApiInstance.EFFRA_MEDIUM);
			((View)label.label.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}
		
		// When there is no card number container, the label is created but never attached, while
		// the result callback below is still registered.
		if(creditCardNumber != null)
		{
			//Give the scan button a top margin
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = NumberUtils.dpToPx(16);
			label.setLayoutParams(params);
			
			//Add the scan button to the card number container
			creditCardNumber.addView(label);
		}
			
		// Hides the soft keyboard for any activity result, but only request code 67890 updates the
		// form, and only when a card number container exists.
		mainAct.setActivityResultCallback(new ActivityResultCallback()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				Misc.hideSoftKeyboard(mainAct);
				
				if(requestCode == 67890)
				{
					if(ApiInstance.activityHelper != null && creditCardNumber != null)
					{
						CreditCardScanInfo info = ApiInstance.activityHelper.getCreditCardInfo(data);
						// A null scan result leaves every field as it was.
						if(info == null)
							return;
						// The card number and icon are updated before the expiry check, so a scan
						// with an invalid expiry still fills in the number.
						updateCreditCardIcon(info.formattedCardNumber);
						if(info.isExpiryValid)
						{
							if(creditCardMonth != null && creditCardYear != null)
							{
								// The month is zero-padded to two digits, so 3 becomes "03". The
								// year is written as its plain decimal string without padding.
								// Both are written only when both containers exist.
								creditCardMonth.setTextValue(String.format("%02d", info.expiryMonth));
								creditCardYear.setTextValue("" + info.expiryYear);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * A field is filled only when the screen's own key (first_nm, last_nm, address1, address2,
	 * city, state, zip) is absent from params and the alternate key holds a String. Values of
	 * other types are skipped.
	 */
	@Override
	public void onPushTransitionStart()
	{
		super.onPushTransitionStart();
		
		if(didAutoPopulate)
			return;
		
		if(firstName != null)
		{
			if(!urlRequest.params.containsKey("first_nm") && urlRequest.params.containsKey("first_name") && urlRequest.params.get("first_name") instanceof String)
				firstName.setTextValue((String)urlRequest.params.get("first_name"));
		}
		if(lastName != null)
		{
			if(!urlRequest.params.containsKey("last_nm") && urlRequest.params.containsKey("last_name") && urlRequest.params.get("last_name") instanceof String)
				lastName.setTextValue((String)urlRequest.params.get("last_name"));
		}
		if(address1 != null)
		{
			if(!urlRequest.params.containsKey("address1") && urlRequest.params.containsKey("addresses.0.address_line_1") && urlRequest.params.get("addresses.0.address_line_1") instanceof String)
				address1.setTextValue((String)urlRequest.params.get("addresses.0.address_line_1"));
		}
		if(address2 != null)
		{
			if(!urlRequest.params.containsKey("address2") && urlRequest.params.containsKey("addresses.0.address_line_2") && urlRequest.params.get("addresses.0.address_line_2") instanceof String)
				address2.setTextValue((String)urlRequest.params.get("addresses.0.address_line_2"));
		}
		if(city != null)
		{
			if(!urlRequest.params.containsKey("city") && urlRequest.params.containsKey("addresses.0.city") && urlRequest.params.get("addresses.0.city") instanceof String)
				city.setTextValue((String)urlRequest.params.get("addresses.0.city"));
		}
		if(state != null)
		{
			if(!urlRequest.params.containsKey("state") && urlRequest.params.containsKey("addresses.0.state") && urlRequest.params.get("addresses.0.state") instanceof String)
				state.setTextValue((String)urlRequest.params.get("addresses.0.state"));
		}					
		if(postal != null)
		{
			if(!urlRequest.params.containsKey("zip") && urlRequest.params.containsKey("addresses.0.postal") && urlRequest.params.get("addresses.0.postal") instanceof String)
			{
				String postalVal = (String)urlRequest.params.get("addresses.0.postal");
				// A 9-character value is split as ZIP+4, so "123456789" becomes "12345-6789". Any
				// other length passes through unchanged, so "12345" stays "12345".
				if(postalVal.length() == 9)
					postalVal = postalVal.substring(0, 5) + "-" + postalVal.substring(5, 9);
				postal.setTextValue(postalVal);
			}
		}
		
		didAutoPopulate = true;
	}
	
	/**
	 * Detects the card type from the number and sets the icon only when the container is a
	 * CardTextInputFormContainerView. It always writes the number into the field. creditCardNumber
	 * must be non-null, and the scan callback checks this before calling.
	 */
	private void updateCreditCardIcon(final String cardNumber)
	{
		final CreditCardUtil.CardType cardType = CreditCardUtil.getCardType(cardNumber);
		FormContainer creditCardContainer = creditCardNumber.getFormContainer();
		if(creditCardContainer instanceof CardTextInputFormContainerView)
		{
			((CardTextInputFormContainerView)creditCardContainer).setCreditCardIcon(cardType);
		}
		creditCardNumber.setTextValue(cardNumber);
	}
}
