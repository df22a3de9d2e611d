package com.gardafen.members.sdk.controllers;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ModalDelegateAction;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewProviderListViewController extends ProviderListViewController implements ModalDelegateAction {

	public static final String NAME = "NewProviderListViewController";

	private TextView filterDescription;
    @Nullable
    private EditText searchField;
	private Field filterLinkField;
	private HashMap<String,Object> selectedFilters = new HashMap<String, Object>();
	private JSONObject filterDisplayData;
	private TextView emptyResultsLabel;

	@Override
	public void setupScreenWithData( Screen screen ) {
		super.setupScreenWithData( screen );

		// find the filter field
		View field = fields.get( "filter_providers_link" );
		if( field != null && field instanceof FieldValueHandler ) {
			filterLinkField = ( (FieldValueHandler) field ).getField();
			// maintain the data nullification, otherwise, the action would pass along the data with the request, which would include filters, that we don't want
			if( filterLinkField != null && filterLinkField.action != null ) filterLinkField.action.data = null;
		}

		// keep track of the search field
		field = fields.get( "search_field" );
		if( field != null && field instanceof FormTextFieldContainer ) {
			FormTextFieldContainer ftf = (FormTextFieldContainer) field;
			searchField = ftf.getEditText();
			if( searchField != null ) searchField.addTextChangedListener( new TextWatcher() {
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ) { }
				@Override
				public void afterTextChanged( Editable s ) {
					// each time the search text changes, run the search code to filter results
					searchFieldDidChange();
				}
			} );
			// Called only when a search field container exists; it sets the keyboard action to
			// Done.
			setLastFieldActionGo();
		}

		// create the filter description field
		filterDescription = new TextView( activity );
		LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		filterParams.leftMargin = filterParams.rightMargin = activity.getResources().getDimensionPixelSize( R.dimen.gardafen_general_horizontal_margin );
		filterDescription.setLayoutParams( filterParams );
		TDFont.setFont( filterDescription, TDFonts.fieldBodyFont() );
		// set up a click handler for the filter description
		filterDescription.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// if the filter link field is defined and its action is defined, we can handle it
				if( filterLinkField != null && filterLinkField.action != null ) {
					handleAction( filterLinkField.action, null );
				}
			}
		} );
		int position = -1;
		// find the position of the search field container
		if( field != null ) {
			// adjust the margins of the search field to match that of the new design
			( (ViewGroup.MarginLayoutParams) field.getLayoutParams() ).topMargin = Math.round( 6 * ApiInstance.density );
			( (ViewGroup.MarginLayoutParams) field.getLayoutParams() ).bottomMargin = Math.round( 5 * ApiInstance.density );
			position = screenItemsContainer.indexOfChild( field );
		}
		// add the filter description just below the search field (or at the top if there is none)
		screenItemsContainer.addView( filterDescription, ( position == -1 ? 0 : position+ 1 ) );

		// get the filter display data (used to process the filter selections added to the Filter field on every update)
		Object data = screen.data.get( "screen_data" );
		if( data != null && data instanceof JSONObject ) {
			filterDisplayData = ( (JSONObject) data ).optJSONObject( "filter_display_data" );
		}

		// add in the no-results label
		emptyResultsLabel = new TextView( activity );
		emptyResultsLabel.setGravity( Gravity.CENTER );
		LinearLayout.LayoutParams permsParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		permsParams.topMargin = Math.round( 75 * ApiInstance.density );
		emptyResultsLabel.setLayoutParams( permsParams );
		emptyResultsLabel.setTextColor( activity.getResources().getColor( R.color.darkGrayColor ) );
		TDFont.setFont( emptyResultsLabel, TDFonts.fieldBodyFont() );
		emptyResultsLabel.setText( ApiInstance.activityHelper.getLocalizedString( "No available providers found.\nTry changing your search term or filters." ) );
		emptyResultsLabel.setVisibility( View.GONE );
		screenItemsContainer.addView( emptyResultsLabel );

		// look in the data data for the parameter preselected_filters_dict and set the filters if present
		if( data != null && data instanceof JSONObject && ( (JSONObject) data ).has( "preselected_filters_dict" ) ) {
			// parse the preselected filter dictionary to help set and seach the filters
			managePreselectedFilters( (JSONObject) data );
		} else {
			// reload the list to only show the matching filtered rows only
			searchFieldDidChange();
		}
	}

	@Override
	public void onModalDismissed( final BaseViewController vc,final HashMap resultData ) {
		// see if this is the filter modal so that you can re-filter the results then
		if( vc != null && vc.screenData.name.equals( "ConsultationBhNewProviderFilter" ) ) {
			// save the selected filters
			selectedFilters = resultData == null ? new HashMap<String,Object>() : resultData;

			// update the filter field with the text
			if( filterLinkField != null && filterLinkField.action != null ) {
				// pass along the JSON data object, with the parameter selected_filters that contains all the selected filters as sub parameters
				// - note, if the filters are empty, don't even set the data (so that there isn't even a param)
				if( resultData != null && !resultData.isEmpty() ) {
					try {
						filterLinkField.action.data = new JSONObject();
						filterLinkField.action.data.put( "selected_filters", JSON.toJSON( resultData ) );
					} catch( Exception e ) {}
				} else {
					filterLinkField.action.data = null;
				}

				// display the current set of selected filters
				updateFilterDescription();
			}

			// reload the list to only show the matching filtered rows only...
			searchFieldDidChange();
		}
	}

	private void updateFilterDescription() {
		SpannableStringBuilder spannableStr = new SpannableStringBuilder();
		// append the title (Filters: )
		String title = ApiInstance.activityHelper.getLocalizedString( "Filters: " );
		spannableStr.append( title );
		spannableStr.setSpan( new CustomTypefaceSpan( TDFonts.fieldBodyFont().inBold().getTypeface() ), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		// append the different filters that are selected to the display
		String value = "";
		// Filter names are sorted so the description reads in the same order whatever the map's
		// iteration order.
		ArrayList<String> filterNames = new ArrayList( selectedFilters.keySet() );
		Collections.sort( filterNames );
		// - go through filters in a loop to construct the value (of filters)
		for( String name : filterNames ) {
			// use the filter display data, when present, to format the filter
			if( filterDisplayData != null && filterDisplayData.optJSONObject( name ) != null ) {
				Object parameter = selectedFilters.get( name );
				String text = filterDisplayData.optJSONObject( name ).optString( "text" );
				String singular = filterDisplayData.optJSONObject( name ).optString( "singular" );
				String plural = filterDisplayData.optJSONObject( name ).optString( "plural" );
				// Yes/no filters show their label only when the value is the string "Y"; list
				// filters show a count, as in "2 " plus the plural or "1 " plus the singular.
				if( !text.isEmpty() && parameter instanceof String && parameter.equals( "Y" ) ) {
					value = ( !value.isEmpty() ? value+ ", " : "" )+ text;
				} else if( !singular.isEmpty() && !plural.isEmpty() && selectedFilters.get( name ) != null && selectedFilters.get( name ) instanceof ArrayList ) {
					value = ( !value.isEmpty() ? value+ ", " : "" )+ ( (ArrayList) selectedFilters.get( name ) ).size()+ " "+ ( ( (ArrayList) selectedFilters.get( name ) ).size() == 1 ? singular : plural );
				}
			} else if( selectedFilters.get( name ) != null && selectedFilters.get( name ) instanceof ArrayList ) {
				// loop through the array of selected items for this filter and add them in a comma separated value set
				for( String selectedItem : (ArrayList<String>) selectedFilters.get( name ) ) {
					if( selectedItem == null ) continue;
					value = ( !value.isEmpty() ? value+ ", " : "" )+ selectedItem.toLowerCase();
				}
			}
		}
		// only show the value of filters if there are filters, otherwise, make it empty (and not just the title)
		if( value.isEmpty() ) {
			filterDescription.setText( "" );
		} else {
			spannableStr.append( value );
			// - set the rest of the string to be in light font
			spannableStr.setSpan( new CustomTypefaceSpan( TDFonts.fieldBodyFont().inLight().getTypeface() ), spannableStr.length()- value.length(), spannableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			// - set the whole string to have the field tint color
			spannableStr.setSpan( new ForegroundColorSpan( fieldTintColor() ), 0, spannableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			// set the complete string to be the text of the filter description
			filterDescription.setText( spannableStr );
		}
	}

	/**
	 * A weighted JSON object is an object that is used to show the relevance to the given search request of a given provider
	 * - if the provider has a weight of 0, then it has no relevance at all
	 * - if the provider has a weight of > 0, hten it has some relevance
	 * - this class is used to filter the list and then display the matching providers in order of relevance
	 */
	private class WeightedJSONObject {
		JSONObject json;
		int rank = 0;
		WeightedJSONObject( JSONObject data ) { json = data; }
		void rankUp() { rank++; }
		void rankDown() { rank--; }
		void ignore() { rank = -1; }
		boolean isActive() { return rank > -1; }
		JSONObject getJSONObject() { return json; }
		int getRank() { return rank; }
	}

	/**
	 * Rank and section the shuffled a list by a property (called Rank, an integer) whose order depends on how relevant the filters are
	 */
	private ArrayList<WeightedJSONObject> rankAndSectionShuffleList( List<WeightedJSONObject> data ) {
		ArrayList<WeightedJSONObject> rankedList = new ArrayList();
		// no data then return an empty list
		if( data == null || data.size() == 0 ) return rankedList;

		// remove all inactive weightedJSONObjects from records,
		// this helps to find the ideal max rank
		List inactiveData = new ArrayList();

        // get the highest rank of all objects
        int rankMax = 0;
        for( WeightedJSONObject weighted : data ) {
            // Ignored records (rank -1) and unmatched records (rank 0) both count as inactive and
            // are never shown; ranks start at 1.
            if( !weighted.isActive() || weighted.getRank() <= 0 ) {
                inactiveData.add( weighted );
            } else if( weighted.getRank() > rankMax ) {
                rankMax = weighted.getRank();
            }
        }
        // remove all inactive data (in records)
        if( inactiveData.size() > 0 && rankMax > 0 ) {
            // Each pass both removes from inactiveData and advances i, so only every other
            // inactive entry is taken out of data; the rest still sit in data but match no rank
            // from 1 to rankMax, so they never reach the result.
            for( int i= 0; i < inactiveData.size(); i++ ) data.remove( inactiveData.remove( i ) );
        }
        // break down each row by rank number

        HashMap<Integer,List<WeightedJSONObject>> ranks = new HashMap<Integer,List<WeightedJSONObject>>();
        // Ranks are collected from 1 to rankMax; rank 0 is never stored, so the descending loop
        // below gets nothing for it.
        for( int i= 1; i <= rankMax; i++ ) {
            // get each item of this rank
            List<WeightedJSONObject> subset = new ArrayList<WeightedJSONObject>();
            for( WeightedJSONObject weighted : data ) {
                if( weighted.getRank() == i ) subset.add( weighted );
            }
            // add into a hashmap with the key being the i value (of the rank looking for)
            if( subset.size() > 0 ) {
                // shuffle the rank within
                Collections.shuffle( subset );

                // move the providers that are psychiatrists lower down within their shufflable set
                subset = moveItemsDownWithinSubset( subset );

                // save to subset
                ranks.put( i, subset );
            }
        }

        // order all the objects with i being the high values first, all down to 0
        for( int i= rankMax; i >= 0; i-- ) {
            // get the list of objects at this rank
            List<WeightedJSONObject> group = ranks.get( i );
            // add the items that are found at this rank
            if( group != null && group.size() > 0 ) rankedList.addAll( group );
        }

		// one last change, where providers that are not accepting new patients will be relocated to the bottom of the list
		rankedList = moveNotAcceptingPatientsToBottom( rankedList );

		// return the adjusted list
		return rankedList;
	}

	// this method helps by moving all the psychiatrists down within the set of providers within each rank
	private List<WeightedJSONObject> moveItemsDownWithinSubset( List<WeightedJSONObject> subset ) {
		// create a copy of the subset so that we feel free to move objects around and not impact the source list
		List newSubset = new ArrayList( subset );

		// loop through all the items to find the ones that are pyschiatrists
		for( WeightedJSONObject item : subset ) {
			JSONObject json = item.getJSONObject();
			Object isPsychiatrist = getFilteredHashValue( json, "is_psychiatrist" );
			// if this item is psychiatrist set, then move it down to the bottom of the list
			if( isPsychiatrist instanceof Boolean && (Boolean) isPsychiatrist ) {
				newSubset.remove( item );
				newSubset.add( item );
			}
		}

		// return with the shuffled items moved down
		return newSubset;
	}

    // this method re-orders the search results so that the providers not accepting new patients are at the bottom of the list
    private ArrayList<WeightedJSONObject> moveNotAcceptingPatientsToBottom( final List<WeightedJSONObject> source ) {
        // A copy is built so the source list is read unchanged while items are moved in the copy.
        ArrayList<WeightedJSONObject> sectionedData = new ArrayList( source );

        // move all providers that are not accepting to the bottom
        for( WeightedJSONObject item : source ) {
            Object cellData = getFilteredHashValue( item.getJSONObject(), "not_accepting_new_patients" );
			if( cellData instanceof Boolean && (Boolean) cellData ) {
                sectionedData.remove( item );
				sectionedData.add( item );
            }
        }

        // return the search data with the adjusted order
        return sectionedData;
    }

	// remove all rows where the "not_accepting_new_patients" key is present, and yes
	private ArrayList<WeightedJSONObject> removeProvidersNotAcceptingPatients( final List<WeightedJSONObject> source ) {
		// This works on a copy; the caller replaces its list with the result.
		ArrayList<WeightedJSONObject> sectionedData = new ArrayList( source );

		// remove all providers that are not accepting
		for( WeightedJSONObject item : source ) {
			Object cellData = getFilteredHashValue( item.getJSONObject(), "not_accepting_new_patients" );
			if( cellData instanceof Boolean && (Boolean) cellData ) {
				sectionedData.remove( item );
			}
		}

		// return the remaining providers
		return sectionedData;
	}

	// a method for accessing the filterable hash after extracting it from the json object...
	private Object getFilteredHashValue( final JSONObject json, final String property ) {
		if( json == null ) return null;
		// get the cell_data
		JSONObject cellData = json.optJSONObject( "cell_data" );
		if( cellData == null ) return null;
		// get the filterable hash
		JSONObject filterableHash = cellData.optJSONObject( "filterable_hash" );
		if( filterableHash == null ) return null;
		// get the hash value for the key
		Object hashValue = filterableHash.opt( property );
		if( hashValue == null ) return null;
		// return the value
		return hashValue;
	}

	// a method for accessing the searchable_term value after extracting it from the json object...
	private Object getSearchableTerm( final JSONObject json ) {
		if( json == null ) return null;
		// get the cell_data
		JSONObject cellData = json.optJSONObject( "cell_data" );
		if( cellData == null ) return null;
		// get the searchable term
		Object searchableTerm = cellData.opt( "searchable_term" );
		if( searchableTerm == null ) return null;
		// return the value
		return searchableTerm;
	}

	private void searchFieldDidChange() {
		// filter the provider list by the search query, then rank the remaining providers by how many selected filters they match

		// get the data from the provider list
		recentDataArray = getListData();
		if( recentDataArray == null ) return;

		// get all the json objects from the JSONArray and save them into a list of weighted objects
		List<WeightedJSONObject> records = new ArrayList();
		for( int i = 0; i < recentDataArray.length(); i++ ) {
			JSONObject json = recentDataArray.optJSONObject( i );
			if( json != null ) records.add( new WeightedJSONObject( json ) );
		}

		// create an array of items that we need to remove
		ArrayList<WeightedJSONObject> filteredOut = new ArrayList();

		// get the search query and then compare it to all searchable items
		if( searchField != null && !searchField.getText().toString().isEmpty() ) {
			// go through each provider and compare its searchable term with the search query
			for( int i = 0; i < records.size(); i++ ) {
				// find the searchable term and see if it contains the search text
				Object hashValue = getSearchableTerm( records.get( i ).getJSONObject() );
				// if the term is found and does not contain the search query, then note this for removal
				if( hashValue != null && !hashValue.toString().toLowerCase().contains( searchField.getText().toString().toLowerCase() ) ) {
					filteredOut.add( records.get( i ) );
				}
			}

			// loop through the items to filter out and remove from the records list, as they should not be shown in the end result list
			if( filteredOut.size() > 0 ) {
				for( WeightedJSONObject filtered : filteredOut ) {
                    records.remove( filtered );
				}
			}
		}

		// if there are slected filters that we might consider...
		if( selectedFilters.size() > 0 && records.size() > 0 ) {
			// remove the providers that are not accepting new patients
			records = removeProvidersNotAcceptingPatients( records );

			// go through each selected filter and adjust the weight of the matching records
			for( String filterName : selectedFilters.keySet() ) {
				// get the value of the selected filter
				Object parameter = selectedFilters.get( filterName );
				// if parameter is null then we must skip it
				if( parameter == null ) continue;
				// if the object is a selected filter that is attached to an array, then find the values in each object and compare it
				if( parameter instanceof ArrayList ) {
					// loop through the values of the array, and then find those objects whose cell_data->filterable_hash-><filterName> matches them
					ArrayList<String> filterParams = (ArrayList<String>) parameter;
					// keep track of the records that already matched this filter
					List matchingRecords = new ArrayList();
					// match objects - go through filter criteria...
					for( String filterParam : filterParams ) {
						// then go through each record and compare the filterParam with its hash value
						for( int i = 0; i < records.size(); i++ ) {
							// find the hash value that maps with the key of filterName and see if it contains filterParam
							JSONObject json = records.get( i ).getJSONObject();
							Object hashValue = getFilteredHashValue( json, filterName );
							if( hashValue == null ) continue;
							// A string hash value matches by case-insensitive substring, while
							// array entries below must equal the value exactly, ignoring case.
							if( hashValue instanceof String && hashValue.toString().toLowerCase().contains( filterParam.toLowerCase() ) ) {
								// if the record has not yet been added to the list of matching records, then add it
								if( !matchingRecords.contains( json ) ) {
									matchingRecords.add( json );
									records.get( i ).rankUp();
								}
							} else if( hashValue instanceof JSONArray ) {
								// go through the array of values and compare each with the text of filterParam
								JSONArray array = (JSONArray) hashValue;
								for( int j= 0; j < array.length(); j++ ) {
									Object item = array.opt( j );
									// if the item is not nothing and the string representation equals the filter param...
									if( item != null && item.toString().equalsIgnoreCase( filterParam ) ) {
										// if the record has not yet been added to the list of matching records, then add it
										if( !matchingRecords.contains( json ) ) {
											matchingRecords.add( json );
											records.get( i ).rankUp();
											// The break only leaves the array once the record is
											// first counted, so later items of an already-counted
											// record are still compared but add nothing.
											break;
										}
									}
								}
							}
						}
					}
				} else if( parameter instanceof String && parameter.equals( "Y" ) ) {
					for( int i = 0; i < records.size(); i++ ) {
						// find the hash value that maps with the key of filterName and see if the value is true
						JSONObject json = records.get( i ).getJSONObject();
						Object hashValue = getFilteredHashValue( json, filterName );
						if( hashValue != null && hashValue instanceof Boolean && (Boolean) hashValue ) {
							records.get( i ).rankUp();
						}
					}
				}
			}
		} else if( selectedFilters.size() == 0 && records.size() > 0 ) {
			// if no filters are selected, at least go through the results and push them up by 1
			for( WeightedJSONObject item : records ) {
				item.rankUp();
			}
		}

		// adjust the list of objects and give a weight/rank to it
		recentDataArray = new JSONArray();
		List<WeightedJSONObject> weightedList = rankAndSectionShuffleList( records );
		if( weightedList.size() == 0 ) {
			emptyResultsLabel.setVisibility( View.VISIBLE );
		} else {
			for( WeightedJSONObject item : weightedList ) {
				recentDataArray.put( item.getJSONObject() );
			}
			emptyResultsLabel.setVisibility( View.GONE );
		}

		// put the filtered data in the list view data of the provider list
		setDataRows();
		// reload the table view with the new filtered list
		reloadTable();
	}

	private void managePreselectedFilters( final JSONObject data ) {
		// find the preselected filter data and see if it exists
		if( data == null ) return;
		// get the dictionary object
		JSONObject preselectedData = data.optJSONObject( "preselected_filters_dict" );
		if( preselectedData == null ) preselectedData = new JSONObject();
		HashMap<String, Object> preselect = new HashMap<>();
		// loop through the keys present in the dictionary
		for( Iterator<String> iter = preselectedData.keys(); iter.hasNext(); ) {
			String key = iter.next();
			try {
				Object test = preselectedData.get( key );
				// if the value is an array of strings, then convert it to that type of array, looping through and adding to a new array before saving to the hash
				if( test instanceof JSONArray ) {
					JSONArray arr = (JSONArray) test;
					// Empty arrays are skipped, so they add no filter key and leave the filter
					// unselected.
					if( arr.length() > 0 ) {
						ArrayList<String> strs = new ArrayList();
						for( int i=0; i < arr.length(); i++ ) {
							strs.add( arr.getString( i ) );
						}
						preselect.put( key, strs );
					}
				} else {
					preselect.put( key, test );
				}
			} catch( JSONException e ) {
				e.printStackTrace();
			}
			// remove the key from the data set
			iter.remove();
		}
		// remove
		data.remove( "preselected_filters_dict" );
		selectedFilters = preselect;

		// link up the new filters with the filter link field action
		if( filterLinkField != null && filterLinkField.action != null ) {
			// pass along the JSON data object, with the parameter selected_filters that contains all the selected filters as sub parameters
			// - note, if the filters are empty, don't even set the data (so that there isn't even a param)
			if( !preselect.isEmpty() ) {
				try {
					filterLinkField.action.data = new JSONObject();
					filterLinkField.action.data.put( "selected_filters", JSON.toJSON( preselect ) );
				} catch( Exception e ) {}
			} else {
				filterLinkField.action.data = null;
			}

			// display the current set of selected filters
			updateFilterDescription();
		}

		// reload the list to only show the matching filtered rows only...
		searchFieldDidChange();
	}


	/* Search field action overrides */

	@Override
	public void setLastFieldActionGo() {
		// Done is used so the keyboard closes on submit; search already reacts to every text
		// change.
		if( searchField != null ) searchField.setImeOptions( EditorInfo.IME_ACTION_DONE );
	}

}
