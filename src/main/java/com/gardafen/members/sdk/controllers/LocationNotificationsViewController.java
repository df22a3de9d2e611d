/*
 * Drives a single form switch that turns location monitoring on or off, keeping it in step with a
 * stored preference and the fine-location permission. On setup the switch shows on only when
 * location is allowed, monitoring is enabled and ACCESS_FINE_LOCATION is granted. Turning it on
 * hands failAction and this controller to the location handler's checks. A grant stores true.
 * Turning it off, a denial, or a failed readiness check on resume unchecks the switch where needed
 * and stores false.
 */
package com.gardafen.members.sdk.controllers;

import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

public final class LocationNotificationsViewController extends BaseViewController {
    public static final String NAME = "LocationNotificationsViewController";

    private FormCellWithSwitch locationSwitch;

    /**
     * Shared by the handler's checks and the denial callback, it unchecks the switch and stores
     * false. It reads locationSwitch when it runs, so it must run only after setup has assigned
     * the switch.
     */
    private Runnable failAction = () -> {
        locationSwitch.setChecked(false);
        saveGeoMonitoringPref(false);
    };

    @Override
    public void setupScreenWithData(Screen screenData) {
        super.setupScreenWithData(screenData);

        final View searchLocationViewObject = fields.get("locationAlertsSwitch");
        // When the field is absent or of another view type, the method returns with no listener
        // and locationSwitch stays null, which onActivityResumed checks for.
        if (searchLocationViewObject == null || !(searchLocationViewObject instanceof FormCellWithSwitch)) {
            return;
        }
        locationSwitch = (FormCellWithSwitch) searchLocationViewObject;
        GardafenSdkPreferences gardafenPreferences = GardafenSdkPreferences.Companion.getInstance();
        boolean isLocationAllowed = gardafenPreferences.isLocationAllowed();
        boolean isMonitoringLocationEnabled = gardafenPreferences.isMonitoringLocationEnabled();
        if (isLocationAllowed) {
            if (isMonitoringLocationEnabled) {
                // Even with both preferences on, the switch shows on only if the permission is
                // granted right now; if it has since been revoked, the switch shows off.
                boolean isAppReadyToUseLocation = mainAct.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                locationSwitch.setChecked(isAppReadyToUseLocation);
            } else {
                locationSwitch.setChecked(false);
            }
        } else {
            locationSwitch.setChecked(false);
        }
        // The listener is registered after the initial setChecked calls, so those calls do not
        // trigger the change handler.
        locationSwitch.setOnCheckedChangeListener((v, isChecked) -> locationSwitchDidChange());
    }

    private void locationSwitchDidChange() {
        if (locationSwitch.isChecked()){
            // Turning on stores nothing yet; in this class true is stored only in
            // onLocationPermissionGranted.
            mainAct.locationHandler.performLocationChecks(failAction, this);
        } else {
            saveGeoMonitoringPref(false);
        }
    }

    public static void saveGeoMonitoringPref(boolean isMonitoringLocationEnabled){
        // When Misc.isSdk() is true nothing is stored, so the preference keeps its old value
        // whatever the switch shows.
        if (Misc.isSdk()) return;
        GardafenSdkPreferences.Companion.getInstance().setMonitoringLocationEnabled(isMonitoringLocationEnabled);
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        saveGeoMonitoringPref(true);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        failAction.run();
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (locationSwitch != null && locationSwitch.isChecked()) {
            // A checked switch is rechecked on each resume, and the lambda passed second unchecks
            // it and stores false; no action is given for the ready case.
            mainAct.locationHandler.isAppReadyToUseLocation(null, () -> {
                locationSwitch.setChecked(false);
                saveGeoMonitoringPref(false);
            });
        }
    }
}
