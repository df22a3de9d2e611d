/*
 * Shows a list of pharmacies either as a templated list or as markers on a map, with a segmented
 * control that slides between the two views. Pharmacy data from the screen is merged into the
 * templated list, deserialized into the pharmacies list, and drawn as markers once the map is
 * ready. Tapping a marker or a list item goes through selectMarker, showSelectedPharmacy and
 * populateSelectedDataWith, which tint the marker, show a card in a bottom drawer and store the
 * pharmacy as selected data for the later request. Map and list views are told apart only by their
 * child indices in screenItemsContainer, so the two index fields must be set before any segment
 * switch.
 */
package com.gardafen.members.sdk.controllers

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.core.view.iterator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDLogD
import com.gardafen.members.sdk.utils.getPharmacyViewText
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.JSONUtils
import com.gardafen.members.sdk.utils.extensions.contains
import com.gardafen.members.sdk.utils.extensions.globalVisibleRect
import com.gardafen.members.sdk.utils.json.fromJsonOrNull
import com.gardafen.members.sdk.utils.template.addDataSetToTemplatedList
import com.gardafen.members.sdk.utils.template.builder.buildItem
import com.gardafen.members.sdk.utils.template.builder.mapActionEventStates
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.SegmentedControlField
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The controller is keyed on the list template; the map template is used only to build the card
 * shown in the bottom drawer.
 */
class PharmacyMapTemplatedViewController : TemplatedListViewController() {
    companion object {
        const val NAME = "PharmacyMapTemplatedViewController"
        const val LIST_SEGMENT_VALUE = "LIST"
        const val MAP_SEGMENT_VALUE = "MAP"
        const val PHARMACY_LIST_DATA_KEY = "pharmacy_list_data"

        private const val MAP_DEFAULT_ZOOM_LEVEL = 15
        private const val SEGMENT_SLIDE_ANIM_DURATION = 350L
        private const val SELECTED_PHARMACY_OVERLAY_ANIM_DURATION = 400L

        private const val LIST_ITEM_FIELD_TEMPLATE_KEY = "list"
        private const val MAP_ITEM_FIELD_TEMPLATE_KEY = "map"

        private const val SELECT_MARKER_SELECTOR = "selectMarker"
        private const val MAP_CONTINUE_BUTTON_FIELD_NAME = "map_submit"
        private const val LIST_CONTINUE_BUTTON_FIELD_NAME = "submit"
        private const val ADD_PHARMACY_MANUALLY_BUTTON_FIELD_NAME = "manualPharmacy"
    }

    /**
     * Root view of the screen, used as the parent of the bottom drawer and as the reference
     * rectangle for the map padding math.
     */
    private var screenRootView: ViewGroup? = null

    override val fieldKey: String
        get() = LIST_ITEM_FIELD_TEMPLATE_KEY

    private var mapView: MapViewField? = null
    private var googleMap: GoogleMap? = null

    /**
     * True while the map segment is showing. It gates the segment switches and the my-location
     * layer, and it decides whether templated list items are created hidden.
     */
    private var mapIsOnScreen = false
    /**
     * Bottom drawer that holds the selected pharmacy card plus copied manual-pharmacy and continue
     * buttons; it stays null when the map is not configured.
     */
    private var selectedPharmacyContainer: ViewGroup? = null
    /**
     * Pending one-shot layout listener from showSelectedPharmacy, kept so a newer selection can
     * remove it before it fires.
     */
    private var selectedPharmacyContainerLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Pharmacies parsed from the templated list data; positions here are the indices passed to
     * pagination and to the action event states.
     */
    private val pharmacies = ArrayList<Pharmacy>()

    /**
     * Child index of the map view in screenItemsContainer, or -1 when there is no map field. The
     * map segment is the range from this index up to indexOfFirstViewOnList.
     */
    private var indexOfFirstViewOnMap = -1
    /**
     * First child index of the list segment; every child from here to the end of the container
     * belongs to the list.
     */
    private var indexOfFirstViewOnList = -1

