/*
 * Shows a zoo map built from Google Maps ground overlays and places location markers that can be
 * filtered by category. A tapped marker opens a detail pop-up, and the device position is tracked
 * to tell when the user enters or leaves the park bounds. onCreate wires up the map, the fused
 * location client, the callbacks and the buttons. onMapReady sets the overlays and zoom limits and
 * starts the species and location downloads, and onResume starts location updates and asks the
 * server to refresh the map. Each fix goes from the location callback into checkWithinPark, which
 * rewrites the MobileUser JSON in SharedPreferences, swaps Firebase topics and reports to the
 * backend; that stored JSON is the state shared by every upload.
 */
package com.pelnevex.denverzoomobile

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Acts as its own map-ready callback, marker-click listener and lifecycle observer, so the map
 * fragment calls onMapReady, GoogleMap calls onMarkerClick and ON_STOP calls onMoveToBackground.
 */
class MapsActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, LifecycleObserver {

    /**
     * Set only in onMapReady, which arrives asynchronously after getMapAsync; code that can run
     * earlier checks isInitialized first.
     */
    lateinit var mMap: GoogleMap

    /**
     * Toggle flags for the four category buttons. Each click passes the current value to
     * filterMarkers and then flips it, so false on the first click hides that category.
     */
    var showAttractions = false
    var showRestaurants = false
    var showBathrooms = false
    var showShopping = false

    /**
     * Reference point for the 600 m test in the location button. The provider name is only a
     * label, and the coordinates are filled in onCreate.
     */
    private var denverZooCenter = android.location.Location("ParkCenter")

    private lateinit var mPreferences: SharedPreferences
    /**
     * Created in onCreate from mPreferences and reused for every MobileUser write; the !! uses
     * depend on that.
     */
    private var mEditor: SharedPreferences.Editor? = null

    /**
     * Read from the Language preference in onCreate, with en when no value is stored.
     */
    private var storedLanguage = "en"

    private lateinit var firebaseMessaging: FirebaseMessaging

    private lateinit var mAnalyticsLogger: AnalyticsLogger

    /**
     * Picasso keeps Targets only through weak references, so each PicassoMarker has to stay
     * referenced, for example here, until its image load finishes.
     */
    val targets: MutableList<PicassoMarker> = ArrayList()
    /**
     * Map markers whose tag holds the id of their Location; filterMarkers and onMarkerClick find
     * the Location through that tag.
     */
    val markers: MutableList<Marker> = ArrayList()
    var locations : MutableList<Location> = ArrayList()

    /**
     * Default camera target at zoom 18, used at start-up and whenever the user's position is
     * unknown or more than 600 m from the center.
     */
    private val entrance: LatLng = LatLng(39.750255, -104.948899)
    /**
     * Rectangle that decides inPark in checkWithinPark: a fix counts as inside when
     * LatLngBounds.contains returns true for it.
     */
    private val zooBounds: LatLngBounds = LatLngBounds(LatLng(39.747473, -104.956485), LatLng(39.751532, -104.945728))

    /**
     * Both location permissions, asked for together when neither is granted.
     */
    private val locationPerms = arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")

    /**
     * Null until the response to fetchSpeciesJson arrives; an animal marker tapped before then
     * opens no pop-up.
     */
    var allSpecies: MutableList<Species>? = null

    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * True once the location settings check passes or is resolved, until onPause stops the updates;
     * onResume only starts updates while it is false.
     */
    private var locationUpdateState = false
    /**
     * Latest fix from the location callback. The location button checks isInitialized because no
     * fix may have arrived yet.
     */
    private lateinit var lastLocation: android.location.Location
    /**
     * Marker for the user's own position; each new fix removes the old marker before adding a
     * replacement.
     */
    private lateinit var currentLocationMarker: Marker

    /**
     * Restores the tab bar and toolbar each time the activity becomes visible, then applies the
     * navigation extras of the current intent, which onNewIntent keeps up to date.
     */
    override fun onStart() {
        super.onStart()
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)

        val menu = navigation.menu
        // Index 1 is the map tab of the bottom navigation menu; marking it checked keeps the bar
        // in step when this activity is brought back to the front.
        val mapsMenuItem = menu.getItem(1)
        mapsMenuItem.title = LocaleStringHelper.localeStringResource(R.string.title_map, this)

        mapsMenuItem.isChecked = true
        navigation.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED

        navigation.disableShiftMode()
        navigation.localizeMenu(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_map, this)

        val backButton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        backButton.visibility = View.GONE

        setSupportActionBar(toolbar)
        // Empty title so that only the custom toolbar_title text is shown.
        supportActionBar!!.title = ""

