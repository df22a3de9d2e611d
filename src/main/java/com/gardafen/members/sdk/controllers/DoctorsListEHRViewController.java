/*
 * Variant of the doctors list that either keeps the parent's add-doctor flow or acts as a picker.
 * When a DoctorNew screen is configured, row taps behave as in the parent; otherwise a tap hands
 * the row's data to the delegate and closes the modal. The footer pushes the new-doctor screen
 * onto the stack, and request building merges the selected row's raw JSON into the parameters.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class DoctorsListEHRViewController extends DoctorsListViewController {
    public static final String NAME = "DoctorsListEHRViewController";

    public interface DoctorsSearchListActions {
        void didSelectDoctorWithData(TableRowData tableRowData);
    }

    @Override
    public void onListRowClicked(TableRow rowView) {
        if (ApiInstance.data.getScreenByName("DoctorNew") != null) {
            super.onListRowClicked(rowView);
        } else {
            // With no DoctorNew screen, a delegate that is not a DoctorsSearchListActions gets
            // nothing and the modal stays open.
            if (screenData.delegate != null && screenData.delegate instanceof DoctorsSearchListActions) {
                ((DoctorsSearchListActions) screenData.delegate).didSelectDoctorWithData((TableRowData) rowView.getTag(R.id.table_row_key));
                mainAct.navigationController.hideModalScreen();
            }
        }
    }

    @Override
    public void onFooterButtonTapped() {
        DoctorNewViewController vc = (DoctorNewViewController) Screen.loadScreenByName(activity, "DoctorNew");
        if (vc != null) {
            vc.urlRequest = urlRequest;
            navigationController.pushViewController(vc, true);
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest selectionURLRequest = super.buildURLRequest();
        if (selectedRow != null) {
            // If the row data cannot be read or converted, the exception is dropped and the base
            // request is returned without the row fields.
            try {
                TableRowData rd = (TableRowData) selectedRow.getTag(R.id.table_row_key);
                selectionURLRequest.params.putAll(JSON.toMap(rd.rawData));
            } catch (Exception e) {
            }
        }
        return selectionURLRequest;
    }


}
