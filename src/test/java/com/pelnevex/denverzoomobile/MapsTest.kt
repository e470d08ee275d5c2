/*
 * Tests the map screen under Robolectric against the data served by BackendStub. It covers
 * category filtering of markers, the pop-ups and dialogs a marker opens, camera moves from intent
 * extras and the location button, and the offline image when the backend cannot be reached. It
 * also covers in-park tracking, which updates the stored user, the messaging topics and the
 * backend. Every test starts with the analytics events and messaging topics cleared. open waits
 * until the activity holds 16 markers and its species list. fix delivers a simulated GPS location
 * and advances the clock, and grant gives the location permissions that the location and tracking
 * tests need.
 */
package com.pelnevex.denverzoomobile

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import java.time.Duration

/** The map screen: markers and their pop-ups, camera focus, offline map, in-park tracking. */
@RunWith(RobolectricTestRunner::class)
class MapsTest : AppTest() {
    /**
     * Getters rather than stored values, so each read goes back to the current analytics and
     * messaging instances.
     */
    private val events get() = FirebaseAnalytics.getInstance(app).events
    private val topics get() = FirebaseMessaging.getInstance().topics
    private val entrance = LatLng(39.750255, -104.948899)

    /**
     * Both records are cleared before each test so its assertions see only that test's events and
     * topic changes.
     */
    @Before
    fun clearRecords() {
        events.clear()
        topics.clear()
    }

