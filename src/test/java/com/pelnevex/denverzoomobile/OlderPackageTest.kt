/*
 * Tests the com.pelnevex.denverzoo screens by building them directly with Robolectric and the app
 * theme. The screens covered are schedule, species grid, tickets, ticket scroll, account and
 * animal. Before each test, uncaught exceptions from other threads are redirected into crashes,
 * and after it the previous handler is put back and any server started by serve is stopped. Tests
 * feed error statuses, empty bodies and partial records, then use pointAppHere to switch to the
 * backend. They check that spinners hide, empty-state texts show and no crash was recorded.
 */
package com.pelnevex.denverzoomobile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelnevex.denverzoo.AccountActivity
import com.pelnevex.denverzoo.Animal
import com.pelnevex.denverzoo.AnimalActivity
import com.pelnevex.denverzoo.SaleCustomViewHolder
import com.pelnevex.denverzoo.ScheduleActivity
import com.pelnevex.denverzoo.ScheduleAdapter
import com.pelnevex.denverzoo.Species
import com.pelnevex.denverzoo.SpeciesAnimalCustomViewHolder
import com.pelnevex.denverzoo.SpeciesGridActivity
import com.pelnevex.denverzoo.TicketScrollActivity
import com.pelnevex.denverzoo.TicketsActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The older package's screens (com.pelnevex.denverzoo), which no manifest entry or screen starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class OlderPackageTest : AppTest() {
    /**
     * Written from network threads and read from the test thread, hence the copy-on-write list.
     */
    private val crashes = CopyOnWriteArrayList<Throwable>()
    /**
     * Captured when the test instance is built, before recordCrashes replaces the handler, so
     * stopServer can restore it.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    private var server: HttpServer? = null

    // An exception on a network thread ends the app on a device; here it is recorded.
    @Before fun recordCrashes() = Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    /**
     * The handler is restored even when no server was started, because server is then null and
     * only the restore runs.
     */
    @After fun stopServer() { server?.stop(0); Thread.setDefaultUncaughtExceptionHandler(handler) }

    /** Built with the app's action-bar theme, which a manifest entry would give these screens. */
    private fun <T : Activity> older(type: Class<T>, intent: Intent = Intent(app, type)) =
        Robolectric.buildActivity(type, intent).also { it.get().setTheme(R.style.AppTheme) }.setup()

    /** Points the app's base address at a server that answers every call with [code] and [body]. */
    private fun serve(code: Int, body: String) {
        // A second call stops the previous server, so only the newest one keeps a port open.
        server?.stop(0)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path gets the same status and body. An empty body is sent with length -1,
            // meaning no body, and any other body with its byte length.
            createContext("/") { x -> body.toByteArray().let { x.sendResponseHeaders(code, if (it.isEmpty()) -1 else it.size.toLong()); x.responseBody.use { o -> o.write(it) } } }
            start()
        }
        System.setProperty("denverzoo.api.url", "http://127.0.0.1:" + server!!.address.port)
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /** The listed items' titles, on screen or below it: before 9:30 the upcoming list runs past the screen. */
    private fun ScheduleActivity.titles() = (findViewById<RecyclerView>(R.id.recyclerView_schedule).adapter as ScheduleAdapter?)?.schedules.orEmpty().map { it.ItemDescription }

    @Test
    fun scheduleShowsNoEventsOnAnErrorOrEmptyReplyAndKeepsUpcomingOnReturn() {
        // A 500 with a JSON error body and a 200 with no body must both end with the spinner
        // hidden and the no-events text shown.
        for ((code, body) in listOf(500 to "{\"error\":1}", 200 to "")) {
            serve(code, body)
            val schedule = older(ScheduleActivity::class.java).get()
            settle { !schedule.shown(R.id.schedule_progress) }
            assertTrue(schedule.shown(R.id.textView_no_events_found_schedule) && !schedule.shown(R.id.schedule_progress))
        }
        backend.pointAppHere()
        val controller = older(ScheduleActivity::class.java)
        val schedule = controller.get()
        // The item is only expected in the upcoming list. After a stop and restart it must still
        // be listed and the spinner must not stay up.
        schedule.findViewById<View>(R.id.radioButton_upcoming_schedule).performClick()
        settle { "Carousel Story Hour" in schedule.titles() }
        controller.pause().stop().restart().resume()
        settle { !schedule.shown(R.id.schedule_progress) }
        assertTrue("Carousel Story Hour" in schedule.titles() && !schedule.shown(R.id.schedule_progress))
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun speciesGridSurvivesBadRepliesSearchesEarlyAndOpensTheShownSpecies() {
        for ((code, body) in listOf(500 to "{\"error\":1}", 200 to "")) {
            serve(code, body)
            older(SpeciesGridActivity::class.java)
            // Each bad reply is given up to 2000 ms to throw, and the settle ends early once a
            // crash is recorded. The crash list checked after the search covers both rounds.
            settle(2000) { crashes.isNotEmpty() }
        }
        // No species have loaded yet when the search is typed.
        older(SpeciesGridActivity::class.java).get().findViewById<EditText>(R.id.editText_species_search).setText("lion")
        assertEquals(listOf<Throwable>(), crashes)

        backend.pointAppHere()
        val controller = older(SpeciesGridActivity::class.java)
        val grid = controller.get().findViewById<GridView>(R.id.species_grid)
        // The backend serves four species, and the search for lion must leave exactly one.
        settle { grid.adapter?.count == 4 }
        controller.get().findViewById<EditText>(R.id.editText_species_search).setText("lion")
        assertEquals(1, grid.adapter.count)
        // Back from a species, the screen shows the whole list again.
        controller.pause().stop().restart().resume()
        settle { grid.adapter.count == 4 }
        // After the restart, position 3 is the fourth species of the full list. The started screen
        // must get Red Panda, so the click reads the shown list rather than the earlier filtered
        // one.
        grid.performItemClick(null, 3, 3)
        assertEquals("Red Panda", nextStarted(controller.get())!!.getParcelableExtra<Species>("Species")!!.commonName)
    }

    @Test
    fun spanishGridShowsDefaultNamesOfSpeciesWithoutSpanishOnes() {
        prefs.edit().putString("Language", "es").commit()
        val grid = older(SpeciesGridActivity::class.java).get().findViewById<GridView>(R.id.species_grid)
        settle { grid.childCount == 4 }
        // With Spanish chosen, a species that has no Spanish name must show its default common
        // name.
        assertEquals("African Lion", grid.getChildAt(0).text(R.id.textView_species_name))
    }

    @Test
    fun ticketsShowNoPurchasesOnAnEmptyReplyAndSkipASaleWithoutDate() {
        prefs.edit().putString("id", "1001").commit()
        // The stand-in has no sales call: it answers 404 with an empty body.
        val empty = older(TicketsActivity::class.java).get()
        settle { !empty.shown(R.id.ticket_progress) }
        assertTrue(empty.shown(R.id.textView_no_purchases_found_tickets) && !empty.shown(R.id.ticket_progress))
        // Sale 1 has no SaleDate and must be skipped, so only sale 2 is listed and the adapter
        // holds one item.
        serve(200, "[{\"SaleKey\":\"1\"},{\"SaleKey\":\"2\",\"SaleDate\":\"2099-01-01T10:00:00\",\"SaleAmount\":\"10\"}]")
        val rv = older(TicketsActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclerView_purchases)
        settle { rv.childCount > 0 }
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("2", rv.getChildAt(0).text(R.id.textView_sale_number_sale))
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun ticketScrollHidesTheSpinnerOnAnEmptyReply() {
        prefs.edit().putString("id", "1001").commit()
        val intent = Intent(app, TicketScrollActivity::class.java).putExtra(SaleCustomViewHolder.SALE_KEY, "1")
        val empty = older(TicketScrollActivity::class.java, intent).get() // 404, empty body
        settle { !empty.shown(R.id.ticket_scroll_progress) }
        assertTrue(!empty.shown(R.id.ticket_scroll_progress))
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun accountWithoutStoredContactAndAnimalWithoutBirthDateOpen() {
        // With no contact stored, the account screen must open with an empty name rather than
        // fail.
        assertEquals("", older(AccountActivity::class.java).get().window.decorView.text(R.id.textView_name_account))
        // An empty birthDate must leave the age text empty while the animal's name still shows.
        val animal = Gson().fromJson("{\"name\":\"Chandra\",\"birthDate\":\"\",\"mediaName\":\"chandra.jpg\"}", Animal::class.java)
        val screen = older(AnimalActivity::class.java, Intent(app, AnimalActivity::class.java).putExtra(SpeciesAnimalCustomViewHolder.ANIMAL_KEY, animal)).get()
        assertEquals("Chandra", screen.window.decorView.text(R.id.textView_animal_animal_name))
        assertEquals("", screen.window.decorView.text(R.id.textView_animal_age))
    }
}
