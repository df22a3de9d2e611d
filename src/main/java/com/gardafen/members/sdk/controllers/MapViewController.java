/*
 * Shows a Google map for the screen's "pharmacyMap" field and pins a list of addresses set through
 * setAddressDictionary. Setup creates and resumes the MapView, then configures the map
 * asynchronously once it is ready and draws the pins. drawMapData is called only from that ready
 * callback here, so the address list has to be set before then. Geocoding runs on a worker thread
 * and markers are placed on the UI thread. Tapping a titled pin offers to open its position in the
 * Google Maps app. Activity lifecycle events are forwarded to the MapView, and the my-location
 * layer follows start and stop.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.MapViewField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class MapViewController extends BaseViewController {
    public static final String NAME = "MapViewController";

    /**
     * Same object as the MapViewField cell; it is null until setup finds the field, and googleMap
     * stays null until onMapReady runs.
     */
    private MapView mapView;
    private GoogleMap googleMap;
    private LatLng MAP_DEFAULT_LAT_LNG = new LatLng(40.748368,-73.985809);
    /**
     * Zoom used for the initial camera and again when exactly one pin is found.
     */
    private int MAP_DEFAULT_ZOOM_LEVEL = 15;

    public boolean isRecentData() {
        return false;
    }
    private Field mapViewField;

    /**
     * Rebuilt on each draw, holding one marker per geocoded address in list order.
     */
    private ArrayList<Marker> mapMarkers;

    /**
     * Raw address strings, each optionally followed by text in parentheses.
     */
    private ArrayList<String> addressDictionary;

    @Override
    public void setupScreenWithData(Screen screenData) {
        super.setupScreenWithData(screenData);

        this.mapViewField = Field.getFieldByName(screenData.fields, "pharmacyMap");
        // Without the field nothing is set up, and mapView stays null.
        if (this.mapViewField == null){
            return;
        }
        View view = this.mapViewField.view;
        if (view != null){
            // The field's view is cast without a type check, so it must be a MapViewField.
            MapViewField mapViewField1 = (MapViewField)view;
            this.mapView = mapViewField1;
            // The MapView needs onCreate before getMapAsync; passing null means no saved state is
            // restored.
            this.mapView.onCreate(null);
            this.mapView.onResume();
            mapViewField1.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // The my-location dot and button are enabled only if location permission is
                    // already granted.
                    if (LocationHandler.locationPermissionGranted(mainAct)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                    googleMap.setBuildingsEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MAP_DEFAULT_LAT_LNG, MAP_DEFAULT_ZOOM_LEVEL));
                    drawMapData(); //draw pins for the address list
                    googleMap.setOnMarkerClickListener(
                            new GoogleMap.OnMarkerClickListener() {

                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    // Returning false for pins lacking a title or snippet leaves
                                    // the map's default handling in place; returning true consumes
                                    // the tap, so the default info window and camera move do not
                                    // happen.
                                    if (marker.getTitle() == null || marker.getSnippet() == null) {
                                        return false;
                                    }
                                    didTapMarker(marker);
                                    return true;
                                }
                            }
                    );
                }
            });
        }
    }

    private void didTapMarker(Marker marker) {
        // Centres a geo URI on the pin and queries the same coordinates with the URL-encoded title
        // as label, e.g. "geo:1.5,2.5?q=1.5,2.5(Main%20St)".
        final Uri gmmIntentUri = Uri.parse("geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "(" + Uri.encode(marker.getTitle()) + ")");
        final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        final ArrayList<Field> alertFields = new ArrayList<>();
        final String color = screenData.barColor;
        final Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        field.color = color;
        // The button takes the bar colour unless that is empty or white. It then takes the
        // background colour, unless that is white or clear, which gives lightBlue; e.g. bar ""
        // with background "clear" gives lightBlue.
        if (color.isEmpty() || color.equalsIgnoreCase("white")) {
            if (screenData.backgroundColor.equalsIgnoreCase("white") || screenData.backgroundColor.equalsIgnoreCase("clear")) {
                field.color = "lightBlue";
            } else {
                field.color = screenData.backgroundColor;
            }
        }
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                // The alert is dismissed before the Maps activity is started.
                mainAct.dismissAlertView(true);
                mainAct.startActivity(mapIntent);
            }
        };
        alertFields.add(field);
        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Maps"),
                null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to Google Maps"),
                activity.getString(android.R.string.cancel), alertFields, false, null);
    }

    public void setAddressDictionary(ArrayList<String> addressDictionary) {
        this.addressDictionary = addressDictionary;
    }

    // draw map pins
    private void drawMapData() {
        // Geocoding runs on a worker thread, with one network lookup per address; the pins are
        // then drawn on the UI thread.
        if (addressDictionary != null && addressDictionary.size() > 0 && Geocoder.isPresent() && googleMap != null) {
            // The ENGLISH locale sets the language of returned address fields, independent of the
            // device locale.
            Geocoder coder = new Geocoder(activity, Locale.ENGLISH);
            new Thread(() -> {
                List<Address> addresses = new ArrayList<>();
                for (String rawAddress : addressDictionary) {
                    try {
                        if (rawAddress.length() > 0) {
                            // Only the text before a "(" (the doctor's name) is geocoded; an entry
                            // without a name is geocoded whole.
                            final int nameStart = rawAddress.indexOf("(");
                            final String address = nameStart < 0 ? rawAddress : rawAddress.substring(0, nameStart);
                            // At most one match is requested per entry. Entries with no match or
                            // an IOException are skipped, so there can be fewer pins than entries.
                            List<Address> foundAddresses = coder.getFromLocationName(address, 1);
                            if (foundAddresses.size() > 0) {
                                Address mAddress = foundAddresses.get(0);
                                Bundle b = new Bundle();
                                // Stores the geocoded text, without the bracketed part, in the
                                // Address extras so the marker snippet can show it.
                                b.putString("rawAddress", address);
                                mAddress.setExtras(b);
                                addresses.add(mAddress);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mainAct.runOnUiThread(() -> {
                    // Removes any earlier pins before this batch is drawn.
                    googleMap.clear();
                    mapMarkers = new ArrayList<>();
                    for (Address address : addresses) {
                        // The title is the geocoder's feature name, and the snippet is the stored
                        // text, falling back to the feature name; a null title makes the pin
                        // ignored on tap.
                        final MarkerOptions options = new MarkerOptions()
                                .position(new LatLng(address.getLatitude(), address.getLongitude()))
                                .title(address.getFeatureName())
                                .snippet(address.getExtras().getString("rawAddress", address.getFeatureName()));
                        mapMarkers.add(googleMap.addMarker(options));
                    }
                    // One pin is centred at the default zoom, several are fitted into view with 10
                    // px padding, and none leaves the default camera.
                    if (mapMarkers.size() == 1) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapMarkers.get(0).getPosition(), MAP_DEFAULT_ZOOM_LEVEL));
                    } else if (mapMarkers.size() > 1) {
                        final LatLngBounds.Builder builder = LatLngBounds.builder();
                        for (int i = 0; i < mapMarkers.size(); i++ ){
                            builder.include(mapMarkers.get(i).getPosition());
                        }
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                    }
                });
            }).start();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // The my-location layer is turned off while stopped and back on in onStart, only when
        // permission is granted, because setMyLocationEnabled requires it.
        if (LocationHandler.locationPermissionGranted(mainAct)){
            if (this.googleMap != null){
                this.googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public void onStart(@NonNull ScreenActivityType screenActivityType, @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
        super.onStart(screenActivityType, data);
        if (LocationHandler.locationPermissionGranted(mainAct)){
            if (this.googleMap != null){
                this.googleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // The MapView requires its host's lifecycle calls to be forwarded; these assume setup
        // found the map field, since mapView is otherwise null.
        mapView.onResume();
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // Pauses map rendering along with the activity.
        mapView.onPause();
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        // Releases the map's resources when the activity is destroyed.
        mapView.onDestroy();
    }

    @Override
    public void onActivityLowMemory() {
        super.onActivityLowMemory();
        // Lets the map free cached data under memory pressure.
        mapView.onLowMemory();
    }
}
