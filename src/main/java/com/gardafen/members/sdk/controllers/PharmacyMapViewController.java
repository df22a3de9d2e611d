/*
 * Runs a pharmacy search screen that shows results either as Google Map markers or as table rows,
 * switched with a segmented control. setupScreenWithData reads the pharmacy list from the screen
 * data. If a map is usable, it sets up markers, fits the camera to them and opens a bottom detail
 * overlay when a marker is tapped; otherwise it builds the table directly. showMap and hideMap
 * slide the map and the rows sideways through one shared update listener and are guarded by the
 * mapIsOnScreen and mapIsAnimating flags. Choosing a pharmacy in the overlay fills the selection
 * and requests the screen action, whose validation and completion overrides drive the select
 * button's activity indicator; lifecycle overrides forward events to the MapView and toggle the
 * my-location layer and the overlay.
 */
package com.gardafen.members.sdk.controllers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewGroupKt;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.MapViewField;
import com.gardafen.members.sdk.views.SegmentedControlField;
import com.gardafen.members.sdk.views.TableRowSeparator;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.sequences.SequencesKt;

import org.json.JSONObject;

/**
 * This class is for map screen
 */
public final class PharmacyMapViewController extends PharmacySearchViewController
{
    public final static String NAME = "PharmacyMapViewController";
    /**
     * Key in Screen.data under which setupScreenWithData expects an ArrayList of Pharmacy; when it
     * is absent the list stays the empty one created at field initialization.
     */
    public final static String PHARMACIES_DATA_KEY = "pharmacies_list_data";
    /**
     * Key used to pass the tapped pharmacy to the detail screen's data before its controller is
     * set up.
     */
    public final static String PHARMACY_DATA_KEY = "pharmacy_data";
    /**
     * Constants for animations
     */
    private final static long MAP_ANIM_DURATION = 250;
    /**
     * Used only for the slide-out in hideCurrentOverlay; the overlay's grow-in animation uses
     * MAP_ANIM_DURATION instead.
     */
    private final static long CURRENT_OVERLAY_ANIM_DURATION = 250;
    /**
     * Used for map View
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Stays null until onMapReady runs; callers outside that callback check for null, except
     * centerMapToMarker, which is only reached from the marker click listener registered after
     * this is assigned.
     */
    private GoogleMap googleMap;
    /**
     * Zoom level used by default when not zoomed into markers
     */
    private int MAP_DEFAULT_ZOOM_LEVEL = 15;
    /**
     * keeps track of when the map is on screen
     */
    private boolean mapIsOnScreen;
    /**
     * lets us know if the map is in the middle of animating
     */
    private boolean mapIsAnimating;
    /**
     * Reference to the map field itself
     */
    private MapViewField mapView;
    /**
     * Pharmacy detail view controller subview for content overlay
     */
    private PharmacyMapDetailViewController pharmacyDetailVC;
    /**
     * reference to the parent layout providing the root container view
     */
    private FrameLayout rootLayout;
    /**
     * Overlay container layout
     */
    private DrawableLinearLayout currentOverlay;
    /**
     * Layout Params for the currentOverlay view
     */
    private FrameLayout.LayoutParams currentOverlayLP;
    /**
     * Gesture detector for providing swipe-down-to-dismiss on content overlay
     */
    private GestureDetector overlayGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
    {
        // Returning true for the down event lets the detector receive the rest of the gesture, so
        // onFling can fire for the overlay's touch listener.
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Dividing by density turns pixels per second into dp per second, and positive Y is
            // downward, so only a fast downward fling dismisses; for example density 3 and
            // velocityY 1800 gives 600, which is above 500, so the overlay slides out and is
            // removed from the layout.
            if ((velocityY / ApiInstance.density) > 500)
            {
                hideCurrentOverlay(true);
                return true;
            }
            return false;
        }
    });

    /**
     * CallToAction button for map select button
     */
    private CallToActionButton mapSelectButton;
    /**
     * Animation listener for updating table rows during the sliding transition
     */
    private ValueAnimator.AnimatorUpdateListener mapAnimationListener = new ValueAnimator.AnimatorUpdateListener()
    {
        // Shared by showMap and hideMap, which run the animated value between 0 and minus the
        // container width in opposite directions.
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // The map moves by the animated value, and every child after the map moves by width
            // plus that value, so the two stay exactly one width apart; with width 1080 and value
            // -540, the map sits at -540 and the rows at 540.
            mapView.setTranslationX((float) animation.getAnimatedValue());

            float rowOffset = screenItemsContainer.getWidth() + (float) animation.getAnimatedValue();
            for (int i = screenItemsContainer.indexOfChild(mapView) + 1; i < screenItemsContainer.getChildCount(); i++)
                ((View) screenItemsContainer.getChildAt(i)).setTranslationX(rowOffset);
        }
    };

    @Override
    public void setupScreenWithData(Screen screen)
    {
        // The cast is unchecked; any object stored under the key is assumed to be a list of
        // Pharmacy.
        Object pharmaciesData = screen.data.get(PHARMACIES_DATA_KEY);
        if (pharmaciesData != null)
            pharmacies = (ArrayList<Pharmacy>) pharmaciesData;

        super.setupScreenWithData(screen);

        // These views are looked up after the superclass has set up the screen; either may be null
        // when the screen defines no such field.
        View selectionField = fields.get("viewSelector");
        View mapFieldView = fields.get("pharmacyMap");
        // The map path needs all three conditions: the field must really be a MapViewField, Google
        // Maps must be present and a geo API key must be configured; otherwise the table path
        // below runs.
        if ((mapFieldView instanceof MapViewField) && Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(activity))
        {
            mapIsOnScreen = true;
            mapView = (MapViewField) mapFieldView;

            // A MapView needs its lifecycle forwarded by hand; it is created with no saved state
            // and resumed right away, and later events arrive through the onActivity overrides at
            // the end of the class.
            mapView.onCreate(null);
            mapView.onResume();
            // initialize the Google Map for use
            mapView.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap map)
                {
                    googleMap = map;

                    // The camera first goes to a fixed point at the default zoom; setMapToArea
                    // then replaces that with the markers' bounds whenever the bounds can be
                    // built.
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // The my-location layer is enabled only with location permission, since the
                    // Maps API throws a SecurityException without it.
                    if (LocationHandler.locationPermissionGranted(mainAct))
                    {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                    googleMap.setBuildingsEnabled(true);

                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.748368, -73.985809), MAP_DEFAULT_ZOOM_LEVEL));

                    //Add pharmacy markers here (clearing markers first to prevent duplication on screen change)
                    googleMap.clear();
                    // Each marker is stored on its Pharmacy so a click can be matched by identity,
                    // and its title carries pharmacy_id as a fallback match for pharmacies without
                    // a stored marker.
                    for (int i = 0; i < pharmacies.size(); i++)
                    {
                        Pharmacy pharm = pharmacies.get(i);
                        //Skip empty addresses
                        if (pharm.lat == -1 && pharm.lng == -1)
                            continue;

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(pharm.lat, pharm.lng));
                        markerOptions.title(pharm.pharmacy_id);
                        pharm.marker = googleMap.addMarker(markerOptions);
                    }
                    // Runs after all markers are added so the camera fits every placed pharmacy.
                    setMapToArea();

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                    {
                        @Override
                        public boolean onMarkerClick(Marker marker)
                        {
                            mainAct.hideError();
                            // unselect all markers for the prior selected pharmacy
                            Pharmacy selectedPharmacy = null;
                            // Every stored marker is reset to the default icon while searching;
                            // the pharmacy whose marker equals the clicked one, or whose id equals
                            // its title when it has no marker, becomes selectedPharmacy, and if
                            // several match the last one wins.
                            for (Pharmacy aPharmacy : pharmacies)
                            {
                                if (aPharmacy.marker != null)
                                {
                                    aPharmacy.marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                    if (!aPharmacy.marker.equals(marker))
                                        continue;
                                }
                                else
                                {
                                    if (!aPharmacy.pharmacy_id.equals(marker.getTitle()))
                                        continue;

                                    marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                }

                                selectedPharmacy = aPharmacy;
                            }

                            // After centering, the clicked marker is tinted by the screen's bar
                            // colour: the green hue for "green", hue 260 for "purple" and cyan for
                            // anything else.
                            centerMapToMarker(marker);

                            // select the marker for this map click
                            if (screenData.barColor.equals("green"))
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            else if (screenData.barColor.equals("purple"))
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(260.0f));
                            else
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));

                            // The overlay needs a found pharmacy and a FrameLayout root;
                            // rootLayout is assigned near the end of setupScreenWithData, which
                            // finishes before any marker can be tapped.
                            if (selectedPharmacy != null && rootLayout != null)
                            {
                                //Create overlay container
                                removeContentOverlay();

                                // A new overlay is built on each click, and the previous one is
                                // removed first so the root holds at most one.
                                currentOverlay = new DrawableLinearLayout(activity);
                                currentOverlay.setOrientation(LinearLayout.VERTICAL);
                                currentOverlay.setBackgroundColor(Color.WHITE);

                                // The bottom-gravity params must exist before the grow animation
                                // changes their height.
                                setContentOverlayLayoutParams();

                                // add in TouchListener for swipe down to dismiss overlay
                                currentOverlay.setOnTouchListener(new View.OnTouchListener()
                                {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event)
                                    {
                                        // All touches on the overlay go to the gesture detector,
                                        // which is what makes swipe-down-to-dismiss work.
                                        return overlayGestureDetector.onTouchEvent(event);
                                    }
                                });

                                // set up and add the overlay views
                                Screen mapDetailScreen = ApiInstance.data.getScreenByName("PharmacyMapDetail");
                                // The pharmacy is put into the Screen object returned by the
                                // shared data store, which the detail controller then reads while
                                // it sets itself up.
                                mapDetailScreen.data.put(PHARMACY_DATA_KEY, selectedPharmacy);

                                // The detail controller uses the same activity and builds its
                                // views straight into the overlay, which becomes its item
                                // container.
                                pharmacyDetailVC = new PharmacyMapDetailViewController();
                                pharmacyDetailVC.mainAct = mainAct;
                                pharmacyDetailVC.setActivity(mainAct);
                                pharmacyDetailVC.screenItemsContainer = currentOverlay;
                                pharmacyDetailVC.setupScreenWithData(mapDetailScreen);

                                // Measuring must happen before the animator below reads
                                // getMeasuredHeight, or the overlay would animate to a height of
                                // zero.
                                measureContentOverlay();
                                rootLayout.addView(currentOverlay);

                                // animate the overlay view on screen
                                ValueAnimator animator = ValueAnimator.ofFloat(0, currentOverlay.getMeasuredHeight());
                                // The layout height animates from 0 to the measured content height
                                // with a mild overshoot, so the panel grows up from the bottom
                                // edge and briefly goes past its full height.
                                animator.setDuration(MAP_ANIM_DURATION);
                                animator.setInterpolator(new OvershootInterpolator(0.75f));
                                animator.start();
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                                {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                                    {
                                        currentOverlayLP.height = Math.round((float) valueAnimator.getAnimatedValue());
                                        currentOverlay.setLayoutParams(currentOverlayLP);
                                    }
                                });

                                // Captured as final so the select button's listener can build the
                                // selection from this pharmacy after the click handler returns.
                                final JSONObject pharmacyData = selectedPharmacy.rawData;

                                // The select button is wired only when the detail screen supplied
                                // one; mapSelectButton is cleared again by the validation and
                                // completion overrides.
                                if (pharmacyDetailVC.selectButton != null)
                                {
                                    Field selectField;
                                    //Update table's currently selected row
                                    mapSelectButton = pharmacyDetailVC.selectButton;
                                    selectField = mapSelectButton.getField();
                                    selectField.clickActionListener = new ClickActionListener()
                                    {
                                        @Override
                                        public void onFieldClicked(Field field)
                                        {
                                            //Cause selected row to have method for retrieving data
                                            TableRowData rowData = new TableRowData(pharmacyData, PharmacyMapViewController.this);
                                            // The map selection is expressed the way a table
                                            // selection is: a new TableRow tagged under
                                            // table_row_key with row data built from the
                                            // pharmacy's raw JSON.
                                            selectedRow = new TableRow(activity);
                                            selectedRow.setTag(R.id.table_row_key, rowData);

                                            // Any failure while clearing or converting is ignored,
                                            // so selectedData keeps whatever state it reached.
                                            try
                                            {
                                                //Clear prior selection from table data
                                                selectedData.clear();
                                                //Create new Map of selected data
                                                selectedData = JSON.toMap(rowData.rawData);
                                            }
                                            catch (Exception e)
                                            {
                                            }

                                            // The screen action's data is replaced with a new
                                            // object holding only selectedData; a failed put is
                                            // ignored and the action is still requested.
                                            try
                                            {
                                                //Update the data on screen action
                                                screenData.action.data = new JSONObject();
                                                screenData.action.data.put("selectedData", rowData.rawData);
                                            }
                                            catch (Exception e)
                                            {
                                            }

                                            // The validateFieldCompletion override and the action
                                            // completion callbacks below start and stop the select
                                            // button's activity indicator.
                                            screenActionRequested();
                                        }
                                    };
                                }
                            }
                            // Returning true consumes the click, so the map's default marker
                            // behaviour does not run and the camera move from centerMapToMarker is
                            // the only one.
                            return true;
                        }
                    });

                }
            });
        }
        else
        {
            //Only preparing the pharmacies when no map is present
            recentPharmacies = pharmacies;
            // Without a map the table is built at once, and the view selector is hidden since
            // there is nothing to switch to.
            preparePharmaciesList();
            reloadTable();

            if (selectionField != null)
                selectionField.setVisibility(View.GONE);
        }

        if (selectionField != null)
        {
            if (selectionField instanceof SegmentedControlField)
            {
                final SegmentedControlField scf = (SegmentedControlField) selectionField;
                // A null selection is ignored, "MAP" shows the map and any other value shows the
                // table; both calls do nothing while an animation runs.
                scf.setOnSelectionChangeListener(new SegmentedControlField.OnSelectionChangeListener()
                {
                    @Override
                    public void onSelectionChanged()
                    {
                        Object selectedValue = scf.getFieldValue();

                        if (selectedValue == null)
                            return;

                        if (selectedValue.equals("MAP"))
                            showMap();
                        else
                            hideMap();
                    }
                });
            }
        }

        // The overlay can only be shown when the root view is a FrameLayout; otherwise rootLayout
        // stays null and marker taps open no overlay.
        if (rootView != null && (rootView instanceof FrameLayout))
            rootLayout = (FrameLayout) rootView;

        // With TalkBack or automated testing the selector is hidden and the table is forced on
        // screen; hideMap returns at once when there is no map.
        if (ApiInstance.isTalkbackEnabled() || ApiInstance.isAutomatedTesting)
        {
            // don't use map view if accessibility is enabled
            if (selectionField != null)
                selectionField.setVisibility(View.GONE);
            hideMap();

            // Give initial accessibility focus to the first row, only if talkback is enabled, but not automated testing
            if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting)
            {
                // The first TableRow child gets a focused accessibility event after a 600 ms
                // delay, so TalkBack starts reading at the first result.
                final View firstTableRow = SequencesKt.firstOrNull(ViewGroupKt.getChildren(screenItemsContainer),
                        child -> child instanceof TableRow);


                if (firstTableRow != null)
                    firstTableRow.postDelayed(() -> firstTableRow.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED), 600);
            }
        }
    }

    /**
     * Measures the content overlay against the root layout width so that its height can be animated.
     */
    private void measureContentOverlay()
    {
        // Measuring with the root's exact width and an unspecified height makes the measured
        // height the overlay's natural content height at that width; nothing is measured while
        // rootLayout is null.
        if (currentOverlay == null)
            return;

        if (rootLayout != null)
        {
            currentOverlay.measure(View.MeasureSpec.makeMeasureSpec(rootLayout.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
    }

    private void setContentOverlayLayoutParams()
    {
        if (currentOverlay == null)
            return;

        // New params are created on each call, so after a configuration change the height goes
        // back to WRAP_CONTENT instead of the pixel height set by the grow animation.
        currentOverlayLP = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        currentOverlayLP.gravity = Gravity.BOTTOM;

        currentOverlay.setLayoutParams(currentOverlayLP);
    }

    /**
     * Removes the existing content overlay from the parent layout
     */
    private void removeContentOverlay()
    {
        // The overlay is removed by index, and an index of -1 means it is not attached, so nothing
        // is removed; the currentOverlay field itself is kept.
        if (currentOverlay != null)
        {
            int contentChildIndex = rootLayout.indexOfChild(currentOverlay);
            if (contentChildIndex != -1)
                rootLayout.removeViewAt(contentChildIndex);
        }
    }

    /**
     * Animates the camera to the marker, zooming in to at least level 14
     *
     * @param marker
     */
    private void centerMapToMarker(Marker marker)
    {
        // Zoom is raised to at least 14 and never lowered: a current zoom of 12 becomes 14, while
        // 16.5 stays 16.5.
        float currZoom = googleMap.getCameraPosition().zoom;
        if (currZoom <= 14)
            currZoom = 14;

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), currZoom));
    }

    /**
     * Zooms the map only to markers
     */
    private void setMapToArea()
    {
        // Skipped until the map is ready, since the bounds are applied to googleMap.
        if (googleMap == null)
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The minimums start at the largest valid coordinate and the maximums at the smallest, so
        // the first included pharmacy sets all four.
        double minLattitude, maxLattitude, minLongitude, maxLongitude;
        minLattitude = 90;
        maxLattitude = -90;
        minLongitude = 180;
        maxLongitude = -180;

        for (int i = 0; i < pharmacies.size(); i++)
        {
            Pharmacy loc = pharmacies.get(i);
            // Filter ones with empty addresses
            if (loc.lat == -1 || loc.lng == -1)
                continue;

            // Every located pharmacy goes into the bounds, and the running extremes are tracked so
            // the centre of the spread can be found afterwards.
            builder.include(new LatLng(loc.lat, loc.lng));
            //Capture the minimum lattitude
            if (loc.lat < minLattitude)
                minLattitude = loc.lat;

            //Capture the minimum longitude
            if (loc.lng < minLongitude)
                minLongitude = loc.lng;

            if (loc.lat > maxLattitude)
                maxLattitude = loc.lat;
            if (loc.lng > maxLongitude)
                maxLongitude = loc.lng;
        }

        // Two points 0.00625 degrees either side of the centre make the bounds span at least
        // 0.0125 degrees each way, so a lone pharmacy at (10, 20) gives bounds from (9.99375,
        // 19.99375) to (10.00625, 20.00625) instead of zooming to a single point.
        if (pharmacies.size() > 0)
        {
            //Create the zoom area
            double lattitudeCenter = (maxLattitude + minLattitude) / 2;
            double longitudeCenter = (maxLongitude + minLongitude) / 2;
            final double BOUNDS_MARGIN = 0.00625;
            //Add bounds in order to construct a coordinate within four quadrants from center coordinates
            builder.include(new LatLng(lattitudeCenter - BOUNDS_MARGIN, longitudeCenter - BOUNDS_MARGIN));
            builder.include(new LatLng(lattitudeCenter + BOUNDS_MARGIN, longitudeCenter + BOUNDS_MARGIN));
        }

        // With an empty list no point is included and build throws IllegalStateException, which is
        // caught so the camera stays at its earlier position.
        try
        {
            LatLngBounds bounds = builder.build();
            // Padding grows with screen density: at density 3, 85 × 1.5 = 127.5 rounds to 128
            // pixels.
            int padding = Math.round(85 * (ApiInstance.density / 2));
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(cu);
        }
        catch (IllegalStateException ex)
        {
            return;
        }
    }

    @Override
    public void actionSuccessCompletion(URLResponse response)
    {
        // The select button's indicator is stopped and the reference cleared, so a later action
        // does not touch a button from an old overlay.
        if (mapSelectButton != null)
        {
            mapSelectButton.stopActivityIndicatorView();
            mapSelectButton = null;
        }

        // don't do extra tear down for SDK
        if (!Misc.isSdk())
            mainAct.navigationController.hideModalScreen(true);

        // The my-location layer is switched off only when permission is granted and the map
        // exists, matching how it was switched on.
        if (LocationHandler.locationPermissionGranted(mainAct) && googleMap != null)
            googleMap.setMyLocationEnabled(false);

        super.actionSuccessCompletion(response);
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error)
    {
        if (mapSelectButton != null)
        {
            mapSelectButton.stopActivityIndicatorView();
            mapSelectButton = null;
        }
        super.actionFailureCompletion(error);
    }

    @Override
    public boolean validateFieldCompletion()
    {
        // The indicator starts whenever a map select button is pending, and a failed validation
        // stops it again and drops the reference, since no action completion will follow.
        final boolean didPass = super.validateFieldCompletion();

        if (mapSelectButton != null)
        {
            mapSelectButton.startActivityIndicatorView();
            if (!didPass)
            {
                mapSelectButton.stopActivityIndicatorView();
                mapSelectButton = null;
            }
        }

        return didPass;
    }

    /**
     * Footer text to be used when the add pharmacy button should be shown
     *
     * @return
     */
    public String footerAddText()
    {
        return ApiInstance.activityHelper.getLocalizedString("Add a pharmacy manually");
    }

    /**
     * Footer title text to be used when the add pharmacy button should be shown
     *
     * @return
     */
    public String footerHeaderText()
    {
        return ApiInstance.activityHelper.getLocalizedString("Don't see the one you want?");
    }

    /**
     * Flag for check if there are more results on the table. Used for displaying the footer.
     *
     * @return
     */
    public boolean hasMoreResults()
    {
        // The footer counts as having more results when the full pharmacy list is longer than the
        // rows shown, for example 12 pharmacies against 10 rows.
        return pharmacies.size() > numberOfRows;
    }

    /**
     * OVerriden to support keeping the footer hidden when the map is on the screen.
     */
    public void updateTableFooter()
    {
        // The footer follows the map state, which showMap and hideMap change only when their
        // animations end.
        if (mapIsOnScreen)
            tableFooterView.setVisibility(View.GONE);
        else
            tableFooterView.setVisibility(View.VISIBLE);
    }


    //
    // region MAP COMMANDS
    //

    private void hideMap()
    {
        // Does nothing while a slide is running, when the table is already showing, or when there
        // is no map.
        if (mapIsAnimating || !mapIsOnScreen)
            return;

        if (mapView == null)
            return;

        if (LocationHandler.locationPermissionGranted(mainAct))
        {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(false);
        }

        if (currentOverlay != null)
            currentOverlay.setVisibility(View.GONE);

        // The map's layout height is fixed at its current pixel height before the rows are shifted
        // relative to it.
        mapView.getLayoutParams().height = mapView.getHeight();

        // The first switch to the table builds the rows from the full list; later switches only
        // make the existing rows and separators visible again.
        if (recentPharmacies.size() == 0)
        {
            recentPharmacies = pharmacies;
            preparePharmaciesList();
            reloadTable();
        }
        else
        {
            for (int i = 0; i < screenItemsContainer.getChildCount(); i++)
            {
                View child = screenItemsContainer.getChildAt(i);
                if (child instanceof TableRow || child instanceof TableRowSeparator)
                    child.setVisibility(View.VISIBLE);
            }
        }

        // The rows start shifted up by the map's height and one width to the right, so they slide
        // into the map's slot as the map moves out to the left.
        prepareRowsForTransition();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) -screenItemsContainer.getWidth());
        animator.setDuration(MAP_ANIM_DURATION);
        animator.addUpdateListener(mapAnimationListener);
        animator.start();
        // The flag blocks further toggles until onAnimationEnd clears it.
        mapIsAnimating = true;

        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Translations are cleared at the same moment the map becomes GONE, so the rows
                // keep their on-screen place as the layout moves them up.
                mapIsOnScreen = false;
                mapIsAnimating = false;

                for (int i = screenItemsContainer.indexOfChild(mapView) + 1; i < screenItemsContainer.getChildCount(); i++)
                {
                    View child = screenItemsContainer.getChildAt(i);
                    child.setTranslationY(0f);
                    child.setTranslationX(0f);
                }

                mapView.setVisibility(View.GONE);

                //Restore table footer which isn't as animated
                tableFooterView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
    }

    private void prepareRowsForTransition()
    {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mapView.getLayoutParams();
        // Margins are included so the rows cover the whole slot: a 600 px map with 16 px top and
        // bottom margins shifts them up 632 px.
        int mapViewHeight = mapView.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

        //Shift the rows below the map up by its height and off screen to the side
        for (int i = screenItemsContainer.indexOfChild(mapView) + 1; i < screenItemsContainer.getChildCount(); i++)
        {
            View child = screenItemsContainer.getChildAt(i);
            child.setTranslationY((float) -mapViewHeight);
            child.setTranslationX(screenItemsContainer.getWidth());
        }
    }

    /**
     * Mirror of hideMap: the map becomes visible, the rows are shifted over its slot, and the
     * value runs from minus the width to 0, so the map slides in from the left while the rows
     * slide out to the right.
     */
    private void showMap()
    {
        if (mapIsAnimating || mapIsOnScreen)
            return;

        if (mapView == null)
            return;

        if (LocationHandler.locationPermissionGranted(mainAct))
        {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(true);
        }

        mapView.setVisibility(View.VISIBLE);
        prepareRowsForTransition();

        ValueAnimator animator = ValueAnimator.ofFloat((float) -screenItemsContainer.getWidth(), 0f);
        animator.setDuration(MAP_ANIM_DURATION);
        animator.addUpdateListener(mapAnimationListener);
        animator.start();
        mapIsAnimating = true;

        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Once the map is in place the rows and separators are hidden, the footer is
                // hidden and any overlay hidden by hideMap is shown again.
                mapIsOnScreen = true;
                mapIsAnimating = false;
                // hide all the table rows
                for (int i = 0; i < screenItemsContainer.getChildCount(); i++)
                {
                    View child = screenItemsContainer.getChildAt(i);
                    if (child instanceof TableRow || child instanceof TableRowSeparator)
                        child.setVisibility(View.GONE);
                }

                tableFooterView.setVisibility(View.GONE);

                if (currentOverlay != null)
                    currentOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
    }

    //
    // endregion
    //

    //
    // region MAP LIFECYCLE EVENTS
    //
    @Override
    public void onActivityResumed()
    {
        // Each activity lifecycle event is passed on to the MapView after the superclass handles
        // it; without a map nothing is forwarded.
        super.onActivityResumed();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onActivityPaused()
    {
        super.onActivityPaused();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onActivityDestroyed()
    {
        super.onActivityDestroyed();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onActivityLowMemory()
    {
        super.onActivityLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onStart(@NonNull final ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> transitionData)
    {
        // My location comes back only when the map is the visible view, and any overlay slid away
        // by onStop is put back in place.
        super.onStart(activityType, transitionData);
        if (mapIsOnScreen && LocationHandler.locationPermissionGranted(mainAct))
        {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(true);
        }

        showCurrentOverlay();
    }

    @Override
    public void onStop()
    {
        // My location is turned off while the screen is stopped, and the overlay slides down but
        // stays in the layout so onStart can restore it.
        super.onStop();
        if (LocationHandler.locationPermissionGranted(mainAct))
        {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(false);
        }
        hideCurrentOverlay(false);
    }

    @Override
    public void onStartPopTransition()
    {
        // The overlay slides away during a pop transition; onCancelTransition below restores it if
        // the pop is abandoned.
        super.onStartPopTransition();
        hideCurrentOverlay(false);
    }

    @Override
    public void onCancelTransition()
    {
        super.onCancelTransition();
        showCurrentOverlay();
    }

    /**
     * Animates the hiding of the currentOverlay
     */
    private void hideCurrentOverlay(final boolean removeFromLayout)
    {
        // Nothing happens when there is no overlay or it is GONE because the table is showing;
        // otherwise it slides down by its measured height until it is off the bottom edge.
        if (currentOverlay == null || currentOverlay.getVisibility() == View.GONE)
            return;

        // animate the overlay view off screen
        final ValueAnimator animator = ValueAnimator.ofFloat(0, currentOverlay.getMeasuredHeight());
        animator.setDuration(CURRENT_OVERLAY_ANIM_DURATION);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                currentOverlay.setTranslationY((float) animator.getAnimatedValue());
            }
        });

        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Only the fling dismissal passes true, so only then does the overlay leave the
                // layout when the slide ends.
                if (removeFromLayout)
                    removeContentOverlay();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
    }

    /**
     * Reverses the animation for hiding currentOverlay
     */
    private void showCurrentOverlay()
    {
        // The overlay returns at once without an animation, and only when it is not GONE, so an
        // overlay hidden behind the table stays hidden.
        if (currentOverlay == null || currentOverlay.getVisibility() == View.GONE)
            return;

        currentOverlay.setTranslationY(0);
    }
    //
    // endregion
    //

    //
    // region CONFIG CHANGE EVENTS
    //

    /**
     * Method that will be called when the configuration changes and is triggered by the activity that
     * owns this view controller.
     */
    @Override
    public void onConfigurationChanged()
    {
        // The detail controller is told about the change first, then the overlay gets new params
        // and is measured again against the root's current width.
        super.onConfigurationChanged();

        if (pharmacyDetailVC != null)
            pharmacyDetailVC.onConfigurationChanged();

        setContentOverlayLayoutParams();
        measureContentOverlay();
    }

    //
    // endregion
    //
}
