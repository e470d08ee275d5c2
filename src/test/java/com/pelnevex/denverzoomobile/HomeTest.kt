/*
 * Tests the home screen. It checks that the first start stores the registered mobile user's id,
 * that the slideshow advances and stops once the screen is destroyed, and that the language
 * buttons store a code and reopen the screen with translated labels. It also checks that each
 * bottom tab starts its screen. uncaughtDuring swaps the process-wide default uncaught-exception
 * handler for one that collects throwables, restores the previous handler afterwards, and returns
 * what it gathered. This lets tests assert that network failures throw nothing on other threads.
 */
package com.pelnevex.denverzoomobile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** What the app's other threads (OkHttp's) throw while [block] runs: on a device, each one ends the app. */
fun uncaughtDuring(block: () -> Unit): List<Throwable> {
    // The list is copy-on-write because the handler runs on whichever thread throws, while the
    // test thread reads the list afterwards.
    val thrown = CopyOnWriteArrayList<Throwable>()
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
    // Restoring in finally keeps a failing block from leaving the collecting handler installed for
    // later tests.
    try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    return thrown
}

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * Reads the bottom navigation's item titles in menu order, so a comparison checks both the
     * labels and their order.
     */
    private fun tabs(a: Activity) = a.findViewById<BottomNavigationView>(R.id.navigation).menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    @Test
    fun firstStartStoresTheMobileUserAndTheSlideshowAdvances() {
        val home = launch(MainActivity::class.java).get()
        // The id is in preferences only once the mobile-user request has completed. The backend
        // must then hold exactly one user, and that user's id must match.
        settle { prefs.getString("id", "")!!.isNotEmpty() }
        assertEquals(backend.users.values.single()["id"].asString, prefs.getString("id", ""))
        settle(500)
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        // The pager has five pages, and after the extra 500 ms it must have moved past the first
        // one.
        assertTrue(pager.currentItem >= 1)
    }

    @Test
    fun languageButtonsStoreTheLanguageAndTheScreenComesBackInIt() {
        val home = launch(MainActivity::class.java).get()
        home.findViewById<View>(R.id.button_slideshow_spanish).performClick()
        assertEquals("es", prefs.getString("Language", ""))
        // The language click starts a new MainActivity, and launching with that started intent
        // shows the screen as it comes back in Spanish.
        val spanish = launch(MainActivity::class.java, nextStarted(home)!!).get()
        assertEquals("Inglés", spanish.findViewById<Button>(R.id.button_slideshow_english).text.toString())
        assertEquals(listOf("Inicio", "Mapa", "Animales", "Horario", "Mi cuenta"), tabs(spanish))
        spanish.findViewById<View>(R.id.button_slideshow_english).performClick()
        assertEquals("en", prefs.getString("Language", ""))
        assertEquals(listOf("Home", "Map", "Animals", "Schedule", "My account"), tabs(launch(MainActivity::class.java, nextStarted(spanish)!!).get()))
    }

    @Test
    fun eachTabOpensItsScreenAndTheAccountTabFollowsTheSignIn() {
        val home = launch(MainActivity::class.java).get()
        // Clicks a tab, then strips the leading dot from the started activity's short class name
        // so it compares as a plain class name.
        fun open(tab: Int) = home.findViewById<View>(tab).performClick().let { nextStarted(home)!!.component!!.shortClassName.removePrefix(".") }
        assertEquals(listOf("MainActivity", "MapsActivity", "SpeciesGridActivity", "ScheduleActivity", "LoginActivity"),
            listOf(R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_animals, R.id.navigation_schedule, R.id.navigation_my_account).map(::open))
        // With a contact key stored, the account tab must open the membership screen instead of
        // sign-in.
        prefs.edit().putInt(Constants.Preferences.CONTACT_KEY, 5001).commit()
        assertEquals("MembershipActivity", open(R.id.navigation_my_account))
    }

    /** Labels follow the stored language (English when none is stored), not the device's. */
    @Test
    @Config(qualifiers = "es")
    fun labelsIgnoreTheDeviceLanguage() {
        assertEquals("Home", LocaleStringHelper.localeStringResource(R.string.title_home, app))
    }

    /** The language chosen on Home also reaches the labels that layouts hold, such as the map's buttons. */
    @Test
    fun spanishChosenOnHomeReachesTheMapButtons() {
        launch(MainActivity::class.java).get().findViewById<View>(R.id.button_slideshow_spanish).performClick()
        val map = launch(MapsActivity::class.java).get()
        assertEquals("Atracciones", map.findViewById<Button>(R.id.map_attractions_button).text.toString())
        launch(MainActivity::class.java).get().findViewById<View>(R.id.button_slideshow_english).performClick()
        assertEquals("Attractions", launch(MapsActivity::class.java).get().findViewById<Button>(R.id.map_attractions_button).text.toString())
    }

    @Test
    fun aClosedHomeStopsItsSlideshow() {
        val home = launch(MainActivity::class.java)
        val pager = home.get().findViewById<ViewPager>(R.id.viewPager)
        home.pause().stop().destroy()
        // Idling 11 s on the main looper would move a running slideshow. The page staying at 0
        // shows that the destroyed screen left no timer posting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(0, pager.currentItem)
    }

    /** An error status with an empty body stores no mobile user, as a failed request does. */
    @Test
    fun anErrorReplyToTheMobileUserRequestStoresNothing() {
        System.setProperty(BackendStub.API_PROPERTY, backend.url + "/none")   // unknown paths answer 404, empty
        assertEquals(emptyList<Throwable>(), uncaughtDuring { launch(MainActivity::class.java); settle(1500) })
        assertEquals("", prefs.getString("id", ""))
    }
}