        val coordinate: LatLng? = intent.getParcelableExtra("LatLng")

        // On the first start the map is usually not ready yet; in that case the LatLng extra is
        // applied by onMapReady instead.
        if (coordinate != null && ::mMap.isInitialized) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 20.0f))
        }

        val speciesId: String? = intent.getStringExtra("SpeciesId")
        // Finds the Location whose content equals the species id and zooms to it at 18. With no
        // matching Location, or with locations still empty, the camera stays where it is.
        if (speciesId != null) {
            print(speciesId)
            val speciesLocation = locations.firstOrNull { it.content == speciesId }

            if (speciesLocation != null) {
                val speciesLatlng = LatLng(speciesLocation.latitude, speciesLocation.longitude)

                runOnUiThread(Runnable {
                    // onStart already runs on the main thread, so the camera move happens at once.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(speciesLatlng, 18.0f))
                })
            }
        }

        val offlineImage = findViewById<PhotoView>(R.id.imageView_offline_map_map)
        // When the offline image is showing, switches back to the live map. The map view, list
        // card and location button become visible, the image is hidden, and both data sets are
        // downloaded again.
        if (offlineImage.visibility == View.VISIBLE) {
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.view!!.visibility = View.VISIBLE

            val listView = findViewById<CardView>(R.id.cardView)
            listView.visibility = View.VISIBLE

            val locationButton = findViewById<Button>(R.id.map_location_button)
            locationButton.visibility = View.VISIBLE

            val offlineMaps = findViewById<PhotoView>(R.id.imageView_offline_map_map)
            offlineMaps.visibility = View.GONE

            fetchSpeciesJson()
            fetchJson()
        }
    }

    /**
     * setIntent makes onStart read the new intent; without it, an activity reordered to the front
     * would keep acting on the extras it was first started with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Prepares preferences, analytics, messaging and the map, then the location machinery.
     * fusedLocationClient and locationCallback must exist before createLocationRequest, because
     * its success listener can call startLocationUpdates right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_maps)
        lifecycle.addObserver(this)

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        mEditor = mPreferences.edit()

        mAnalyticsLogger = AnalyticsLogger(this)

        firebaseMessaging = FirebaseMessaging.getInstance()

        // toString turns a missing value into text rather than a null String.
        storedLanguage = mPreferences.getString("Language", "en").toString()

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Set here because android.location.Location has no constructor that takes coordinates.
        denverZooCenter.latitude = 39.749694
        denverZooCenter.longitude = -104.951583

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Asynchronous: onMapReady runs later with the GoogleMap.
        mapFragment.getMapAsync(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Receives fixes on the main looper, as requested in startLocationUpdates, so the marker
        // and map calls inside run on the UI thread.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                onLocationChanged(locationResult.lastLocation)
            }

            // Stores the fix, replaces the position marker, then re-evaluates park membership.
            // checkWithinPark reads lastLocation, so the assignment has to come first.
            fun onLocationChanged(location: android.location.Location) {

                lastLocation = location

                if (::currentLocationMarker.isInitialized)
                     currentLocationMarker.remove()

                val currentLocation = MarkerOptions()
                    .position(LatLng(location.latitude, location.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.currentlocation))

                // There is no map before onMapReady, and addMarker may return null; the field is only
                // replaced when a marker was actually created.
                val marker = if (::mMap.isInitialized) mMap.addMarker(currentLocation) else null
                if (marker != null) {
                    currentLocationMarker = marker
                }

                checkWithinPark()
            }
        }

        val locationButton = findViewById<Button>(R.id.map_location_button)

        // Must run before onResume, which calls startLocationUpdates and needs locationRequest to
        // be initialized.
        createLocationRequest()

        locationButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (::lastLocation.isInitialized) {
                    // distanceTo returns meters. A fix 450 m from the center zooms to the user at
                    // 18 and shows the enabled button drawable, while a fix 800 m away sends the
                    // camera to the entrance instead.
                    if (lastLocation.distanceTo(denverZooCenter) < 600) {
                        val currentLocation = LatLng(lastLocation.latitude, lastLocation.longitude)
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 18.0f))

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            findViewById<Button>(R.id.map_location_button).background = getDrawable(R.drawable.current_location_button_enabled)
                        }
                    }
                    else {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(entrance, 18.0f))
                    }
                }
                else {
                    // No fix has arrived yet, so the entrance is used.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(entrance, 18.0f))
                }
            }
        })

        setupMapButtons()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The chat action opens ChatDialogFragment; other items fall through to the default
        // handling.
        if (id == R.id.action_chat) {
            ChatDialogFragment.newInstance().show(supportFragmentManager, "chat_dialog_fragment")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds the four category buttons. Each follows the same pattern: filter the markers, redraw
     * the icon for the new state, then flip the flag.
     */
    private fun setupMapButtons() {
        val diningButton = findViewById<Button>(R.id.map_dining_button)
        val washroomButton = findViewById<Button>(R.id.map_washroom_button)
        val attractionsButton = findViewById<Button>(R.id.map_attractions_button)
        val shoppingButton = findViewById<Button>(R.id.map_shopping_button)

        diningButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Example: showRestaurants starts false, so the first click hides dining markers
                // and shows the disabled icon. The flag then becomes true, and the next click
                // shows the markers again with the active icon.
                filterMarkers(LocationType.Dining, showRestaurants)

                // Activity.getDrawable(int) needs API 21, so older devices only get the filtering
                // and keep their current icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (showRestaurants) {
                        findViewById<Button>(R.id.map_dining_button).background = getDrawable(R.drawable.map_icon_dining)
                    }
                    else {
                        findViewById<Button>(R.id.map_dining_button).background = getDrawable(R.drawable.map_icon_dining_disabled)
                    }
                }

                showRestaurants = !showRestaurants
            }
        })

        washroomButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                filterMarkers(LocationType.Washroom, showBathrooms)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (showBathrooms) {
                        findViewById<Button>(R.id.map_washroom_button).background = getDrawable(R.drawable.map_icon_restroom)
                    }
                    else {
                        findViewById<Button>(R.id.map_washroom_button).background = getDrawable(R.drawable.restroom)
                    }
                }

                showBathrooms = !showBathrooms
            }
        })

        attractionsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                filterMarkers(LocationType.Attractions, showAttractions)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (showAttractions) {
                        findViewById<Button>(R.id.map_attractions_button).background = getDrawable(R.drawable.map_icon_attractions)
                    }
                    else {
                        findViewById<Button>(R.id.map_attractions_button).background = getDrawable(R.drawable.map_icon_attractions_disabled)
                    }
                }

                showAttractions = !showAttractions
            }
        })

        shoppingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                filterMarkers(LocationType.Shopping, showShopping)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (showShopping) {
                        findViewById<Button>(R.id.map_shopping_button).background = getDrawable(R.drawable.map_shopping_active)
                    }
                    else {
                        findViewById<Button>(R.id.map_shopping_button).background = getDrawable(R.drawable.map_icon_shopping_disabled)
                    }
                }

                showShopping = !showShopping
            }
        })
    }

    /**
     * Hides Services, Attractions, Washroom, Dining and Shopping markers and sets the off icons.
     * The show flags are left untouched, so the next button click still passes its old value.
     */
    private fun turnOffAllAmenities() {
        filterMarkers(LocationType.Services, false)

        filterMarkers(LocationType.Attractions, false)
        findViewById<Button>(R.id.map_attractions_button).setBackgroundResource(R.drawable.map_icon_attractions_disabled)

        filterMarkers(LocationType.Washroom, false)
        findViewById<Button>(R.id.map_washroom_button).setBackgroundResource(R.drawable.restroom)

        filterMarkers(LocationType.Dining, false)
        findViewById<Button>(R.id.map_dining_button).setBackgroundResource(R.drawable.map_icon_dining_disabled)

        filterMarkers(LocationType.Shopping, false)
        findViewById<Button>(R.id.map_shopping_button).setBackgroundResource(R.drawable.map_icon_shopping_disabled)
    }

    /**
     * Sets visibility on every marker whose Location has this type, matching the stored int
     * against the enum ordinal; markers whose tag matches no Location are skipped. Each marker
     * does a linear search of locations, so the work grows with markers times locations.
     */
    private fun filterMarkers(locationType: LocationType, show: Boolean) {
        for (marker in markers) {
            val locationId = marker.tag

            val location = locations.firstOrNull { it.id == locationId }

            if (location != null) {
                if (location.locationType == locationType.ordinal) {
                    marker.isVisible = show
                }
            }
        }
    }

    /**
     * Runs once the fragment's map exists. It asks for location permission, stores the map, sets
     * the camera and overlays, limits the zoom, registers the click listener and starts both
     * downloads.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        //-- Start: Request Permissions
        checkLocationPermission()
        //-- End: Request Permissions

        this.mMap = googleMap

        // The cap also clamps later camera moves, so the zoom of 20 used for a LatLng extra ends
        // up at 18.
        googleMap.setMaxZoomPreference(18.0f)
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(entrance, 18.0f))

        val coordinate: LatLng? = intent.getParcelableExtra("LatLng")

        if (coordinate != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 20.0f))
        }

        // A 6 by 6 degree box, from 36.749 to 42.749 latitude and from -107.951 to -101.951
        // longitude, for the background image around the zoo map.
        val topRight = LatLng(42.7492332, -101.9514)
        val bottomLeft = LatLng(36.7492332, -107.9514)

        val box = LatLngBounds(bottomLeft, topRight)

        val background = GroundOverlayOptions()
            .image(BitmapDescriptorFactory.fromResource(R.drawable.background))
            .positionFromBounds(box)
            .bearing(0f)

        mMap.addGroundOverlay(background)

        // Bounds for the zoo map image; positionFromBounds stretches the bitmap to fit them.
        val zooMapTopRight = LatLng(39.75250, -104.94520)
        val zooMapBottomLeft = LatLng(39.74650, -104.95724)

        val zooMapBox = LatLngBounds(zooMapBottomLeft, zooMapTopRight)

        val zooMap = GroundOverlayOptions()
            .image(BitmapDescriptorFactory.fromResource(R.drawable.map_2021_jun_30))
            .positionFromBounds(zooMapBox)
            .bearing(0f)

        mMap.addGroundOverlay(zooMap)

        // Zoom is kept between 16 and 18; the maximum repeats the earlier call.
        mMap.setMinZoomPreference(16.0f)
        mMap.setMaxZoomPreference(18.0f)

        mMap.setOnMarkerClickListener(this)

        // Species are requested before locations, but both finish on OkHttp's worker threads in
        // whatever order the server answers, so nothing can rely on one finishing first.
        fetchSpeciesJson()
        fetchJson()
    }

    /**
     * Looks up the Location by the clicked marker's tag and opens a view by type. Animals get a
     * PopupWindow, and attractions, shops and dining get a full-screen Dialog. Washrooms and
     * labels get nothing, and other types get the info window. Returning true tells GoogleMap the
     * click is handled, so its default camera move and info window do not run.
     */
    override fun onMarkerClick(clickedMarker: Marker): Boolean {

        val locationId = clickedMarker.tag

        // The lookup inside depends only on clickedMarker, and the pop-up branches return on the
        // first pass; with an empty markers list nothing opens.
        for (marker in markers) {
            val location = locations.firstOrNull { it.id == locationId }

            if (location != null) {
                // Language is read fresh on each click, so a change made elsewhere takes effect
                // without recreating the activity.
                val language = PreferenceManager.getDefaultSharedPreferences(this).getString("Language", "en")

                if (location.locationType == LocationType.Animal.ordinal) {
                    // Needs allSpecies from fetchSpeciesJson. Before that arrives, or if the id is
                    // absent, nothing is shown but the click is still consumed.
                    val species = allSpecies?.firstOrNull { it.id == location.content }

                    if (species != null) {
                        mAnalyticsLogger.logSpecies(species)

                        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val customView = inflater.inflate(R.layout.species_popup_window, null)

                        // 700 px wide, with the height taken from the content.
                        val popupWindow = PopupWindow(customView, 700, ViewGroup.LayoutParams.WRAP_CONTENT)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            popupWindow.elevation = 10.0F
                        }

                        val closeSpeciesPopupWindowButton = customView.findViewById<Button>(R.id.species_popup_closeButton)
                        closeSpeciesPopupWindowButton.setOnClickListener(SpeciesPopupCloseListener(popupWindow))

                        val learnMore = customView.findViewById<Button>(R.id.button_learn_more_species_popup)

                        learnMore.text = LocaleStringHelper.localeStringResource(R.string.learn_more, this)

                        learnMore.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val intent = Intent(this@MapsActivity, SpeciesActivity::class.java)

                                intent.putExtra("Species", species)

                                this@MapsActivity.startActivity(intent)
                            }
                        })

                        val speciesPopupTextView = customView.findViewById<TextView>(R.id.textView_species_popup)

                        if (language == "es") {
                            speciesPopupTextView.text = species.commonName_Es
                        }
                        else
                        {
                            speciesPopupTextView.text = species.commonName
                        }

                        val imageViewIcon = customView.findViewById<ImageView>(R.id.image_icon_species_popup)

                        Picasso.get().load(location.icon).into(imageViewIcon)

                        // A background drawable is set so that touches outside the window can
                        // dismiss it together with isOutsideTouchable.
                        popupWindow.setBackgroundDrawable(BitmapDrawable())

                        popupWindow.isOutsideTouchable = true

                        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.container))
                        // Centered over the container; beginDelayedTransition animates the layout
                        // change.
                        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.container), Gravity.CENTER, 0, 0)
                    }

                    return true
                }
                if (location.locationType == LocationType.Attractions.ordinal) {
                    mAnalyticsLogger.logAttraction(location.title)

                    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val customView = inflater.inflate(R.layout.attraction_popup_window, null)

                    // Full-screen dialog in the FullScreenDialog style; the close button dismisses
                    // it through AttractionCloseListener.
                    val attractionDialog = Dialog(this, R.style.FullScreenDialog)

                    val closeAttractionButton = customView.findViewById<Button>(R.id.attraction_close_button)
                    closeAttractionButton.setOnClickListener(AttractionCloseListener(attractionDialog))

                    val closedTextView : TextView = customView.findViewById(R.id.attraction_closed_textView)

                    // Shows the closed notice only when the location is not available.
                    if (location.available) {
                        closedTextView.visibility = View.GONE
                    }
                    else {
                        closedTextView.visibility = View.VISIBLE
                    }

                    val gsonBuilder = GsonBuilder().disableHtmlEscaping()
                    val gson = gsonBuilder.create()

                    var content = location.content

                    // Some content arrives as JSON wrapped in single quotes. For example,
                    // '{"shortDescription":"<p>Open</p>"}' loses its first and last characters, is
                    // parsed into Content, and only <p>Open</p> is shown. Any other content is
                    // loaded as HTML directly.
                    if (content.startsWith("'{\"shortDescription\":")) {
                        val contentText = content.substring(1, content.length - 1)

                        var contentDto = gson.fromJson(contentText, Content::class.java)
                        content = contentDto.shortDescription
                    }

                    val webView = customView.findViewById<WebView>(R.id.attraction_web_view)

                    // The Spanish text is loaded as it is, without the shortDescription
                    // unwrapping.
                    if (language == "es") {
                        webView.loadData(location.content_Es, "text/html; charset=utf-8", "UTF-8")
                    }
                    else {
                        webView.loadData(content, "text/html; charset=utf-8", "UTF-8")
                    }

                    webView.settings.loadWithOverviewMode = true
                    webView.settings.javaScriptEnabled = true

                    webView.webViewClient = AttractionWebViewClient()

                    val seeScheduleButton = customView.findViewById<Button>(R.id.attraction_see_schedule_button)

                    // The schedule button only appears when the location asks for it, and it opens
                    // ScheduleActivity.
                    if (!location.showSchedule) {
                        seeScheduleButton.visibility = View.GONE
                    }
                    else {
                        seeScheduleButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val intent = Intent(this@MapsActivity, ScheduleActivity::class.java)

                                this@MapsActivity.startActivity(intent)
                            }
                        })
                    }

                    attractionDialog.setContentView(customView)
                    attractionDialog.show()

                    return true
                }
                // Shops and restaurants share one layout, and both are logged through
                // logRestaurant.
                if (location.locationType == LocationType.Shopping.ordinal || location.locationType == LocationType.Dining.ordinal) {

                    mAnalyticsLogger.logRestaurant(location.title)

                    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val customView = inflater.inflate(R.layout.shopping_popup_window, null)

                    val shoppingDialog = Dialog(this, R.style.FullScreenDialog)

                    val closeShoppingButton = customView.findViewById<Button>(R.id.shopping_close_button)
                    closeShoppingButton.setOnClickListener(ShoppingCloseListener(shoppingDialog))

                    val closedTextView : TextView = customView.findViewById(R.id.shopping_closed_textView)

                    if (location.available) {
                        closedTextView.visibility = View.GONE
                    }
                    else {
                        closedTextView.visibility = View.VISIBLE
                    }

                    val gsonBuilder = GsonBuilder().disableHtmlEscaping()
                    val gson = gsonBuilder.create()

                    var content = location.content

                    // Same quote-stripping and shortDescription extraction as for attractions.
                    if (content.startsWith("'{\"shortDescription\":")) {
                        val contentText = content.substring(1, content.length - 1)

                        var contentDto = gson.fromJson(contentText, Content::class.java)
                        content = contentDto.shortDescription
                    }

                    val webView = customView.findViewById<WebView>(R.id.shopping_web_view)

                    if (language == "es") {
                        webView.loadData(location.content_Es, "text/html; charset=utf-8", "UTF-8")
                    }
                    else {
                        webView.loadData(content, "text/html; charset=utf-8", "UTF-8")
                    }

                    webView.settings.loadWithOverviewMode = true
                    webView.settings.javaScriptEnabled = true

                    webView.webViewClient = ShoppingWebViewClient()

                    shoppingDialog.setContentView(customView)
                    shoppingDialog.show()

                    return true
                }
                else if (location.locationType == LocationType.Washroom.ordinal || location.locationType == LocationType.Label.ordinal) {
                    // Show no pop-up
                }
                else {
                    // Other types fall back to the marker's standard info window. This branch does
                    // not return, so it runs once per entry in markers before the final return.
                    clickedMarker.showInfoWindow()
                }
            }
        }

        // Always consumes the click, including for washrooms, labels and tags that match no
        // Location.
        return true
    }

    /**
     * Requests active locations with 30 s connect and read timeouts. The response goes, together
     * with this activity, to FetchJsonCallback on an OkHttp worker thread.
     */
    fun fetchJson() {
        val url = Constants.BASE_API_URL + "/Api/Locations?activeOnly=true"
        val request = Request.Builder().url(url).build()

        val client = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        client.newCall(request).enqueue(FetchJsonCallback(this))
    }

    /**
     * Downloads all species on OkHttp's worker thread and drops three entries by fixed id, so
     * marker taps never find them, before allSpecies is replaced on the UI thread.
     */
    fun fetchSpeciesJson() {
        val url = Constants.BASE_API_URL + "/api/Species"
        val request = Request.Builder().url(url).build()

        // Uses OkHttp's default timeouts, unlike the other requests here.
        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                val string = body?.string()
                println(string)

                val gson: Gson = GsonBuilder().create()

                // The array is copied into a mutable list so that removeAll can run on it; the UI
                // thread, which reads allSpecies on marker taps, gets it once it is complete. An error
                // status or a body that is no species array leaves allSpecies as a failed request does.
                val species = gson.fromReply(response, string, Array<Species>::class.java)?.toMutableList() ?: return

                species.removeAll {
                    it.id.equals("80ab9e42-01f3-4c96-8f01-6884fbcd4c95") ||
                            it.id.equals("93a7ede3-9731-4ca6-9a1f-884d2d23400a") ||
                            it.id.equals("2fd27e16-55fa-406a-ba83-6f58eaf32b81")
                }
                runOnUiThread { allSpecies = species }
            }

            override fun onFailure(call: Call, e: IOException) {
                println("Failed to execute locations request")
            }
        })
    }

    /**
     * Asks only when neither fine nor coarse location is granted, and only on API 23 and later,
     * where runtime permissions exist. Request code 200 gets no handling beyond the default.
     */
    private fun checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this@MapsActivity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@MapsActivity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(locationPerms, 200)
            }
        }
    }

    /**
     * Delegates to the default. Location updates start from onResume or the settings check, not
     * from this result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Receives the outcome of the settings resolution started in createLocationRequest. On OK,
     * updates start; any other result leaves them off.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {
                locationUpdateState = true
                startLocationUpdates()
            }
        }
    }

    /**
     * Stops updates while paused and clears locationUpdateState, so onResume starts them again.
     */
    override fun onPause() {
        super.onPause()

        fusedLocationClient.removeLocationUpdates(locationCallback)
        locationUpdateState = false
    }

    /**
     * Every resume asks the server to refresh the map and removes the transition animation.
     */
    override fun onResume() {
        super.onResume()

        refreshMap()

        this.overridePendingTransition(0, 0)

        if(!locationUpdateState) {
            startLocationUpdates()
        }
    }

    /**
     * Only sends when a stored MobileUser with a non-empty id exists; the id is appended to the
     * request path.
     */
    private fun refreshMap() {
        val builder = GsonBuilder()

        val gson = builder.create()

        val mobileUser = gson.fromJson(mPreferences.getString("MobileUser", ""), MobileUser::class.java)

        if (mobileUser != null && !mobileUser.mobileUserId.isNullOrEmpty()) {
            val url = Constants.BASE_API_URL + "/api/refreshmap/" + mobileUser.mobileUserId

            val request = Request.Builder().url(url).build()

            val client = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            client.newCall(request).enqueue(RefreshMapCallback(this))
        }
    }

    /**
     * Checks fine location only. Without it, it requests that permission with
     * LOCATION_PERMISSION_REQUEST_CODE and returns, so updates begin on a later call once the
     * permission is granted.
     */
    private fun startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE)
            return
        }

        // Delivers fixes to locationCallback on the main looper.
        fusedLocationClient.requestLocationUpdates(locationRequest,
            locationCallback,
            Looper.getMainLooper())

        if (::mMap.isInitialized) {
            // Turns off the built-in location layer and button, because the activity draws its own
            // position marker and has its own location button.
            mMap.isMyLocationEnabled = false
            mMap.uiSettings.isMyLocationButtonEnabled = false
        }

    }

    /**
     * Sets up updates every 10 s, no faster than every 5 s, at high accuracy, then checks that
     * device settings allow them. Success starts updates at once. A resolvable failure opens the
     * system dialog, whose answer returns to onActivityResult with REQUEST_CHECK_SETTINGS.
     */
    private fun createLocationRequest() {
        locationRequest = LocationRequest().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            locationUpdateState = true
            startLocationUpdates()
        }
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {

                try {
                    // If the dialog cannot be launched, the error is dropped and updates stay off
                    // until the next resume.
                    e.startResolutionForResult(this@MapsActivity, REQUEST_CHECK_SETTINGS)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error
                }
            }
        }
    }

    /**
     * Compares the latest fix with zooBounds and the stored inPark flag. On entering, it stores
     * inPark true, moves the Firebase subscription from NonPark to Park, shows a toast, logs a
     * track point and PUTs the user. While staying inside, it logs a track point for each fix. On
     * leaving, it stores false, moves back to NonPark, shows a toast and PUTs the user. Outside
     * the park and not marked in, or with no stored user, nothing happens.
     */
    private fun checkWithinPark() {

        val isInZoo = zooBounds.contains(LatLng(lastLocation.latitude, lastLocation.longitude))

        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.create()
        var mobileUser = gson.fromJson(mPreferences.getString("MobileUser", ""), MobileUser::class.java)

        if (isInZoo && mobileUser != null && !mobileUser.inPark) {

            mobileUser.inPark = true
            val mobileUserJson = gson.toJson(mobileUser)

            // commit writes synchronously. updateMobileUser sends the stored JSON rather than the
            // object, so it already sees inPark true.
            mEditor!!.putString("MobileUser", mobileUserJson)
            mEditor!!.commit()

            firebaseMessaging.subscribeToTopic("Park")
                .addOnCompleteListener(ParkSubscribeListener())

            firebaseMessaging.unsubscribeFromTopic("NonPark")
                .addOnCompleteListener(NonParkUnsubscribeListener())

            // When called from the location callback this is already the main thread, so
            // runOnUiThread shows the toast at once.
            runOnUiThread(Runnable {
                Toast.makeText(this,  LocaleStringHelper.localeStringResource(R.string.now_in_park_text, this@MapsActivity), Toast.LENGTH_LONG).show()
            })

            var client = OkHttpClient().newBuilder().build()

            // The track point and the user update go out as two separate asynchronous requests.
            this.logMobileUserTrack(client, lastLocation.latitude, lastLocation.longitude)

            updateMobileUser(client, mobileUser);

        }
        else if (isInZoo && mobileUser != null && mobileUser.inPark) {
            // While the user is already marked in, each fix adds one track point, at roughly the
            // requested 5 to 10 s rate.
            var client = OkHttpClient().newBuilder().build()

            this.logMobileUserTrack(client, lastLocation.latitude, lastLocation.longitude)

        }
        else if (!isInZoo && mobileUser != null && mobileUser.inPark) {
            // Same write-before-upload order as on entry, so the PUT carries inPark false.
            mobileUser.inPark = false
            val mobileUserJson = gson.toJson(mobileUser)

            mEditor!!.putString("MobileUser", mobileUserJson)
            mEditor!!.commit()

            firebaseMessaging.subscribeToTopic("NonPark")
                .addOnCompleteListener(NonParkSubscribeListener())

            firebaseMessaging.unsubscribeFromTopic("Park")
                .addOnCompleteListener(ParkUnsubscribeListener())

            runOnUiThread(Runnable {
                Toast.makeText(this,  LocaleStringHelper.localeStringResource(R.string.now_out_of_park_text, this@MapsActivity), Toast.LENGTH_LONG).show()
            })

            var client = OkHttpClient().newBuilder().build()

            updateMobileUser(client, mobileUser);

        }
    }

    private fun updateMarkerOnMap(location: LatLng) {

    }

    /**
     * Posts JSON such as {"mobileUserId":…,"latitude":39.75,"longitude":-104.95}, built from the
     * stored user's id and the given coordinates; with no stored user nothing is sent.
     */
    private fun logMobileUserTrack(client: OkHttpClient, latitude: Double, longitude: Double) {
        val gsonBuilder = GsonBuilder()

        val gson = gsonBuilder.create()

        val mobileUserJson = mPreferences.getString("MobileUser", "")

        val mobileUser = gson.fromJson(mobileUserJson, MobileUser::class.java)

        if (mobileUser != null) {
            val jObj = JSONObject()
            jObj.put("mobileUserId", mobileUser.mobileUserId)
            jObj.put("latitude", latitude)
            jObj.put("longitude", longitude)

            val mobileUserTrackJson = jObj.toString()

            val MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = mobileUserTrackJson.toRequestBody(MEDIA_TYPE)

            val request =
                Request.Builder().url(Constants.BASE_API_URL + "/api/mobileusertrack")
                    .post(body).build()

            client.newCall(request).enqueue(MobileUserTrackCallback())
        }
    }

    /**
     * PUTs the MobileUser JSON as stored in preferences to a path ending with the passed user's
     * id. Callers write the changed user first, so the body carries the new inPark value.
     */
    private fun updateMobileUser(client: OkHttpClient, mobileUser: MobileUser?) {
        if (mobileUser == null) {
            return
        }

        val url = Constants.BASE_API_URL + "/api/mobileuser/" + mobileUser.mobileUserId

        var mobileUserJson = mPreferences.getString("MobileUser", "")!!

        val MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
        var body = mobileUserJson.toRequestBody(MEDIA_TYPE)

        val request = Request.Builder()
            .url(url)
            .put(body)
            .build()

        client.newCall(request).enqueue(MobileUserUpdateCallback())
    }

    /**
     * On ON_STOP events, marks the stored user as out of the park, moves the subscription to
     * NonPark and PUTs the user, whatever the current position. The next fix inside the bounds
     * then counts as entering again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {

        var builder = GsonBuilder()

        var gson = builder.create()

        var mobileUser = gson.fromJson(mPreferences.getString("MobileUser", ""), MobileUser::class.java)

        if (mobileUser != null) {
            mobileUser.inPark = false
        }

        val mobileUserJson = gson.toJson(mobileUser)

        mEditor!!.putString("MobileUser", mobileUserJson)
        mEditor!!.commit()

        firebaseMessaging.subscribeToTopic("NonPark")
            .addOnCompleteListener(NonParkSubscribeListener())

        firebaseMessaging.unsubscribeFromTopic("Park")
            .addOnCompleteListener(ParkUnsubscribeListener())

        var client = OkHttpClient().newBuilder().build()

        updateMobileUser(client, mobileUser)
    }

    /**
     * Each tab starts its activity without a transition and returns true, so the item is shown as
     * selected; unknown ids return false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val intent = Intent(this@MapsActivity, MainActivity::class.java)
                startActivity(intent)

                // Disable switch transition
                this@MapsActivity.overridePendingTransition(0, 0)

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                // The map tab reorders this activity to the front instead of creating another,
                // which delivers the intent to onNewIntent.
                val mapsIntent = Intent(this@MapsActivity, MapsActivity::class.java)
                mapsIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivityIfNeeded(mapsIntent, 0)

                // Disable switch transition
                this@MapsActivity.overridePendingTransition(0, 0)

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                val animalListIntent = Intent(this@MapsActivity, SpeciesGridActivity::class.java)
                startActivity(animalListIntent)

                // Disable switch transition
                this@MapsActivity.overridePendingTransition(0, 0)

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val eventsIntent = Intent(this@MapsActivity, ScheduleActivity::class.java)
                startActivity(eventsIntent)

                // Disable switch transition
                this@MapsActivity.overridePendingTransition(0, 0)

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_account -> {
                // My account goes to MembershipActivity when LoginHelper reports a login,
                // otherwise to LoginActivity.
                var intent = if (LoginHelper.isLoggedIn(this@MapsActivity)) {
                    Intent(this@MapsActivity, MembershipActivity::class.java)
                } else {
                    Intent(this@MapsActivity, LoginActivity::class.java)
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)

                // Disable switch transition
                this@MapsActivity.overridePendingTransition(0, 0)

                return@OnNavigationItemSelectedListener true
            }
        }

        return@OnNavigationItemSelectedListener false
    }

    /**
     * Picasso Target that replaces a marker's icon with a downloaded bitmap. equals and hashCode
     * follow the wrapped marker, so two wrappers of the same marker count as one entry in a list
     * and as the same Target to Picasso.
     */
    inner class PicassoMarker(internal var mMarker: Marker) : Target {

        override fun hashCode(): Int {
            return mMarker.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (other is PicassoMarker) {
                return mMarker == other.mMarker
            } else {
                return false
            }
        }

        override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
            // A failed image load removes the marker from the map.
            mMarker.remove()
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            try {
                // Any exception from setIcon is discarded, and the marker keeps its old icon.
                mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }catch(e : Exception) {
            }
        }
    }

    companion object {
        /**
         * Request codes: 1 for the fine-location prompt in startLocationUpdates, 2 for the
         * settings resolution read in onActivityResult.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
        private const val REQUEST_CHECK_SETTINGS = 2
    }
}
