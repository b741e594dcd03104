/*
 * Lets the user define a point of interest on a Google Map as either a circle, set by tapping a
 * centre and adjusting a radius, or a polygon, built by tapping vertices that can then be dragged.
 * The activity holds only map drawings (circle, polygon fill, outline polyline, vertex markers),
 * while CreateOrEditPoiViewModel holds the state that survives: type, centre, radius, vertex list,
 * images and edit mode. Starting state comes from saved instance state, a Poi passed in the
 * intent, or the device's last known location, in that order. Every drawing call reads the
 * lateinit map, so drawing and the button listeners are only set up from onMapReady.
 */
package info.obvobex.lib.pois.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.NumberPicker
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.ViewModelFactory
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage

import kotlinx.android.synthetic.main.activity_create_or_edit_poi.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

/**
 * Implements the map callbacks itself so map clicks and marker drags route straight into the view
 * model and redraw the geometry.
 */
class CreateOrEditPoiActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

    companion object {
        const val EXTRA_POI_GROUP = "extra_poi_group"
        const val EXTRA_POI = "extra_poi"
        const val REQUEST_POI_GROUP = 4
        const val IS_EDIT_MODE = "is_edit"
        const val IMAGES = "images"

        // region --> Contact request codes
        const val PICK_CONTACT_REQUEST = 0  // The request code

        const val REQUEST_READ_CONTACTS = 3
        // endregion --> Contact request codes

        private const val STROKE_WIDTH = 3
        /**
         * Map centre used when no device or module location can be obtained, or when location
         * permission is missing.
         */
        private val HOME_LOCATION: LatLng = LatLng(14.641875, -90.513662)

        /**
         * Starts the activity with no extras, so onCreate takes its create path and seeds the
         * centre from systemLastLocation.
         */
        fun startForResult(context: Activity, requestCode: Int) {
            context.startActivityForResult<CreateOrEditPoiActivity>(requestCode)
        }

        /**
         * Passed to every vertex marker's draggable flag; the drag listener methods below only
         * fire while this is true.
         */
        const val ENABLE_MARKERS_DRAGGING = true
    }

    /**
     * One marker per polygon vertex, added in the same order as viewModel.points so the drag
     * handlers can rebuild the vertex list from marker positions.
     */
    private val polygonMarkers = ArrayList<Marker>()
    /**
     * The circle most recently added to the map; removeCircular removes it and nulls the
     * reference.
     */
    private var circularGeofence: Circle? = null
    private var closedPolygon: Polygon? = null

    /**
     * Outline of the polygon, created once by drawPolygon and afterwards updated in place by
     * replacing its points.
     */
    private var polygonalPath: Polyline? = null

    private lateinit var viewModel: CreateOrEditPoiViewModel
    /**
     * Metres added or removed per tap on the radius up and down buttons.
     */
    private val radiusDif = 10
    private lateinit var map: GoogleMap
    private lateinit var poisModule: PoisModule

    private fun initModules() {
        // Fails fast with a message when the application class does not implement PoisModule; it
        // runs before the view model is built, because the factory below casts application the
        // same way.
        this.poisModule = applicationContext as? PoisModule ?: throw IllegalArgumentException("Must implement ${PoisModule::class.java.simpleName} in your application class")
    }

    // region --> Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initModules()
        viewModel = ViewModelProviders.of(this, ViewModelFactory(application as PoisModule))
                .get(CreateOrEditPoiViewModel::class.java)
        setContentView(R.layout.activity_create_or_edit_poi)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tabs.addTab(tabs.newTab())
        tabs.addTab(tabs.newTab())

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        val intentBundle = intent.extras

        // Restoring after recreation wins over the intent, so a rotation while editing keeps the
        // user's unsaved changes rather than reloading the original Poi.
        if (savedInstanceState?.containsKey(EXTRA_POI) == true) {
            val poi = savedInstanceState.getParcelable<Poi>(EXTRA_POI)!!
            viewModel.setStateFromPoi(poi)
            val imagesList = savedInstanceState.getParcelableArrayList<PoiImage>(IMAGES)
            // A null list becomes an empty set, so images is never null after restore.
            viewModel.images = imagesList?.toMutableSet() ?: mutableSetOf()
            viewModel.isEditMode = savedInstanceState.getBoolean(IS_EDIT_MODE)
        } else if (intentBundle?.containsKey(EXTRA_POI) == true) {
            val poi = intentBundle.getParcelable<Poi>(EXTRA_POI)!!
            toolbar.setTitle(R.string.edit_poi)
            viewModel.isEditMode = true
            viewModel.setStateFromPoi(poi)
            // Only the edit path loads stored images, keyed by the localId that setStateFromPoi
            // has just set; the restore path instead takes images from the bundle.
            viewModel.loadImagesForPoi(viewModel.localId)
        } else {
            // New POI: the circle starts at the best last known location; this may finish the
            // activity when location permission is missing.
            viewModel.circularPoint = systemLastLocation()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_EDIT_MODE, viewModel.isEditMode)
        // The whole current geometry is saved as a generated Poi, which the first branch of
        // onCreate reads back.
        outState.putParcelable(EXTRA_POI, viewModel.generatePoi())
        outState.putParcelableArrayList(IMAGES, ArrayList(viewModel.images))
    }
    // endregion --> Lifecycle

    // region --> Creating menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.create_or_edit_poi_menu, menu)
        return true
    }

    /**
     * Re-run after each invalidateOptionsMenu call in this class, so the next button's enabled
     * state follows every added vertex or type switch.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Enable/disable next button
        menu?.findItem(R.id.action_next)?.isEnabled = viewModel.isValidToGoNext()

        // Show/hide reset button
        menu?.findItem(R.id.action_refresh)?.isVisible = viewModel.poiType == GeofenceType.POLYGONAL

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                invalidateOptionsMenu()
                // Clears the view model's vertex list and removes every polygon drawing; the
                // circular type has nothing to reset and shows no refresh item.
                if (viewModel.poiType == GeofenceType.POLYGONAL) resetPolygonalGeofence()
                return super.onOptionsItemSelected(item)
            }
            R.id.action_next -> {
                showSaveDialog()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showSaveDialog() {
        val dialog = SavePoiFragment()
        dialog.show(supportFragmentManager, container.id, "POI_SAVE")
    }
    // endregion --> Creating menu

    // region --> Functions
    override fun onMapReady(map: GoogleMap) {
        // A null marker-click listener lets the map's default marker click handling apply.
        map.setOnMapClickListener(this)
        map.setOnMarkerClickListener(null)
        map.setOnMarkerDragListener(this)

        val uiSettings = map.uiSettings

        uiSettings.isZoomControlsEnabled = true
        uiSettings.isAllGesturesEnabled = true

        map.mapType = poisModule.mapType

        map.moveCamera(CameraUpdateFactory.zoomTo(15f))

        // From here on the lateinit map is usable; every method called below draws on it.
        this.map = map

        val bottomPadding = saveRefPointBottomBar.height
        // Bottom padding equal to the bar's current height keeps map controls and camera centring
        // clear of the bar overlaying the map.
        map.setPadding(0, 0, 0, bottomPadding)

        drawAvailableMarkers()
        setRadiusBar()
        // Button listeners are attached only now, so no tap can reach map drawing code before the
        // map exists.
        setupButtons()
    }


    /**
     * Draw markers in map
     */
    private fun drawAvailableMarkers() {
        // Picks the editor mode from the restored or default poiType; each switch function redraws
        // that mode's shapes and moves the camera.
        when (viewModel.poiType) {
            GeofenceType.CIRCULAR -> {
                switchToCircularRefPoint()
            }

            GeofenceType.POLYGONAL -> {
                switchToPolygonalRefPoint()
            }
        }
    }

    /**
     * Builds the visible outline; drawPolygon closes the list before passing it, so with three or
     * more points the line loops back to the first vertex.
     */
    private fun createPolyline(points: List<LatLng>): Polyline {
        val polyLineOptions = PolylineOptions()
                .addAll(points)
                .width(5f)
                .color(ContextCompat.getColor(this, info.obvobex.lib.pois.R.color.theme_lightblue))

        return map.addPolyline(polyLineOptions)
    }

    /**
     * Centre anchor (0.5, 0.5) places the vertex icon's middle on the coordinate rather than its
     * bottom edge.
     */
    private fun createMarker(point: LatLng): MarkerOptions {
        return MarkerOptions()
                .position(point)
                .icon(BitmapDescriptorFactory.fromResource(info.obvobex.lib.pois.R.drawable.ic_vertex))
                .anchor(0.5f, 0.5f)
                .draggable(ENABLE_MARKERS_DRAGGING)
    }

    /**
     * The radius label opens a number picker limited to 10 to 5000 metres, starting at the current
     * radius.
     */
    private fun setRadiusBar() {
        txtRadiusNumber.text = getRadiusString(viewModel.circularRadius)

        txtRadiusNumber.setOnClickListener {
            val context = this@CreateOrEditPoiActivity
            val npckRadiusView = View.inflate(context, R.layout.time_dialog_layout, null)
            val npckRadius = npckRadiusView.findViewById<NumberPicker>(R.id.npckrRadius)
            npckRadius.setMaxValue(5000)
            npckRadius.setMinValue(10)
            npckRadius.setValue(viewModel.circularRadius)
            npckRadius.setFocusable(true)
            npckRadius.setFocusableInTouchMode(true)

            AlertDialog.Builder(context)
                    .setView(npckRadiusView)
                    .setTitle(info.obvobex.lib.pois.R.string.modify_radius)
                    .setPositiveButton(info.obvobex.lib.pois.R.string.ok, { dialogInterface, i ->
                        val newRadius = npckRadius.value
                        // Values below 10 metres are refused with a toast and leave the radius
                        // unchanged.
                        if (newRadius >= 10) {
                            viewModel.circularRadius = newRadius
                            // The old circle goes first so only the new one remains drawn at the
                            // chosen radius.
                            removeCircular()
                            txtRadiusNumber.text = getRadiusString(viewModel.circularRadius)
                            circularGeofence = map.addCircle(CircleOptions()
                                    .center(viewModel.circularPoint)
                                    .radius(viewModel.circularRadius.toDouble())
                                    .fillColor(ContextCompat.getColor(context, info.obvobex.lib.pois.R.color.lightblue_semi_transparent))
                                    .strokeColor(ContextCompat.getColor(context, info.obvobex.lib.pois.R.color.theme_lightblue))
                                    .strokeWidth(STROKE_WIDTH.toFloat())
                            )
                        } else {
                            Toast.makeText(this@CreateOrEditPoiActivity, info.obvobex.lib.pois.R.string.radius_low_error, Toast.LENGTH_SHORT).show()
                        }
                    })
                    .setNeutralButton(info.obvobex.lib.pois.R.string.cancel, null)
                    .show()
        }
    }

    /**
     * Produces the radius label, for example "Radius: 150 meters" for 150, using the localised
     * words.
     */
    private fun getRadiusString(radius: Int): String {
        return "${getString(info.obvobex.lib.pois.R.string.radius)}: $radius ${getString(info.obvobex.lib.pois.R.string.meters)}"
    }

    private fun setupButtons() {
        btnRadiusUp.setOnClickListener {
            viewModel.circularRadius += radiusDif
            setNewRadius()
        }

        btnRadiusDown.setOnClickListener {
            // Shrinks by radiusDif but never below 10: 25 becomes 15, 15 becomes 10, and 10 stays
            // 10.
            viewModel.circularRadius = if (viewModel.circularRadius >= 20) viewModel.circularRadius - radiusDif else 10
            setNewRadius()
        }

        btnCircular.setOnClickListener { switchToCircularRefPoint() }
        btnPolygonal.setOnClickListener { switchToPolygonalRefPoint() }
    }

    /**
     * Updates UI layout with new radius value and re-paints circle representation
     */
    private fun setNewRadius() {
        // Same label text as getRadiusString.
        txtRadiusNumber.text = "${resources.getString(info.obvobex.lib.pois.R.string.radius)}: ${viewModel.circularRadius} ${resources.getString(info.obvobex.lib.pois.R.string.meters)}"
        removeCircular()
        bindCircularGeofence()
    }

    /**
     * Draw circular geofence in map
     */
    private fun bindCircularGeofence() {
        // Removing first keeps a single circle on the map when the centre moves by a map click.
        removeCircular()

        circularGeofence = map.addCircle(CircleOptions()
                .center(viewModel.circularPoint)
                .radius(viewModel.circularRadius.toDouble())
                .fillColor(ContextCompat.getColor(this, info.obvobex.lib.pois.R.color.lightblue_semi_transparent))
                .strokeColor(ContextCompat.getColor(this, info.obvobex.lib.pois.R.color.theme_lightblue))
                .strokeWidth(STROKE_WIDTH.toFloat())
        )
    }

    /**
     * Chooses a start centre in this order: network fix if it beats the GPS fix, then the GPS fix,
     * then PoisModule.lastLocation, then HOME_LOCATION.
     */
    private fun systemLastLocation(): LatLng {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission the activity closes; the fallback is still
            // returned because onCreate assigns the result.
            finish()
            return HOME_LOCATION
        }

        return try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            if (netLocation != null && isBetterLocation(netLocation, gpsLocation)) {
                LatLng(netLocation.latitude, netLocation.longitude)
            } else gpsLocation?.let {
                LatLng(it.latitude, it.longitude)
            } ?: poisModule.lastLocation?.let {
                LatLng(it.latitude, it.longitude)
            }
        } catch (e: IllegalArgumentException) {
            null
        } ?: HOME_LOCATION
    }

    /**
     * The network fix wins when there is no GPS fix, when it is more than 30000 ms newer, or when
     * its accuracy radius is smaller; for example, network at time 100000 against GPS at 60000
     * differs by 40000 ms, so network is chosen.
     */
    private fun isBetterLocation(coarseLocation: Location, fineLocation: Location?): Boolean {
        return fineLocation == null || coarseLocation.time - fineLocation.time > 30000 || coarseLocation.accuracy < fineLocation.accuracy
    }

    private fun switchToCircularRefPoint() {
        // Forces onPrepareOptionsMenu to hide the refresh item and recompute the next button for
        // the circular type.
        invalidateOptionsMenu()
        tabs.getTabAt(0)?.select()
        removePolygonal()
        // Polygon drawings are removed before the circle is added, so only the circular mode's
        // shape shows.
        circularGeofence = map.addCircle(CircleOptions()
                .center(viewModel.circularPoint)
                .radius(viewModel.circularRadius.toDouble())
                .fillColor(ContextCompat.getColor(this, info.obvobex.lib.pois.R.color.lightblue_semi_transparent))
                .strokeColor(ContextCompat.getColor(this, info.obvobex.lib.pois.R.color.theme_lightblue))
                .strokeWidth(STROKE_WIDTH.toFloat())
        )

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewModel.circularPoint, getZoomLevel(viewModel.circularRadius)))
        // Fades the radius controls in only when they are hidden, so repeated taps on the circular
        // button do not replay the animation.
        if (radiusLayout.visibility != View.VISIBLE) {
            val anim = AlphaAnimation(0f, 1f)
            anim.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    radiusLayout.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {

                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            radiusLayout.startAnimation(anim)
        }
        txtInstructions.text = getText(info.obvobex.lib.pois.R.string.circular_instructions)
        // poiType is set last; onMapClick reads it to decide whether a tap moves the centre or
        // adds a vertex.
        viewModel.poiType = GeofenceType.CIRCULAR
    }

    private fun getZoomLevel(radius: Int): Float {
        // One zoom level farther out than diameterToZoom gives, which doubles the visible span so
        // the whole circle fits with room around it.
        return diameterToZoom(radius) - 1
    }

    private fun switchToPolygonalRefPoint() {
        invalidateOptionsMenu()
        tabs.getTabAt(1)?.select()
        removeCircular()
        // Pressed again in polygonal mode, the vertices shown go first, so each is drawn once below.
        removePolygonal()
        // Fades the radius controls out only if they are showing, since the polygon type has no
        // radius.
        if (radiusLayout.visibility == View.VISIBLE) {
            val anim = AlphaAnimation(1f, 0f)
            anim.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    radiusLayout.visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animation) {

                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            radiusLayout.startAnimation(anim)
        }
        txtInstructions.text = getText(info.obvobex.lib.pois.R.string.polygon_instructions)
        viewModel.poiType = GeofenceType.POLYGONAL
        // With vertices, the camera fits all of them inside the screen size with an 80 dp margin;
        // with none, it frames the circular centre so the user starts where the circle was.
        if (viewModel.points.isNotEmpty()) {
            val widthMargin = resources.displayMetrics.widthPixels
            val heightMargin = resources.displayMetrics.heightPixels
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds(viewModel.points), widthMargin, heightMargin, dip(80)))
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewModel.circularPoint, getZoomLevel(viewModel.circularRadius)))
        }
        // Markers are drawn in vertex order, which keeps polygonMarkers aligned with
        // viewModel.points.
        drawMarkers(viewModel.points)
        drawPolygon(viewModel.points)
    }

    private fun drawMarkers(points: List<LatLng>) {
        for (point in points) {
            // Each marker is kept so removePolygonal and the drag handlers can reach it.
            val marker: Marker = map.addMarker(createMarker(point))
            polygonMarkers.add(marker)
        }
    }

    private fun removeCircular() {
        circularGeofence?.remove()
        circularGeofence = null
    }

    private fun resetPolygonalGeofence() {
        // Clearing the vertex list as well as the drawings means later map taps start a new
        // polygon from its first vertex.
        viewModel.points.clear()
        removePolygonal()
    }

    /**
     * Removes the fill, outline and every vertex marker and empties the marker list, leaving the
     * map with no polygon drawings.
     */
    private fun removePolygonal() {
        closedPolygon?.remove()
        closedPolygon = null

        polygonalPath?.remove()
        polygonalPath = null

        for (marker in polygonMarkers) {
            marker.remove()
        }
        polygonMarkers.clear()
    }

    override fun onMapClick(latLng: LatLng) {
        if (viewModel.poiType == GeofenceType.POLYGONAL) {
            addPolygonalPoint(latLng)
        } else if (viewModel.poiType == GeofenceType.CIRCULAR) {
            viewModel.circularPoint = latLng
            bindCircularGeofence()
        }
    }

    /**
     * Adds the marker and vertex together so both lists keep the same order, then updates the menu
     * because the new vertex count may make the POI valid to continue.
     */
    private fun addPolygonalPoint(latLng: LatLng) {
        val marker: Marker = map.addMarker(createMarker(latLng))
        polygonMarkers.add(marker)
        viewModel.points.add(latLng)
        invalidateOptionsMenu()
        drawPolygon(viewModel.points)
    }


    /**
     * Closes the ring by repeating the first vertex once there are three or more: A,B,C becomes
     * A,B,C,A, four points, so it is filled; A,B stays A,B, drawn as an open line with no fill.
     */
    private fun drawPolygon(points: List<LatLng>, fill: Boolean = true) {
        val newPolygon = ArrayList<LatLng>()
        newPolygon.addAll(points)

        val shouldCreatePolygon = points.size >= 3 // Three sides
        if (shouldCreatePolygon) {
            newPolygon.add(points[0])
        }

        // The previous fill is always removed, so with fill false the shape shows only its
        // outline.
        closedPolygon?.remove()

        if (fill && newPolygon.size > 3) {
            closedPolygon = createPolygon(newPolygon)
        }

        // The outline is created on first use and later updated in place, avoiding a new polyline
        // per change.
        if (polygonalPath == null) {
            polygonalPath = createPolyline(newPolygon)
        } else {
            polygonalPath?.points = newPolygon
        }
    }

    private fun createPolygon(closedPoints: ArrayList<LatLng>): Polygon {
        val fillColor =  ContextCompat.getColor(this, info.obvobex.lib.pois.R.color.lightblue_semi_transparent)
        // Same colour with zero alpha, so the polygon has no visible border and the outline comes
        // only from the polyline.
        val emptyColor = Color.argb(0, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor))
        val opt = PolygonOptions()
                .addAll(closedPoints)
                .fillColor(fillColor)
                .strokeColor(emptyColor)
        return map.addPolygon(opt)
    }

    // region --> Marker dragging
    override fun onMarkerDragStart(marker: Marker) {
        // The map library moves the dragged marker as it goes, so reading every marker's position
        // gives the current vertex order and places; the fill is dropped while dragging.
        val newMarkers = ArrayList<LatLng>(10)
        for (markerExist in polygonMarkers) {
            newMarkers.add(markerExist.position)
        }
        drawPolygon(newMarkers, false)
    }

    override fun onMarkerDrag(marker: Marker) {
        val newMarkers = ArrayList<LatLng>(10)
        for (markerExist in polygonMarkers) {
            newMarkers.add(markerExist.position)
        }
        drawPolygon(newMarkers, false)
    }

    /**
     * On release the fill is redrawn and the view model's vertex list is replaced by the marker
     * positions, which are in vertex order.
     */
    override fun onMarkerDragEnd(marker: Marker) {
        val newMarkers = ArrayList<LatLng>(10)
        for (markerExist in polygonMarkers) {
            newMarkers.add(markerExist.position)
        }
        drawPolygon(newMarkers)
        viewModel.points = newMarkers.toMutableList()
    }
    // endregion --> Marker dragging

}
