/*
 * Shows one message thread as a list of rows, with a header view added above the rows.
 * setupScreenWithData raises the row limit, runs the parent setup and then inserts the header
 * view. setDataRows rebuilds tableRows each time: first one clickable row per header action, then
 * one display-only row per message. Clicking an action row runs its stored cellAction, and for
 * async actions it locks interaction and shows a spinner on selectedRow; completion, failure,
 * pause and start all clear that spinner. Pull-to-refresh sends a fixed URL action and handles its
 * success here, while the printData selector draws the container into a one-page PDF and opens it.
 */
package com.gardafen.members.sdk.controllers;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageHeaderView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageCenterDetailViewController extends MessageCenterListViewController {

	public static final String NAME = "MessageCenterDetailViewController";

	private TDTextView subjectHeader;

	/**
	 * Joda pattern for message timestamps: a literal T separates date and time, and Z takes a
	 * numeric offset such as -0500.
	 */
	private static final String messageCenterDateInputFormat = "YYYY-MM-dd'T'HH:mm:ssZ";

	@Override
	public void setupScreenWithData(Screen newScreenData) {
		// Set before the parent setup runs, so any row limit it applies already sees this value.
		maxRows = 9999;
		super.setupScreenWithData(newScreenData);

		// Runs after the parent setup, so the header views go in at index 0 above whatever the
		// parent added.
		setupHeaderView(newScreenData);

		if (swipeRefresh != null)
			swipeRefresh.setRefreshEnabled(true);
	}

	/**
	 * Each view is inserted at index 0, so the last one added ends up on top. Adding separator A,
	 * then header H, then separator B gives [A], then [H, A], then [B, H, A]. The result is the
	 * spaced separator, the header, then a plain separator. Nothing is added when the screen has
	 * no messageHeaderView field.
	 */
	private void setupHeaderView(Screen headerData) {

		Field headerViewField = Field.getFieldByName(headerData.fields, "messageHeaderView");
		if(headerViewField != null){

			View headerView = new MessageHeaderView(mainAct, headerViewField, this);
			//add headerView to container
			screenItemsContainer.addView(getSeparatorView(false, true),0);
			screenItemsContainer.addView(headerView,0);
			View sep = getSeparatorView(false, true);
			((LinearLayout.LayoutParams) sep.getLayoutParams()).topMargin = Math.round(ApiInstance.density * 4);
			screenItemsContainer.addView(sep,0);

			// Kept so onStart can move TalkBack focus to the subject text.
			subjectHeader = ((MessageHeaderView) headerView).consultNameTV;

		}


	}


	@Override
	public void setDataRows() {
		// Cleared first so repeated calls rebuild the list instead of appending to it.
		tableRows.clear();

		JSONArray messages = getListData();
		// Action rows are added before the loop, so they always appear above the messages.
		handleHeaderActionButtons();

		if (messages != null) {
			for (int i = 0; i < messages.length(); i++) {
				JSONObject messageData = messages.optJSONObject(i);
				// The returned row is not needed because decideMessageTypeV2 adds it to tableRows
				// itself.
				decideMessageTypeV2(messageData);
			}
		}
	}

	private TableRowData decideMessageTypeV2(JSONObject messageData) {

		String title = messageData.optString("sender_name");

		String body = messageData.optString("body");
		// Both a missing body (optString gives "") and a JSON null read as the text "null" become
		// a single space, so the row never gets an empty body.
		if (body.isEmpty() || body.equals("null"))
			body = " ";

		String bodyDate = messageData.optString("updated_at", "");
		// An empty or missing updated_at gives an empty subtitle and an empty right label.
		String subtitle = formatDateForMessageDetailHeader(bodyDate);

		TableRowData rowData = new TableRowData(title, new SpannableString(subtitle), new SpannableString(body), messageData, true, this);
		rowData.showCarrot = false;
		// Message rows are display-only: no arrow, disabled and already marked viewed, with the
		// full text shown unclipped.
		rowData.enabled = false;
		rowData.viewed = true;
		rowData.disableEllipsize = true;
		rowData.rightLabel = shortDateForMessageDetail(bodyDate);
		// Renders the body as HTML only when the message sets html to true.
		rowData.useHTMLBody = messageData.optBoolean("html", false);
		tableRows.add(rowData);

		return rowData;

	}

	private void handleHeaderActionButtons() {

		Field headerField = Field.getFieldByName(screenData.fields, "messageHeaderView");
		if(headerField != null){

			// Action rows are built only when field_data is a JSONObject; any other value leaves
			// the list with messages only.
			Object obj = headerField.data.get("field_data");
			if (obj != null && obj instanceof JSONObject) {
				JSONObject objData = (JSONObject) obj;
				FieldData fieldData = new FieldData(objData, headerField);

				if (fieldData.actions != null && fieldData.actions.size() > 0) {
					TableRowData rowData;

					for (FieldData.ConsultationAction consultationAction : fieldData.actions){
						String currentTitle = consultationAction.getTitle();
						rowData = new TableRowData(currentTitle, "", consultationAction.getJsonObject(), this);
						rowData.showCarrot = true;
						rowData.enabled = true;
						rowData.useMessageHeaderExtraCell = true;
						// Action buttons are left out of printed output.
						rowData.hideFromPrinting = true;

						// The image name is lowercased and hyphens become underscores to match
						// drawable resource names, so Chat-Icon becomes chat_icon. If the name is
						// not found, getIdentifier returns 0.
						if (consultationAction.getLeftImage() != null && !consultationAction.getLeftImage().isEmpty())
							rowData.storedImageID = activity.getResources().getIdentifier(consultationAction.getLeftImage().toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());

						rowData.cellAction = consultationAction.getAction();
						tableRows.add(rowData);
					}

				}
			}

		}
	}

	@Override
	public void onListRowClicked(TableRow row) {
		// Clicks are ignored while another async row action holds interaction disabled.
		if (!ApiInstance.userInteractionEnabled) return;

		stopActivityIndicatorViewForAllRows();

		selectedRow = row;

		TableRowData rowData = (TableRowData) row.getTag(R.id.table_row_key);
		// Rows whose rawData is null do nothing when clicked.
		if(rowData.rawData == null) return;

		//If the header action buttons contained a cell action, do it instead
		if(rowData.cellAction != null){
			// For async actions, interaction stays disabled and the spinner keeps turning until a
			// completion or failure path stops it.
			if (ListViewController.isAsyncRowAction(rowData.cellAction)) {
				ApiInstance.userInteractionEnabled = false;
				ListViewController.startRowActivityIndicatorView(row);
			}

			handleAction(rowData.cellAction, null);
			return;
		}
		super.onListRowClicked(row);
	}

	@Override
	public void refreshWasPulled(boolean manual) {
		// A new refresh action with a fixed path is built on every pull.
		Action refreshAction = new Action();
		refreshAction.type = "url";
		refreshAction.value = "/screens/message_center/thread_details_for_consult";

		handleAction(refreshAction, null);
		// The refresh timer starts only for manual pulls.
		if (manual){
			activateRefreshTimer();
		}
	}

	@Override
	public void actionSuccessCompletion(URLResponse response) {
		// While a refresh is showing, the response is handled here instead of by the parent. The
		// last screen named MessageCenterDetail replaces screenData. If there is none, the old
		// data is redisplayed, and the header is set up again either way.
		if(swipeRefresh != null && swipeRefresh.isRefreshing()){
			for (Screen screen : response.responseScreens){
				if(screen.name.equals("MessageCenterDetail"))
					screenData = screen;
			}
			screenDataWasUpdated();
			setupHeaderView(screenData);
		}else{
			super.actionSuccessCompletion(response);
		}
	}

	@Override
	public void handleDocumentAction(Action action, Field field, Runnable completion) {
		// Wraps the caller's completion so the row spinner stops first and the caller's callback
		// runs after it.
		super.handleDocumentAction(action, field, new Runnable() {
			@Override
			public void run() {
				if (selectedRow != null)
					ListViewController.stopRowActivityIndicatorView(selectedRow);
				if (completion != null)
					completion.run();
			}
		});
	}

	@Override
	public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
		// Stops the spinner before the parent handles the failure.
		if (selectedRow != null)
			ListViewController.stopRowActivityIndicatorView(selectedRow);
		super.actionFailureCompletion(error);
	}

	@Override
	public void onActivityPaused() {
		if(selectedRow != null)
			ListViewController.stopRowActivityIndicatorView(selectedRow);

		super.onActivityPaused();
	}

	@Override
	public void onPause() {
		if(selectedRow != null)
			ListViewController.stopRowActivityIndicatorView(selectedRow);

		super.onPause();
	}

	@Override
	public void onStart(@NonNull ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> transitionData) {
		super.onStart(activityType, transitionData);
		if(swipeRefresh != null)
			swipeRefresh.setRefreshEnabled(true);

		if(selectedRow != null)
			ListViewController.stopRowActivityIndicatorView(selectedRow);

		//move talkback focus to the subject header
		if(!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
			if (subjectHeader != null)
				subjectHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
	}

	/**
	 * Writes a one-page Letter-size colour PDF of the screen container into the shared documents
	 * directory and then opens it.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void printPage(){
		try {
			// Directory and filename of where to save it
			File path = Misc.getSharedDocumentsDir(activity);
			String filename = "consult_details.pdf";
			File fileCheck = new File(path, filename);
			// Any earlier export with the same name is deleted before the new file is written.
			if (fileCheck.exists()) {
				fileCheck.delete();
			}
			FileOutputStream outputStream = new FileOutputStream(fileCheck);

			PrintAttributes attributes = new PrintAttributes.Builder()
					.setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
					.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
					.setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5))
					.setResolution(new PrintAttributes.Resolution("blank", "blank", 600, 600))
					.build();

			int reportChildCount =  screenItemsContainer.getChildCount();     //The number of elements on the screen.
			PrintedPdfDocument document = new PrintedPdfDocument(mainAct, attributes);

			List<View> ignoreViews = new ArrayList<>();
			for(int i = 0; i < reportChildCount; i++){
				View childView = screenItemsContainer.getChildAt(i);

				final Object isNoPrint = childView.getTag(R.id.gardafen_separator_no_print);
				if (isNoPrint != null && (Boolean) isNoPrint) {
					ignoreViews.add(childView);
				}
			}

			// Runs once, so only page 0 is produced and the whole container is squeezed onto it.
			for(int i = 0; i < 1; i++){

				// start a page
				PdfDocument.Page page = document.startPage(i);
				// Multiplies the page canvas density by four before drawing.
				int newDensity = page.getCanvas().getDensity() * 4;
				page.getCanvas().setDensity(newDensity);

				View fullPageView = screenItemsContainer;
				Canvas pageCanvas = page.getCanvas();

				//scale the PDF to 100% of its container, while still keeping the aspect ratio.
				final float heightRatio = pageCanvas.getHeight() / (float) fullPageView.getHeight();
				final float widthRatio = pageCanvas.getWidth() / (float) fullPageView.getWidth();
				// Uses the smaller ratio so the whole container fits on the page without
				// distortion. For a 612x792 canvas and a 1080x3000 view, the width ratio is about
				// 0.567 and the height ratio 0.264, so 0.264 is used.
				final float scaleRatio = heightRatio <= widthRatio ? heightRatio : widthRatio;

				pageCanvas.scale(scaleRatio, scaleRatio);
				fullPageView.draw(pageCanvas);

				// finish the page
				document.finishPage(page);

			}

			// write the document content
			document.writeTo(outputStream);

			// close the document
			document.close();

			// Hands the finished file to an app that can view PDFs.
			Misc.actionViewIntent(mainAct, fileCheck, "application/pdf", null);

		} catch(Exception err){
			// Any failure while writing the PDF is only logged, and nothing is opened.
			Logger.TDLogE(this, "Error creating message PDF");
		}


	}

	@Override
	public void invokeSelector(String selector) {

		// printData is the only selector handled here; every other selector goes to the parent.
		if(selector.equals("printData")){
            printPage();
		}else{
            super.invokeSelector(selector);
        }

	}

	/**
	 * Null or empty input gives an empty string instead of reaching the parser.
	 */
	private static String formatDateForMessageDetailHeader(String originalDateString) {
		String finalString = "";

		if (originalDateString != null && !originalDateString.isEmpty()) {
			finalString = fullDateTimeFormatStringWithTimeZoneMCV2(originalDateString, false);
		}

		return finalString;
	}

	private static String shortDateForMessageDetail(String originalDateString) {
		String finalString = "";

		if (originalDateString != null && !originalDateString.isEmpty()) {
			finalString = fullDateTimeFormatStringWithTimeZoneMCV2(originalDateString, true);
		}

		return finalString;
	}

	private boolean canFindPharmacyOnMap(String pharmacyAddress){
		if(pharmacyAddress == null || pharmacyAddress.isEmpty() || !Geocoder.isPresent())
			return false;

		Geocoder geocoder = new Geocoder(activity, Locale.ENGLISH);
		List<Address> pharmacyAddressList = null;
		try {
			pharmacyAddressList = geocoder.getFromLocationName(pharmacyAddress, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(pharmacyAddressList != null && !pharmacyAddressList.isEmpty()){
			Address pharmacyAddressFound = pharmacyAddressList.get(0);
			if(pharmacyAddressFound.hasLatitude() && pharmacyAddressFound.hasLongitude())
				return true;
		}

		return false;
	}


	/**
	 * Parses the timestamp as UTC and converts it to the device time zone. The short form prints
	 * only the short date. The long form prints the short time, the zone name key, the localized
	 * word for "on" and the medium date. If parsing fails, the input string is returned unchanged.
	 */
	private static String fullDateTimeFormatStringWithTimeZoneMCV2(String dateStr, boolean short_format)  {

		String finalString = dateStr;

		try {
			//get joda date time from iso8601 string input, parsed in UTC
			DateTimeFormatter format = DateTimeFormat.forPattern(messageCenterDateInputFormat).withZoneUTC();
			DateTime parsedDate = format.parseDateTime(dateStr).withZone(DateTimeZone.getDefault());

			//now print out date in desired format
			if(short_format)
				finalString = DateTimeFormat.shortDate().print(parsedDate);
			else
				finalString = DateTimeFormat.shortTime().print(parsedDate) + " " + DateTimeZone.getDefault().getNameKey(parsedDate.getMillis()) + " " + ApiInstance.activityHelper.getLocalizedString("on") + " " + DateTimeFormat.mediumDate().print(parsedDate);

		} catch(Exception e) {
			Logger.TDLogE(MessageCenterDetailViewController.class, "Failed to parse MCV2 date.");
		}

		return finalString;
	}
}
