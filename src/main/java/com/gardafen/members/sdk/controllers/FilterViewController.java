/*
 * Shows a filter screen of switch fields and option rows, seeded from a selected_filters map in
 * the screen data. setupScreenWithData reads that map, sets each switch from it, and wires the
 * save and reset buttons. Save rebuilds selectedFilters from the switch values and the chosen
 * option titles and hands it to the modal delegate before going back; reset asks for confirmation
 * and hands back null. The chosen option values also go into outgoing requests as filter_options.
 */
package com.gardafen.members.sdk.controllers;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ModalDelegateAction;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterViewController extends ListViewController {
	public static final String NAME = "FilterViewController";

	public static final String SELECTED_FILTERS_KEY = "selected_filters";

	// Use the variable to predefine a set of filters which will end up being selected
	public static final String PRESELECTED_FILTERS_KEY = "preselected_filters_dict";

	/**
	 * Lets the anonymous alert callback pass this controller to the delegate, since this inside
	 * that callback refers to the callback itself.
	 */
	private final FilterViewController filterViewController = this;


	/**
	 * Maps a filter name to either a String such as "Y" for a switch or a list of chosen option
	 * titles for a filter row.
	 */
	private HashMap<String, Object> selectedFilters = new HashMap<>();


	@Override
	public void setupScreenWithData(Screen screenData) {
		// preparing for filterlist update
		Object screenDataObject = screenData.data.get("screen_data");
		if (screenDataObject != null) {
			if (screenDataObject instanceof JSONObject) {
				JSONObject screenDataObj = (JSONObject) screenDataObject;

				JSONObject selectedFiltersObject = screenDataObj.optJSONObject(SELECTED_FILTERS_KEY);
				if (selectedFiltersObject != null) {
					try {
						selectedFilters = JSON.toMap(selectedFiltersObject);
					} catch (Exception ignore) {
					}
					// The key is removed once copied, so a later setup on the same screen data
					// does not reseed from it; if the conversion throws, the previous map is kept.
					screenDataObj.remove(SELECTED_FILTERS_KEY);
				}
			}
		}

		int count = screenData.fields.size();

		for (int i = 0; i < count; i++) {
			Field field = screenData.fields.get(i);

			if (field != null) {
				// Padding is set on the Field objects before the base setup receives them.
				if (field.name.equals("featuresHeading")) {
					field.padding.top = 10;
				} else if (field.name.equals("filterByHeading")) {
					field.padding.top = 11;
					field.padding.bottom = -16;
				}
			}
		}

		super.setupScreenWithData(screenData);

		for (String key: fields.keySet()) {
			View fieldView = fields.get(key);
			if (fieldView instanceof FormCellWithSwitch) {
				FormCellWithSwitch fieldValueView = (FormCellWithSwitch) fieldView;

				Object value = selectedFilters.get(key);
				// A switch is checked only for the exact String "Y"; any other value, a list, or
				// no entry unchecks it.
				if (value != null && value instanceof String && value.toString().equals("Y")) {
					fieldValueView.setChecked(true);
				} else {
					fieldValueView.setChecked(false);
				}
			}
		}

		View btn = fields.get("saveButton");
		if (btn != null && btn instanceof FieldValueHandler) {
			((FieldValueHandler) btn).getField().clickActionListener = new ClickActionListener() {
				@Override
				public void onFieldClicked(Field field) {
					saveButtonTapped();
				}
			};
			ViewGroup.LayoutParams lp = btn.getLayoutParams();
			if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				// Margins are in pixels, so the dp amounts are scaled by density: at density 2.0
				// the button moves up 65 px and gains 7 px below.
				mlp.topMargin -= Math.round(32.5f * ApiInstance.density);
				mlp.bottomMargin += Math.round(3.5f * ApiInstance.density);
			}
		}

		btn = fields.get("resetButton");
		if (btn != null && btn instanceof FieldValueHandler) {
			((FieldValueHandler) btn).getField().clickActionListener = new ClickActionListener() {
				@Override
				public void onFieldClicked(Field field) {
					resetButtonTapped();
				}
			};
		}
	}

	private void resetButtonTapped() {
		ArrayList<Field> btns = new ArrayList<>();
		Field btn = new Field();
		btn.title = ApiInstance.activityHelper.getLocalizedString("Reset");
		btn.color = navigationController.getTopController().screenData.barColor;
		// The Reset button takes the top screen's bar color, falling back to purple when that is
		// empty or white.
		if (btn.color.isEmpty() || btn.color.equals("white")) {
			btn.color = "purple";
		}
		btn.clickActionListener = new ClickActionListener() {
			@Override
			public void onFieldClicked(Field field) {
				// The alert is dismissed first; once it is gone, the delegate gets null as the
				// result and the screen goes back, with or without a delegate.
				mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
					@Override
					public void onAlertViewDismissed() {
						if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ModalDelegateAction) {
							updateSelectedFilter();
							((ModalDelegateAction) screenData.modalDelegate).onModalDismissed(filterViewController, null);
						}
						mainAct.onBackPressed();
					}
				});
			}
		};
		btns.add(btn);
		mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Are you sure?"), null, null, activity.getResources().getString(android.R.string.cancel), btns, false, null);
	}

	/**
	 * Merges chosen option titles from each filter row into selectedFilters under the row's
	 * filter_name, skipping rows without raw data, name or options, or with nothing chosen. A new
	 * name gets the chosen list; an existing String becomes a one-item list holding that String;
	 * an existing list has the chosen titles appended.
	 */
	private void updateSelectedFilter() {
		for (TableRowData rowData : tableRows) {
			if (rowData.rawData == null) continue;

			String filterName = rowData.rawData.optString("filter_name");
			if (filterName.isEmpty()) continue;

			JSONArray selectableOptions = rowData.rawData.optJSONArray("filter_options");
			if (selectableOptions == null) continue;

			Pair<ArrayList<String>, Integer> selectedResultsPair = FilterRowView.getSelectedOptions(selectableOptions, "title");
			if (selectedResultsPair.first.size() > 0) {
				if (selectedFilters.containsKey(filterName)) {
					Object currentFilterOptions = selectedFilters.get(filterName);
					if (currentFilterOptions instanceof String) {
						ArrayList<String> selectedFilterOptions = new ArrayList<>();
						selectedFilterOptions.add((String) currentFilterOptions);
						selectedFilters.put(filterName, selectedFilterOptions);
					} else if(currentFilterOptions instanceof ArrayList) {
						ArrayList<String> selectedFilterOptions = (ArrayList<String>) currentFilterOptions;

						for (String selectedResult: selectedResultsPair.first) {
							selectedFilterOptions.add(selectedResult);
						}
						selectedFilters.put(filterName, selectedFilterOptions);
					}
				} else {
					selectedFilters.put(filterName, selectedResultsPair.first);
				}
			}
		}
	}

	private void saveButtonTapped() {
		// Cleared first so switches turned off since the last save do not linger.
		selectedFilters.clear();

		for (String key: fields.keySet()) {
			if (fields.get(key) instanceof FieldValueHandler) {
				Object fieldValue = ((FieldValueHandler) fields.get(key)).getFieldValue();

				// Only String values other than "N" are kept; null and non-String values are
				// ignored.
				if (fieldValue != null && fieldValue instanceof String && !fieldValue.equals("N")) {
					selectedFilters.put(key, fieldValue);
				}
			}
		}

		// Row options are merged only when a ModalDelegateAction will receive the map; the screen
		// goes back either way.
		if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ModalDelegateAction) {
			updateSelectedFilter();
			((ModalDelegateAction) screenData.modalDelegate).onModalDismissed(this, selectedFilters);
		}

		mainAct.onBackPressed();
	}

	@Override
	public JSONArray getListData() {
		Object screenDataObject = screenData.data.get("screen_data");
		if (screenDataObject != null && screenDataObject instanceof JSONObject) {
			JSONObject screenDataObj = (JSONObject) screenDataObject;
			return screenDataObj.optJSONArray("filter_data");
		}
		return null;
	}

	@Override
	public void setDataRows() {
		// The base rows are replaced by one FilterTableRowData per JSON object in filter_data; a
		// null array keeps what the base built.
		super.setDataRows();
		if (recentDataArray == null) {
			return;
		}

		tableRows.clear();
		for (int i = 0; i < recentDataArray.length(); i++) {
			JSONObject filterRowObj = recentDataArray.optJSONObject(i);

			if (filterRowObj != null) {
				FilterTableRowData row = new FilterTableRowData("test", "test", filterRowObj, this);

				row.headerTitle = filterRowObj.optString("filter_header");

				String filterName = filterRowObj.optString("filter_name");
				// Only a list value is attached as the row's preselection; a String under the same
				// name is not.
				if (!filterName.isEmpty() && selectedFilters.get(filterName) instanceof ArrayList) {
					row.selectedFilter = (ArrayList<String>) selectedFilters.get(filterName);
				}

				tableRows.add(row);
			}
		}
	}


	@Override
	public void addParamsToUrlRequest(URLRequest request) {
		super.addParamsToUrlRequest(request);

		// Unlike the saved map, the request carries each chosen option's value field, flattened
		// across all rows into one list.
		ArrayList<String> values = new ArrayList<>();
		for (TableRowData rowData : tableRows) {
			if (rowData.rawData == null) continue;

			JSONArray selectableOptions = rowData.rawData.optJSONArray("filter_options");
			if (selectableOptions == null) continue;

			Pair<ArrayList<String>, Integer> selectedResultsPair = FilterRowView.getSelectedOptions(selectableOptions, "value");
			values.addAll(selectedResultsPair.first);
		}

		request.params.put("filter_options", values);
	}

	/**
	 * Set while checkDuplicateOptions runs so clicks it triggers on other rows cannot start a
	 * nested pass.
	 */
	private boolean duplicateLockout = false;

	/**
	 * Mirrors a tap on an option across filter rows: each row that holds the same option value but
	 * shows a different header label has that option clicked too. An empty value, a null label or
	 * no rows does nothing.
	 */
	public void checkDuplicateOptions(String optionValue, TextView optionsLabel) {
		if (filterRows.size() <= 0 || duplicateLockout)
			return;
		if (!optionValue.isEmpty() && optionsLabel != null)
			duplicateLockout = true;
		else return;

		for (FilterTableRowData data : filterRows) {
			if (data.filterRowView != null && data.filterRowView.optionsMap.containsKey(optionValue)) {
				if (data.filterRowView.headerLabel != null && !data.filterRowView.headerLabel.getText().toString().equals(optionsLabel.getText().toString()))
					data.filterRowView.optionsMap.get(optionValue).callOnClick();
			}
		}
		duplicateLockout = false;
	}

}