    /**
     * Position in pharmacies of the pharmacy whose card is shown, used to skip rebuilding the same
     * card; -1 before the first selection.
     */
    private var indexOfSelectedPharmacy = -1
    /**
     * Lazy, so segmentSlideAnimationListener, declared below, is already initialized by the time
     * the animator is first built.
     */
    private val segmentsSlideAnimator: ValueAnimator by lazy {
        ValueAnimator().apply {
            duration = SEGMENT_SLIDE_ANIM_DURATION
            addUpdateListener(segmentSlideAnimationListener)
        }
    }
    /**
     * Applies one animated X offset to both segments. Map views get the value, and list views get
     * the value plus the container width, so the list stays one screen width to the right of the
     * map. With a width of 1080 and a value of -1080, the map sits off the left edge and the list
     * at 0; at 0 the map is at 0 and the list is off to the right.
     */
    private val segmentSlideAnimationListener = ValueAnimator.AnimatorUpdateListener {
        val toDeviceHeadY = it.animatedValue as Float
        val toDeviceRightX = (it.animatedValue as Float) + screenItemsContainer.width

        // The loop below runs only when the contains extension accepts the map index range against
        // the container's child range.
        if ((0 until screenItemsContainer.childCount)
                .contains(indexOfFirstViewOnMap until indexOfFirstViewOnList)
        ) {
            for (i in indexOfFirstViewOnMap until indexOfFirstViewOnList) {
                screenItemsContainer.getChildAt(i).translationX = toDeviceHeadY
            }
            // The drawer is not a child of screenItemsContainer, so it is moved along with the map
            // separately.
            selectedPharmacyContainer?.translationX = toDeviceHeadY
        }

        if ((0 until screenItemsContainer.childCount)
                .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)
        ) {
            for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                screenItemsContainer.getChildAt(i).translationX = toDeviceRightX
            }
        }
    }

    /**
     * Builds the screen, collects pharmacies, finds the map and segment fields by type, and then
     * either sets up the map segment or hides everything that belongs to the map.
     */
    override fun setupScreenWithData(screen: Screen?) {
        screen?.let {
            // Done before super.setupScreenWithData so the screen already carries the pharmacy
            // data set when the base class receives it.
            augmentTemplatedList(screen)
        }

        super.setupScreenWithData(screen)

        // Entries that fail to deserialize are dropped by mapNotNull; with no data under dataKey
        // this adds nothing.
        pharmacies.addAll(
            cachedTemplatedList?.data?.get(dataKey)?.mapNotNull {
                PharmacyDeserializable.fromJsonOrNull(it)
            } ?: emptyList()
        )
        TDLogD("pharmacies=$pharmacies")

        screenRootView = rootView as? ViewGroup

        // Only the first field of each type is used; if a screen has several, the rest are ignored
        // here.
        val segmentsField = fields.values.firstOrNull { it is SegmentedControlField } as? SegmentedControlField
        val mapViewField = fields.values.firstOrNull { it is MapViewField } as? MapViewField

        // Example: a map view at child 3 gives a map range of 3 until 4 (the map alone) and a list
        // from 4 to the end. With no map both indices are -1, so the map range is empty.
        indexOfFirstViewOnMap = mapViewField?.let { screenItemsContainer.indexOfChild(it) } ?: -1
        indexOfFirstViewOnList = if (indexOfFirstViewOnMap >= 0) {
            indexOfFirstViewOnMap + 1
        } else {
            indexOfFirstViewOnMap
        }
        // The map is used only when a map field exists, Maps and the geo API key are available,
        // TalkBack is off and automated testing is off; in every other case the list alone is
        // shown.
        if (mapViewField != null && Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(activity) &&
            !ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            configureMapSegment(mapViewField)
        } else {
            // hide the map and selected pharmacy
            segmentsField?.visibility = View.GONE
            if ((0 until screenItemsContainer.childCount)
                    .contains(indexOfFirstViewOnMap until indexOfFirstViewOnList)
            ) {
                for (i in indexOfFirstViewOnMap until indexOfFirstViewOnList) {
                    screenItemsContainer.getChildAt(i).visibility = View.GONE
                }
                selectedPharmacyContainer?.visibility = View.GONE
            }
        }

        // If found, configure the list/map field
        segmentsField?.let {
            configureSegmentedControl(segmentsField)
        }
    }

    /**
     * Adds the screen's pharmacy array as a data set under dataKey; nothing happens if the screen
     * has no such entry.
     */
    private fun augmentTemplatedList(screen: Screen) {
        (screen.data[PHARMACY_LIST_DATA_KEY] as JSONArray?)?.let {
            screen.addDataSetToTemplatedList(it, dataKey)
        }
    }

    /**
     * Starts the screen on the map segment. Current list visibilities are saved so showListSegment
     * can restore them later, then the list is hidden and the map and drawer are built.
     */
    private fun configureMapSegment(mapViewField: MapViewField) {
        mapIsOnScreen = true

        // hide the list container
        if ((0 until screenItemsContainer.childCount)
                .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)
        ) {
            for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                screenItemsContainer.getChildAt(i).apply {
                    listSegmentViewsVisibility[this] = visibility
                    visibility = View.GONE
                }
            }
        }

        configureGoogleMaps(mapViewField)
        configureSelectedPharmacyContainer()
    }

    /**
     * MapView needs its lifecycle forwarded, so onCreate and onResume are called here and later
     * lifecycle events are forwarded by the onActivity overrides.
     */
    private fun configureGoogleMaps(view: MapViewField) {
        mapView = view
        view.onCreate(null)
        view.onResume()

        // Everything that needs the GoogleMap instance waits for this callback, so googleMap stays
        // null until the map is ready and code using it must tolerate null.
        view.getMapAsync { googleMap ->
            this.googleMap = googleMap
            // The my-location layer is turned on only when location permission is already granted.
            if (LocationHandler.locationPermissionGranted(mainAct)) {
                googleMap.isMyLocationEnabled = true
                googleMap.uiSettings.isMyLocationButtonEnabled = true
            }

            this.googleMap?.mapType = com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL
            googleMap.isBuildingsEnabled = true
            googleMap.uiSettings.isCompassEnabled = true
            // This fixed starting camera is replaced by setMapToArea below once the markers exist.
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    /* target = */ LatLng(40.748368, -73.985809),
                    MAP_DEFAULT_ZOOM_LEVEL.toFloat()
                )
            )

            // Clears existing markers first, so a second ready callback does not leave duplicate
            // markers.
            googleMap.clear()

            // Add all pharmacy markers
            pharmacies.forEach {
                // A marker is skipped only when both coordinates are -1.0. The marker is stored on
                // its pharmacy so it can be matched on click and reset by selectMarker.
                if (it.lat != -1.0 || it.lng != -1.0) {
                    googleMap.addMarker(
                        MarkerOptions()
                            .position(LatLng(it.lat, it.lng))
                            .title(it.pharmacy_id)
                    ).apply {
                        it.marker = this
                    }
                }
            }

            setMapToArea()

            googleMap.setOnMarkerClickListener { marker ->  onMarkerClicked(marker) }
        }
    }

    /**
     * Builds the bottom drawer. It starts GONE and is shifted down by its own height, so it sits
     * just below its bottom edge until showSelectedPharmacy slides it up.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun configureSelectedPharmacyContainer() {
        selectedPharmacyContainer =
            // Create the Drawer View
            LinearLayout(activity).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.BOTTOM
                )
                orientation = android.widget.LinearLayout.VERTICAL
                visibility = View.GONE

                // Grab the buttons
                screenData.fieldForFieldName(ADD_PHARMACY_MANUALLY_BUTTON_FIELD_NAME)?.let { addPharmacyField ->
                    FieldUtils.copy(addPharmacyField).apply {
                        padding.top = 2f
                        padding.bottom = 6f
                    }.let { copiedField ->
                        createViewForField(this, null, copiedField)
                    }
                }

                screenData.fieldForFieldName(LIST_CONTINUE_BUTTON_FIELD_NAME)?.let { submitField ->
                    FieldUtils.copy(submitField).apply {
                        // The renamed copy keeps a separate field name from the list's submit
                        // button, which stays on the screen.
                        name = MAP_CONTINUE_BUTTON_FIELD_NAME
                        padding.bottom = 16f
                    }.let { copiedField ->
                        createViewForField(this, null, copiedField)
                    }
                }

                // Consume touches so they don't reach the map underneath
                setOnTouchListener { _, _ ->  true }
            }.also {
                // Attached to the root view, not to screenItemsContainer, which is why the
                // index-based loops reach the drawer only through explicit extra calls.
                screenRootView?.addView(it)
            }

            // The drawer's height is known only after layout. Before then, a one-shot layout
            // listener applies the offset and removes itself.
            if (ViewCompat.isLaidOut(selectedPharmacyContainer!!) && !selectedPharmacyContainer!!.isLayoutRequested) {
                selectedPharmacyContainer!!.translationY =
                    selectedPharmacyContainer!!.height.toFloat()
            } else {
                selectedPharmacyContainer!!.addOnLayoutChangeListener(object :
                    View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        v.translationY = v.height.toFloat()
                    }
                })
            }
    }

    /**
     * Routes the segmented control's value to the matching transition; any other value does
     * nothing.
     */
    private fun configureSegmentedControl(segmentsField: SegmentedControlField) {
        segmentsField.setOnSelectionChangeListener(object: SegmentedControlField.OnSelectionChangeListener {
            override fun onSelectionChanged() {
                when (segmentsField.getFieldValue()) {
                    MAP_SEGMENT_VALUE -> showMapSegment()
                    LIST_SEGMENT_VALUE -> showListSegment()
                }
            }
        })
    }

    /**
     * Handles a marker tap. It finds the matching pharmacy, tints and centers the marker, shows
     * its card, stores it as selected data, moves pagination and fires the onMarkerSelect action
     * event. Returning true consumes the click, so the map's default marker handling does not run.
     */
    private fun onMarkerClicked(marker: Marker) : Boolean {
        mainAct.hideError()

        var pharmacyIndex = -1
        var correspondingPharmacy: Pharmacy? = null
        // A pharmacy matches by its stored marker, or by title against pharmacy_id if it has no
        // marker. The loop does not stop early, so the last match wins, and pharmacyIndex stays -1
        // when none match.
        pharmacies.forEachIndexed { index, it ->
            if (it.marker?.equals(marker) == true ||
                it.marker == null && it.pharmacy_id == marker.title) {
                pharmacyIndex = index
                correspondingPharmacy = it
            }
        }

        selectMarker(marker)
        if (correspondingPharmacy != null) {
            showSelectedPharmacy(correspondingPharmacy!!)
            populateSelectedDataWith(correspondingPharmacy!!)
        }

        paginationHelper?.navigateTo(pharmacyIndex)

        // Update field action event states
        val adjustedActionEventStates: JSONArray? = mapView?.field?.let {
            FieldUtils.getFieldData(it)
        }?.let { data ->
            JSONUtils.copy(data)
        }?.let { copiedData ->
           copiedData.mapActionEventStates(pharmacyIndex, pharmacies.size)
           copiedData.getJSONArray("actionEventStates")
        }

        mapView?.field?.let { FieldActionEventUtil.setActionEventStates(it, adjustedActionEventStates) }

        handleActionEvent(
            FieldActionEvent(
                /* name = */ "onMarkerSelect"
            ),
            mapView?.field?.let { FieldActionEventUtil.getActionEventStates(it) }
        )

        return true
    }

    /**
     * Selection from the list through the selectMarker selector. The item's data model is compared
     * with each pharmacy's rawData, and the match is selected without animation.
     */
    private fun onListItemClicked(field: Field) {
        val dataModel = Misc.fieldDataObject(field, "templated_field_data_model_key")
        val pharmacy = (dataModel as? JSONObject)?.fromJsonOrNull<JSONObject>()
            ?: dataModel as? JSONObject ?: return
        pharmacies.firstOrNull {
            it.rawData == pharmacy
        }?.let { curPharmacy ->
            curPharmacy.marker?.let { selectMarker(it, animate = false) }
            showSelectedPharmacy(curPharmacy, animate = false)
            populateSelectedDataWith(curPharmacy)
        }
    }

    /**
     * Every marker is reset to the default icon first, so exactly one marker is tinted after each
     * call.
     */
    private fun selectMarker(marker: Marker, animate: Boolean = true) {
        pharmacies.forEach {
            it.marker?.setIcon(BitmapDescriptorFactory.defaultMarker())
        }

        // The tint follows the screen's bar color: "green" and "purple" get their own hues, and
        // any other value gets cyan.
        when (screenData.barColor) {
            "green" -> {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            }
            "purple" -> {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(260f))
            }
            else -> {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN))
            }
        }

        centerMapToMarker(marker, animate)
    }

    /**
     * Builds the selected pharmacy's card from the map template, puts it at the top of the drawer,
     * and pushes the map's bottom padding up so the marker stays visible above the card.
     */
    private fun showSelectedPharmacy(pharmacy: Pharmacy, animate: Boolean = true) {
        val pharmacyIndex = pharmacies.indexOf(pharmacy)

        // Skip if this pharmacy is already shown
        if (indexOfSelectedPharmacy == pharmacyIndex) {
            return
        }
        // The index is stored before the null checks below, so a call that returns early still
        // counts as the shown pharmacy.
        indexOfSelectedPharmacy = pharmacyIndex

        val container = selectedPharmacyContainer ?: return
        val cMapView = mapView ?: return

        cachedTemplatedList?.let { templatedList ->
            val rawDataIndex = templatedList.data?.get(dataKey)?.indexOfFirst {
                it == pharmacy.rawData
            } ?: pharmacyIndex
            templatedList.buildItem(
                rawDataIndex,
                MAP_ITEM_FIELD_TEMPLATE_KEY,
                dataKey
            )?.let { field ->
                // remove existing templated views from the container
                container.iterator().apply {
                    while (hasNext()) {
                        next().apply {
                            if (!(getTag(R.id.gardafen_templated_view_type_tag) as? String).isNullOrEmpty()) {
                                remove()
                            }
                        }
                    }
                }

                // Inserted at index 0, so the card sits above the buttons.
                createViewForField(
                    container,
                    0,
                    field
                )

                if (mapIsOnScreen) {
                    container.visibility = View.VISIBLE
                }

                // Update the map padding to the new height of the pharmacy card
                selectedPharmacyContainerLayoutListener?.let {
                    container.removeOnLayoutChangeListener(it)
                }

                if (ViewCompat.isLaidOut(container) && !container.isLayoutRequested) {
                    // Measures how far the map's bottom edge lies above the bottom of the root
                    // view, so only the part of the card that overlaps the map adds padding.
                    val containerParentViewRect =
                        (screenRootView?.globalVisibleRect()) ?: Rect()

                    val cMapViewParentsRect =
                        (cMapView.parent as? View)?.globalVisibleRect() ?: Rect()

                    // diff between MapView view bottom pos and ScreenView bottom pos.
                    val diffBtMapViewAndVc =
                        containerParentViewRect.bottom - (cMapView.bottom + cMapViewParentsRect.top)

                    val selectedPharmacyHeight = container.height.toFloat()

                    // Sets the drawer offset and the map padding together. Example: a card of 300
                    // px, a gap of 100 px and an offset of 0 give a padding of 200; an offset of
                    // 300 gives -100, which is clamped to 0.
                    val updateMapForSelection = { heightMoved: Float ->
                        // assign height moved to translationY of selectedPharmacyContainer for smooth animation
                        container.translationY = heightMoved

                        // calculate the extra space needed for PharmacyView to move vertically up
                        val extraSpaceToMove = selectedPharmacyHeight - diffBtMapViewAndVc - heightMoved

                        val paddingBottom = extraSpaceToMove.coerceAtLeast(0f).toInt()

                        cMapView.setPadding(
                            cMapView.paddingLeft,
                            cMapView.paddingTop,
                            cMapView.paddingRight,
                            paddingBottom
                        )
                    }
                    // The card slides up from fully below to 0 only when the drawer is not yet
                    // visible; otherwise padding is applied at once.
                    if (animate && container.visibility != View.VISIBLE) {
                        container.translationY = selectedPharmacyHeight
                        ValueAnimator.ofFloat(selectedPharmacyHeight, 0f)
                            .apply {
                                duration = SELECTED_PHARMACY_OVERLAY_ANIM_DURATION
                                addUpdateListener { updatedAnim ->
                                    val updatedHeight = updatedAnim.animatedValue as Float

                                    updateMapForSelection(updatedHeight)
                                }
                            }.start()
                    } else {
                        updateMapForSelection(0f)
                    }
                    selectedPharmacyContainerLayoutListener = null
                } else {
                    // The same measurement as above, deferred to the next layout pass because the
                    // drawer's size is not yet known; the listener removes itself after one call.
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)

                            val containerParentViewRect =
                                (screenRootView?.globalVisibleRect()) ?: Rect()

                            val cMapViewParentsRect =
                                (cMapView.parent as? View)?.globalVisibleRect() ?: Rect()

                            // diff between MapView view bottom pos and ScreenView bottom pos.
                            val diffBtMapViewAndVc =
                                containerParentViewRect.bottom - (cMapView.bottom + cMapViewParentsRect.top)

                            val selectedPharmacyHeight = container.height.toFloat()

                            val updateMapForSelection = { heightMoved: Float ->
                                // assign height moved to translationY of selectedPharmacyContainer for smooth animation
                                container.translationY = heightMoved

                                // calculate the extra space needed for PharmacyView to move vertically up
                                val extraSpaceToMove = selectedPharmacyHeight - diffBtMapViewAndVc - heightMoved

                                val paddingBottom = extraSpaceToMove.coerceAtLeast(0f).toInt()

                                cMapView.setPadding(
                                    cMapView.paddingLeft,
                                    cMapView.paddingTop,
                                    cMapView.paddingRight,
                                    paddingBottom
                                )
                            }

                            if (animate && container.visibility != View.VISIBLE) {
                                container.translationY = selectedPharmacyHeight
                                ValueAnimator.ofFloat(selectedPharmacyHeight, 0f)
                                    .apply {
                                        duration = SELECTED_PHARMACY_OVERLAY_ANIM_DURATION
                                        addUpdateListener { updatedAnim ->
                                            val updatedHeight = updatedAnim.animatedValue as Float

                                            updateMapForSelection(updatedHeight)
                                        }
                                    }.start()
                            } else {
                                updateMapForSelection(0f)
                            }
                        }
                    }.also {
                        selectedPharmacyContainerLayoutListener = it
                    }.also {
                        container.addOnLayoutChangeListener(it)
                    }
                }
            }
        }
    }

    /**
     * Stores the pharmacy as the selection. Its fields replace selectedData, which is used as URL
     * slugs and by addParamsToUrlRequest. The raw object also goes into the action data under
     * "selectedData". Exceptions in either step are swallowed, so a failure leaves that part
     * unchanged or partly set.
     */
    private fun populateSelectedDataWith(pharmacy: Pharmacy) {
        val rawPharmacyData = pharmacy.rawData
        try {
            // add pharmacy data to selected data that will become part of the url slugs
            selectedData.clear()
            selectedData = JSON.toMap(rawPharmacyData)
        } catch (ignored: java.lang.Exception) { }

        try {
            // add selected data object to action data object that in turn is included in the request body
            screenData.action.data = JSONObject()
            screenData.action.data.put("selectedData", rawPharmacyData)
        } catch (ignored: java.lang.Exception) { }
    }

    /**
     * Keeps the current zoom unless it is below 14; a zoom of 12 becomes 14, while 16 stays 16.
     * The animated move lasts as long as the card slide.
     */
    private fun centerMapToMarker(marker: Marker, animate: Boolean = true) {
        googleMap?.run {
            val map = this
            // select closest zoom to current zoom (min lvl. 14)
            val closestZoom = (map.cameraPosition.zoom).coerceAtLeast(14f)

            // get location of selected pharmacy and center map to that location
            val selectedLocation = marker.position
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedLocation, closestZoom)

            if (animate) {
                map.animateCamera(cameraUpdate, SELECTED_PHARMACY_OVERLAY_ANIM_DURATION.toInt(), null)
            } else {
                map.moveCamera(cameraUpdate)
            }
        }
    }

    /**
     * Fits the camera to every pharmacy whose coordinates are both not -1.0, with 42.5 dp of
     * padding.
     */
    private fun setMapToArea() {
        googleMap?.let {
            val map = it

            // Set the defaults for the bounding box
            var minLat = 90.0
            var minLng = 180.0
            var maxLat = -90.0
            var maxLng = -180.0

            var builder = LatLngBounds.builder()
            pharmacies.forEach { pharm ->
                if (pharm.lat != -1.0 && pharm.lng != -1.0) {
                    val currPos = LatLng(pharm.lat, pharm.lng)
                    builder.include(currPos)

                    if (pharm.lat < minLat) { minLat = pharm.lat }
                    if (pharm.lng < minLng) { minLng = pharm.lng }
                    if (pharm.lat > maxLat) { maxLat = pharm.lat }
                    if (pharm.lng > maxLng) { maxLng = pharm.lng }
                }
            }

            // Add the mid point for anchoring
            if (pharmacies.size > 0) {
                val midLat = (minLat + maxLat)/2
                val midLng = (minLng + maxLng)/2
                builder.include(LatLng(midLat - 0.00625, midLng - 0.00625))
                builder.include(LatLng(midLat + 0.00625, midLng + 0.00625))
            }

            // Move the camera to the calculated boundaries
            try {
                map.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(builder.build(), NumberUtils.dpToPx(42.5f).roundToInt())
                )
            } catch (ignored: IllegalStateException) { }
        }
    }

    /**
     * Visibility of each list view before it was hidden, restored by showListSegment; views
     * missing from the map are shown as VISIBLE.
     */
    private val listSegmentViewsVisibility = LinkedHashMap<View, Int>()

    /**
     * Slides from list to map. It is ignored while a slide is running, when the map is already
     * shown or when there is no map view. List visibilities are saved before
     * prepareViewsForTransition moves the views, and the list is hidden once the slide ends.
     */
    internal fun showMapSegment() {
        val shouldShowMap = !segmentsSlideAnimator.isRunning && !mapIsOnScreen && mapView != null
        if (shouldShowMap) {
            googleMap?.takeIf { LocationHandler.locationPermissionGranted(mainAct) }?.run {
                isMyLocationEnabled = true
            }
            if ((0 until screenItemsContainer.childCount)
                    .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)) {
                for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                    val curView = screenItemsContainer.getChildAt(i)
                    listSegmentViewsVisibility[curView] = curView.visibility
                }
            }
            prepareViewsForTransition()

            segmentsSlideAnimator.apply {
                cancel()
                // Runs from -width to 0, so the map comes in from the left while the list goes out
                // to the right through segmentSlideAnimationListener.
                setFloatValues(-screenItemsContainer.width.toFloat(), 0f)
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) { }

                    override fun onAnimationEnd(animation: Animator) {
                        mapIsOnScreen = true

                        // hide the list container
                        if ((0 until screenItemsContainer.childCount)
                                .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)
                        ) {
                            for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                                screenItemsContainer.getChildAt(i).visibility = View.GONE
                            }
                        }
                        // The listener is added on every switch and removed here, so end handlers
                        // from earlier switches do not pile up.
                        animation.removeAllListeners()
                    }

                    override fun onAnimationCancel(animation: Animator) { }

                    override fun onAnimationRepeat(animation: Animator) { }
                })
            }.also {
                it.start()
            }
        }
    }

    /**
     * Slides from map to list under the same guards as showMapSegment, reversed. List visibilities
     * are restored first so the list is drawn while it slides in.
     */
    internal fun showListSegment() {
        val shouldShowList = !segmentsSlideAnimator.isRunning && mapIsOnScreen && mapView != null
        if (shouldShowList) {
            googleMap?.takeIf { LocationHandler.locationPermissionGranted(mainAct) }?.run {
                isMyLocationEnabled = false
            }

            // Make sure height is set so translate can work
            if (mapView != null) {
                mapView!!.layoutParams.height = mapView!!.height
            }

            if ((0 until screenItemsContainer.childCount)
                    .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)) {
                for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                    val curView = screenItemsContainer.getChildAt(i)
                    curView.visibility = listSegmentViewsVisibility[curView] ?: View.VISIBLE
                }
            }

            prepareViewsForTransition()

            segmentsSlideAnimator.apply {
                cancel()
                // Runs from 0 to -width: the map moves off to the left and the list moves from
                // +width to 0.
                setFloatValues(0f, -screenItemsContainer.width.toFloat())
                addListener(object: Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    // Only after the slide are the map views and the drawer hidden and the list's
                    // translation cleared, because the map then leaves the layout and the list
                    // takes its place.
                    override fun onAnimationEnd(animation: Animator) {
                        mapIsOnScreen = false

                        // hide the map container
                        if ((0 until screenItemsContainer.childCount)
                                .contains(indexOfFirstViewOnMap until indexOfFirstViewOnList)
                        ) {
                            for (i in indexOfFirstViewOnMap until indexOfFirstViewOnList) {
                                screenItemsContainer.getChildAt(i).visibility = View.GONE
                            }
                            selectedPharmacyContainer?.visibility = View.GONE
                        }

                        // reset translation of the list views after hiding the map
                        if ((0 until screenItemsContainer.childCount)
                                .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)) {
                            for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                                screenItemsContainer.getChildAt(i).run {
                                    translationX = 0f
                                    translationY = 0f
                                }
                            }
                        }
                        animation.removeAllListeners()
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
            }.also {
                it.start()
            }
        }
    }

    /**
     * Before either slide, the list views are moved up by the map's height plus margins so they
     * overlap the map's position, and they are put one width to the right. The map views and the
     * drawer are then made visible.
     */
    private fun prepareViewsForTransition() {
        val mapView = mapView ?: return
        // Casts to LinearLayout params, so the map view is expected to sit in a LinearLayout
        // parent.
        val pharmacyMapField = mapView.layoutParams as LinearLayout.LayoutParams
        val mapHeight = -(mapView.height
                + pharmacyMapField.topMargin
                + pharmacyMapField.bottomMargin).toFloat()
        val listCenterOriginPoint = screenItemsContainer.width.toFloat()
        // move the list views up by the map height and off to the right side of the screen
        if ((0 until screenItemsContainer.childCount)
                .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)
        ) {
            for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                screenItemsContainer.getChildAt(i).run {
                    translationY = mapHeight
                    translationX = listCenterOriginPoint
                }
            }
        }
        // display the map and selected pharmacy container
        if ((0 until screenItemsContainer.childCount)
                .contains(indexOfFirstViewOnMap until indexOfFirstViewOnList)
        ) {
            for (i in indexOfFirstViewOnMap until indexOfFirstViewOnList) {
                screenItemsContainer.getChildAt(i).visibility = View.VISIBLE
            }
            selectedPharmacyContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs a block on each map segment view and then on the drawer, but only when the map range
     * passes the contains guard.
     */
    private fun doForMapSegmentViews(doBlock: (View) -> Unit) {
        if ((0 until screenItemsContainer.childCount)
                .contains(indexOfFirstViewOnMap until indexOfFirstViewOnList)
        ) {
            for (i in indexOfFirstViewOnMap until indexOfFirstViewOnList) {
                doBlock.invoke(screenItemsContainer.getChildAt(i))
            }
            selectedPharmacyContainer?.let {
                doBlock.invoke(it)
            }
        }
    }

    /**
     * Runs a block on each list segment view, under the same kind of guard.
     */
    private fun doForListSegmentViews(doBlock: (View) -> Unit) {
        if ((0 until screenItemsContainer.childCount)
                .contains(indexOfFirstViewOnList until screenItemsContainer.childCount)
        ) {
            for (i in indexOfFirstViewOnList until screenItemsContainer.childCount) {
                doBlock.invoke(screenItemsContainer.getChildAt(i))
            }
        }
    }

    /**
     * Templated items are inserted right after the first mapViewField, which matches
     * indexOfFirstViewOnList being the map's index plus one. Example: a map at index 2 places the
     * items from index 3.
     */
    override fun getTemplatedFieldsInsertionIndex(screen: Screen): Int {
        val mapFieldIndex = screen.fields.indexOfFirst {
            it.type == "mapViewField"
        }
        return if (mapFieldIndex != -1) {
            mapFieldIndex + 1
        } else {
            super.getTemplatedFieldsInsertionIndex(screen)
        }
    }

    /**
     * Adds the drawer's views, including the copied buttons, to the views handled by the field
     * state handler, since the drawer is outside screenItemsContainer.
     */
    override fun provideViewsForFieldStateHandler(): MutableSet<View> =
        super.provideViewsForFieldStateHandler().apply {
            addAll(selectedPharmacyContainer?.descendants ?: emptySequence())
        }

    override fun onPushTransitionEnd() {
        super.onPushTransitionEnd()
        focusForAccessibilityIfNeeded()
    }

    /**
     * The condition works out to TalkBack enabled while automated testing is off; focus then goes
     * to the first child with a templated view type tag.
     */
    private fun focusForAccessibilityIfNeeded() {
        val shouldFocusOnPharmacySearchAccessibility =
            (ApiInstance.isTalkbackEnabled() || ApiInstance.isAutomatedTesting)
                    && ApiInstance.isTalkbackEnabled()
                    && !ApiInstance.isAutomatedTesting
        if (shouldFocusOnPharmacySearchAccessibility) {
            // Focus talkback on the first templated view
            screenItemsContainer.children.find { child ->
                !(child.getTag(R.id.gardafen_templated_view_type_tag) as? String).isNullOrEmpty()
            }?.let { firstFieldView ->
                AccessibilityUtils.focusAccessibility(firstFieldView)
            }
        }
    }

    /**
     * A vendor id and vendor code are sent only when both are in selectedData; otherwise
     * pharmacy_id is sent. A readable pharmacy_view text is added either way.
     */
    override fun addParamsToUrlRequest(request: URLRequest) {
        super.addParamsToUrlRequest(request)

        if (selectedData.containsKey("erx_vendor_id") && selectedData.containsKey("erx_vendor_code")) {
            request.params.put("erx_vendor_id", selectedData["erx_vendor_id"])
            request.params.put("erx_vendor_code", selectedData["erx_vendor_code"])
        } else {
            request.params.put("pharmacy_id", selectedData["pharmacy_id"])
        }

        // Missing or non-string entries become empty strings, so getPharmacyViewText always gets
        // seven strings.
        val storeName = (selectedData["StoreName"] as? String) ?: ""
        val addrSt1 = (selectedData["Address|AddressLine1"] as? String) ?: ""
        val addrSt2 = (selectedData["Address|AddressLine2"] as? String) ?: ""
        val city = (selectedData["Address|City"] as? String) ?: ""
        val state = (selectedData["Address|State"] as? String) ?: ""
        val zipCode = (selectedData["Address|ZipCode"] as? String) ?: ""
        val tenDigitPhone = (selectedData["PrimaryPhone"] as? String) ?: ""
        // format raw data of: "1234567890" as "(123) 456-7890"
        val formattedPhone = tenDigitPhone.takeIf { it.length == 10 }?.run {
            val first = substring(0, 3)
            val second = substring(3, 6)
            val third = substring(6, this.length)
            "($first) $second-$third"
        }

        val pharmacyViewText = getPharmacyViewText(
            storeName,
            addrSt1,
            addrSt2,
            city,
            state,
            zipCode,
            formattedPhone ?: ""
        )

        request.params.put("pharmacy_view", pharmacyViewText)
    }

    /**
     * Only the selectMarker selector, with both an action and a field, is handled here; everything
     * else goes to the base class.
     */
    override fun invokeSelector(action: Action?, field: Field?) {
        when {
            action != null && field != null && action.value == SELECT_MARKER_SELECTOR -> {
                onListItemClicked(field)
            }
            // not supported / selector not found will get handled here
            else -> {
                super.invokeSelector(action, field)
            }
        }
    }

    /**
     * Before the base completion runs, the modal is hidden when not in SDK mode, and the map's
     * my-location layer is turned off.
     */
    override fun actionSuccessCompletion(response: URLResponse) {
        // hide the modal.
        if (!Misc.isSdk()) {
            mainAct.navigationController.hideModalScreen(true)
        }
        // Turn off the my-location layer of the map
        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.isMyLocationEnabled = false
        }

        super.actionSuccessCompletion(response)
    }

    /**
     * When the drawer is visible and not empty, its children are appended after the base views, so
     * they come last in the order.
     */
    override fun getOrderedViews(): ArrayList<View> =
        super.getOrderedViews().apply {
            selectedPharmacyContainer.let { pharmacyContainer ->
                if (pharmacyContainer != null && pharmacyContainer.visibility == View.VISIBLE &&
                    pharmacyContainer.childCount != 0) {
                    addAll(pharmacyContainer.children)
                }
            }
        }

    /**
     * Turns the my-location layer back on only when the map segment is showing and permission is
     * granted; onStop turns it off.
     */
    override fun onStart(
        activityType: ScreenActivityType,
        extraData: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(activityType, extraData)

        googleMap?.takeIf {
            mapIsOnScreen && LocationHandler.locationPermissionGranted(mainAct)
        }?.run {
            isMyLocationEnabled = true
        }
    }

    override fun onStop() {
        super.onStop()

        googleMap?.takeIf {
            LocationHandler.locationPermissionGranted(mainAct)
        }?.run {
            isMyLocationEnabled = false
        }
    }

    /**
     * These overrides forward the host's lifecycle to the MapView, as MapView requires.
     */
    override fun onActivityResumed() {
        super.onActivityResumed()
        mapView?.onResume()
    }

    override fun onActivityPaused() {
        super.onActivityPaused()
        mapView?.onPause()
    }

    override fun onActivityDestroyed() {
        super.onActivityDestroyed()
        mapView?.onDestroy()
    }

    override fun onActivityLowMemory() {
        super.onActivityLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * After the base conversion, each templated item's params are adjusted so items are created
     * hidden while the map is showing.
     */
    override fun convert(dataModel: JSONObject, itemField: JSONObject, position: Int, count: Int) {
        super.convert(dataModel, itemField, position, count)
        setTemplatedFieldVisibility(itemField)
    }

    /**
     * Adds the hidden option while the map is showing and removes it otherwise. Example: "a|b"
     * becomes "a|b|TDFieldOptionHidden". remove drops only the first match, and getString throws
     * JSONException when there is no "params" entry.
     */
    private fun setTemplatedFieldVisibility(itemField: JSONObject) {
        val field: JSONObject? = itemField
        var listFieldParams: MutableList<String> = field!!.getString("params").split('|').toMutableList()
        // Add or remove the show or hide field option based on if the map segment is active
        if( mapIsOnScreen ) {
            // Hide the templated list items while the map segment is active
            listFieldParams.add("TDFieldOptionHidden")
        }
        else {
            // Show the templated list items while the list segment is active
            listFieldParams.remove("TDFieldOptionHidden")
        }
        // Update the templated list items with the new show or hide option
        field!!.put("params", listFieldParams.joinToString("|"))
    }
    /**
     * Reused views may still carry the offsets and visibility of an earlier transition, so both
     * are reset to match the current segment.
     */
    override fun getTemplatedCachedViewFor(field: Field): View? {
        val view = super.getTemplatedCachedViewFor(field) ?: return null
        // Update visibility based on selected segment
        // setTemplatedFieldVisibility sets the dynamic field visibility attribute during field creation
        view.visibility = if( mapIsOnScreen ) View.GONE else View.VISIBLE
        view.translationY = 0f
        view.translationX = 0f

        return view
    }
}