    /**
     * Reads the GoogleMap held by the map fragment, so tests can inspect its markers and camera
     * position directly.
     */
    private val MapsActivity.map: GoogleMap get() = (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
    /**
     * Calls the activity's marker-click handler with the first marker of that title, without a
     * touch on the map view.
     */
    private fun MapsActivity.tap(title: String) = onMarkerClick(map.markers.first { it.title == title })
    /**
     * The resource id the view's background drawable was created from, used to tell the enabled
     * and disabled button icons apart.
     */
    private fun MapsActivity.background(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId
    /**
     * The HTML string most recently passed to the dialog's WebView through loadData.
     */
    private fun Dialog.web(id: Int) = shadowOf(findViewById<WebView>(id)).lastLoadData.data

    /** Launches the map and waits for its markers and species. */
    private fun open(intent: Intent = Intent(app, MapsActivity::class.java)): ActivityController<MapsActivity> =
        launch(MapsActivity::class.java, intent).also { c -> settle { c.get().markers.size == 16 && c.get().allSpecies != null } }

    /** A location fix; the clock then passes the request's 10 s interval so the next fix is delivered too. */
    private fun fix(latitude: Double, longitude: Double) {
        val fix = android.location.Location(LocationManager.GPS_PROVIDER)
        fix.latitude = latitude
        fix.longitude = longitude
        fix.time = System.currentTimeMillis()
        // The location is stamped with both the wall clock and the elapsed-realtime clock of the
        // moment it is sent.
        fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling 11 s moves past the 10 s request interval, so a later call to fix is delivered as
        // well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
    }

    /**
     * Both fine and coarse location are granted before the map opens in the tests that read
     * locations.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun markersFilterByCategoryAndOpenTheirPopUps() {
        val map = open().get()
        // Only locations marked active become markers, in the backend's order, each tagged with
        // its location id.
        val active = backend.data["locations"].asJsonArray.map { it.asJsonObject }.filter { it["active"].asBoolean }
        assertEquals(active.map { it["id"].asString }, map.map.markers.map { it.tag })
        val dining = map.map.markers.filter { it.title in listOf("Savanna Café", "Lakeside Grill", "Polar Scoops") }

        // The dining button hides the three dining markers, leaving 13 of 16 visible, and switches
        // to the disabled icon. A second click shows every marker again with the normal icon.
        map.findViewById<View>(R.id.map_dining_button).performClick()
        assertTrue(dining.none { it.isVisible })
        assertEquals(13, map.map.markers.count { it.isVisible })
        assertEquals(R.drawable.map_icon_dining_disabled, map.background(R.id.map_dining_button))
        map.findViewById<View>(R.id.map_dining_button).performClick()
        assertTrue(map.map.markers.all { it.isVisible })
        assertEquals(R.drawable.map_icon_dining, map.background(R.id.map_dining_button))

        map.tap("Penguin Cove")
        // An animal marker opens a popup window rather than a dialog, so the popup is read from
        // the application's shadow.
        val popup = shadowOf(app).latestPopupWindow
        assertEquals("Humboldt Penguin", popup.contentView.findViewById<TextView>(R.id.textView_species_popup).text)
        popup.contentView.findViewById<View>(R.id.button_learn_more_species_popup).performClick()
        val species = nextStarted(map)!!
        assertEquals(SpeciesActivity::class.java.name, species.component!!.className)
        // The species screen receives the whole Species parcelable, and its id must be that of the
        // penguin marker's species.
        assertEquals("sp-penguin", species.getParcelableExtra<Species>("Species")!!.id)
        popup.contentView.findViewById<View>(R.id.species_popup_closeButton).performClick()
        assertFalse(popup.isShowing)

        map.tap("Wild Gifts")
        val shop = ShadowDialog.getLatestDialog()
        assertEquals("<p>Plush toys and souvenirs.</p>", shop.web(R.id.shopping_web_view))
        assertEquals(View.GONE, shop.findViewById<View>(R.id.shopping_closed_textView).visibility)
        shop.findViewById<View>(R.id.shopping_close_button).performClick()
        assertFalse(shop.isShowing)
        // Each analytics event is reduced to its name and its species or title parameter. Exactly
        // one event per opened pop-up is expected, in the order they were opened.
        assertEquals(listOf("ViewSpecies" to "Humboldt Penguin", "ViewRestaurant" to "Wild Gifts"),
            events.map { (name, params) -> name to (params!!.getString("species") ?: params.getString("title")) })
    }

    @Test
    fun attractionDialogUnwrapsShortDescriptionAndShowsClosedNoticeAndSchedule() {
        val map = open().get()
        map.tap("Conservation Carousel")
        val carousel = ShadowDialog.getLatestDialog()
        assertEquals("<p>Ride a hand-carved <b>animal</b>.</p>", carousel.web(R.id.attraction_web_view))
        // The carousel is open, so the closed notice is hidden and the schedule button starts the
        // schedule screen. The train below is closed, so the notice shows and the button is
        // hidden.
        assertEquals(View.GONE, carousel.findViewById<View>(R.id.attraction_closed_textView).visibility)
        carousel.findViewById<View>(R.id.attraction_see_schedule_button).performClick()
        assertEquals(ScheduleActivity::class.java.name, nextStarted(map)!!.component!!.className)
        carousel.findViewById<View>(R.id.attraction_close_button).performClick()
        assertFalse(carousel.isShowing)

        map.tap("Pioneer Train")
        val train = ShadowDialog.getLatestDialog()
        assertEquals("<p>A loop around the park.</p>", train.web(R.id.attraction_web_view))
        assertEquals(View.VISIBLE, train.findViewById<View>(R.id.attraction_closed_textView).visibility)
        assertEquals(View.GONE, train.findViewById<View>(R.id.attraction_see_schedule_button).visibility)

        // Spanish content is loaded as stored.
        prefs.edit().putString("Language", "es").commit()
        // The language is changed with the map already open, and the next dialog must already show
        // the Spanish text.
        map.tap("Conservation Carousel")
        assertEquals("<p>Monta un <b>animal</b> tallado a mano.</p>", ShadowDialog.getLatestDialog().web(R.id.attraction_web_view))
        // Each tap logs one ViewAttraction event, including the repeated carousel tap.
        assertEquals(listOf("Conservation Carousel", "Pioneer Train", "Conservation Carousel"),
            events.filter { it.first == "ViewAttraction" }.map { it.second!!.getString("title") })
    }

    @Test
    fun latLngAndSpeciesIdExtrasMoveTheCamera() {
        val point = LatLng(39.7489, -104.9502)
        // A LatLng extra must centre the camera on exactly that point at zoom 18.
        val controller = open(Intent(app, MapsActivity::class.java).putExtra("LatLng", point))
        val map = controller.get().map
        assertEquals(point, map.cameraPosition.target)
        assertEquals(18f, map.cameraPosition.zoom)

        // The species screen brings the open map to the front with the species id.
        controller.pause().stop()
        // REORDER_TO_FRONT brings the existing map forward and hands it the species id through
        // newIntent. The camera must then move to that species' location, still at zoom 18.
        controller.newIntent(Intent(app, MapsActivity::class.java).putExtra("SpeciesId", "sp-lion")
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).restart().resume()
        assertEquals(LatLng(39.7502, -104.9531), map.cameraPosition.target)
        assertEquals(18f, map.cameraPosition.zoom)
    }

    @Test
    fun locationButtonZoomsToAFixWithin600mOfTheCentreElseToTheEntrance() {
        grant()
        val activity = open().get()
        val button = activity.findViewById<View>(R.id.map_location_button)
        fix(39.7545, -104.951583)   // about 535 m north of the centre
        button.performClick()
        // Within 600 m of the centre the camera goes to the location itself and the button shows
        // its enabled icon. Beyond that the button sends the camera to the entrance.
        assertEquals(LatLng(39.7545, -104.951583), activity.map.cameraPosition.target)
        assertEquals(R.drawable.current_location_button_enabled, activity.background(R.id.map_location_button))
        fix(39.7555, -104.951583)   // about 645 m
        button.performClick()
        assertEquals(entrance, activity.map.cameraPosition.target)
    }

    @Test
    fun offlineMapShowsWithTheBackendDownAndTheLiveMapReturnsOnTheNextStart() {
        // Nothing is expected to listen on loopback port 1, so every request fails and the screen
        // must fall back to the offline image.
        System.setProperty(BackendStub.API_PROPERTY, "http://127.0.0.1:1")
        val controller = launch(MapsActivity::class.java)
        val map = controller.get()
        val offline = map.findViewById<View>(R.id.imageView_offline_map_map)
        settle { offline.visibility == View.VISIBLE }
        // The live map view, the card and the location button must all be hidden while the offline
        // image shows.
        val hidden = listOf(map.supportFragmentManager.findFragmentById(R.id.map)!!.requireView(),
            map.findViewById<View>(R.id.cardView), map.findViewById<View>(R.id.map_location_button))
        assertTrue(hidden.all { it.visibility == View.GONE })

        backend.pointAppHere()
        // With the backend reachable again, a stop and restart of the same activity must load the
        // 16 markers and show the hidden views again.
        controller.pause().stop().restart().resume()
        settle { map.markers.size == 16 }
        assertEquals(View.GONE, offline.visibility)
        assertTrue(hidden.all { it.visibility == View.VISIBLE })
        assertEquals(16, map.map.markers.size)
    }

    @Test
    fun fixesInsideAndOutsideTheParkUpdateTheUserTopicsAndBackend() {
        // The registered device's user id is used to look up its record in the backend.
        val id = Gson().fromJson(registerDevice(), MobileUser::class.java).mobileUserId!!
        val stored = { Gson().fromJson(prefs.getString("MobileUser", ""), MobileUser::class.java).inPark }
        val recorded = { backend.users[id]!!["inPark"].asBoolean }
        // Starting subscribed to NonPark shows that entering the park replaces that topic with
        // Park rather than adding Park beside it.
        topics.add("NonPark")
        grant()
        val controller = open()

        // A location inside the park must set inPark in the backend and in the stored MobileUser,
        // and switch the topic. It must also show the in-park toast and post exactly one track
        // carrying the user id and the coordinates as strings.
        fix(39.7495, -104.9515)
        settle { recorded() && backend.tracks.isNotEmpty() }
        assertTrue(stored())
        assertEquals(setOf("Park"), topics)
        assertEquals(app.getString(R.string.now_in_park_text), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(id, "39.7495", "-104.9515"), listOf("mobileUserId", "latitude", "longitude").map { backend.tracks.single()[it].asString })

        // A location outside the park must switch every record back and show the out-of-park
        // toast.
        fix(39.7600, -104.9515)
        settle { !recorded() }
        assertFalse(stored())
        assertEquals(setOf("NonPark"), topics)
        assertEquals(app.getString(R.string.now_out_of_park_text), ShadowToast.getTextOfLatestToast())

        fix(39.7495, -104.9515)
        settle { recorded() }
        // Stopping the screen while inside the park must mark the user as out of the park in the
        // backend, in preferences and in the topics.
        controller.pause().stop()
        settle { !recorded() }
        assertFalse(stored())
        assertEquals(setOf("NonPark"), topics)
    }

    @Test
    fun resumeRefetchesWhenTheSpeciesChangedWithoutDoublingMarkers() {
        val id = Gson().fromJson(registerDevice(), MobileUser::class.java).mobileUserId!!
        val controller = open()
        val map = controller.get().map
        val first = map.markers.first()
        // Flagging speciesChanged makes the next resume refetch. The first marker object must be
        // gone, so markers were replaced, and 16 must remain on both the map and the activity, so
        // the old ones were not kept.
        backend.users[id]!!.addProperty("speciesChanged", true)
        controller.pause().resume()
        settle { first !in map.markers && map.markers.size == 16 }
        // The extra 500 ms gives any second load time to finish, so doubled markers would show up
        // in the checks below.
        settle(500)
        assertFalse(first in map.markers)
        assertEquals(16, map.markers.size)
        assertEquals(16, controller.get().markers.size)
    }

    @Test
    fun trackingGoesOnAfterPauseAndResume() {
        val id = Gson().fromJson(registerDevice(), MobileUser::class.java).mobileUserId!!
        grant()
        // The pause and resume happen before any location is sent, and tracking must still deliver
        // the first location to the backend.
        open().pause().resume()
        fix(39.7495, -104.9515)
        settle { backend.users[id]!!["inPark"].asBoolean }
        assertTrue(backend.users[id]!!["inPark"].asBoolean)
    }

    /** A species reply with an error status and an empty body leaves the species unknown, as a failed request does. */
    @Test
    fun aSpeciesErrorLeavesTheMarkersWithoutAnimalPopUps() {
        backend.data.remove("species")   // the stand-in then answers 404, empty
        lateinit var map: MapsActivity
        // The activity is declared lateinit because it is assigned inside the lambda and read
        // after it.
        assertEquals(emptyList<Throwable>(), uncaughtDuring { map = launch(MapsActivity::class.java).get(); settle(1500) })
        // Markers still load without species, and allSpecies stays null, so animal markers have no
        // species to show.
        assertEquals(16, map.markers.size)
        assertEquals(null, map.allSpecies)
    }
}
