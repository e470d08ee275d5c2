/*
 * Drives the schedule screen under Robolectric against the stub backend reached through AppTest.
 * It checks the today and upcoming lists, the failure states, a lifecycle round trip and Spanish
 * texts, then tests the date and HTML helpers directly. Each test launches ScheduleActivity, waits
 * with settle on a view condition, and then asserts on row views read through the helpers below.
 * Tests that break the backend do so before a launch, either by replacing a seed array in
 * backend.data or by setting the API url property, so only later launches see the change.
 */
package com.pelnevex.denverzoomobile

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ScheduleTest : AppTest() {
    /**
     * Only the rows the RecyclerView has laid out are returned, not the whole adapter list, so an
     * item below the screen is missing here until it is scrolled to.
     */
    private fun ScheduleActivity.rows() = findViewById<RecyclerView>(R.id.recyclerView_schedule).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    /**
     * Gives null for a hidden view, so a row without a cancelled label reads as null in the lists
     * compared below.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    /** The listed items' titles, on screen or below it: before 9:30 the upcoming list runs past the screen. */
    private fun ScheduleActivity.titles() = (findViewById<RecyclerView>(R.id.recyclerView_schedule).adapter as ScheduleAdapter?)?.schedules.orEmpty().map { it.ItemDescription }
    private fun ScheduleActivity.noEvents() = findViewById<View>(R.id.textView_no_events_found_schedule).visibility == View.VISIBLE

    @Test
    fun todayAndUpcomingListTheItemsAndLocationOpensTheMap() {
        val schedule = launch(ScheduleActivity::class.java).get()
        // A lambda so each call reads the drawables again and sees images that finished loading
        // after launch.
        val images = { schedule.rows().map { it.findViewById<ImageView>(R.id.imageView_schedule_image).drawable } }
        settle { images().size == 4 && images().all { it != null } }
        // The waited-for condition is asserted again, so the test fails if it never came true.
        assertTrue(images().size == 4 && images().all { it != null })
        val rows = schedule.rows()
        // The stub returns the day's items sorted by ScheduleStartDate, so rows come in start-time
        // order.
        assertEquals(listOf("Elephant Bath Time", "Penguin Feeding", "Lion Keeper Talk", "Red Panda Enrichment"), rows.map { it.text(R.id.textView_schedule_title) })
        // The today list shows only the time, while the upcoming list shows the full date (see the
        // check at the end).
        assertEquals(listOf("9:30 AM", "11:00 AM", "1:00 PM", "3:30 PM"), rows.map { it.text(R.id.textView_schedule_start_date) })
        assertEquals("Keepers feed the colony & answer questions.", rows[1].text(R.id.textView_item_comment)!!.trim())
        // Only the third item carries a visible cancelled label.
        assertEquals(listOf(null, null, "Cancelled", null), rows.map { it.text(R.id.textView_cancelled_schedule) })
        rows[0].findViewById<View>(R.id.button_location).performClick()
        val map = nextStarted(schedule)!!
        assertEquals(MapsActivity::class.java.name, map.component!!.className)
        // The location button passes the item's coordinates to MapsActivity as a LatLng extra.
        assertEquals(LatLng(39.7489, -104.9502), map.getParcelableExtra<LatLng>("LatLng"))

        schedule.findViewById<View>(R.id.radioButton_upcoming_schedule).performClick()
        settle { "Carousel Story Hour" in schedule.titles() }
        // Scrolling to the item makes its row laid out, so its start date view can be read.
        schedule.findViewById<RecyclerView>(R.id.recyclerView_schedule).scrollToPosition(schedule.titles().indexOf("Carousel Story Hour"))
        settle { schedule.rows().any { it.text(R.id.textView_schedule_title) == "Carousel Story Hour" } }
        // The expected text is built from the seed rather than written out, because seed dates are
        // filled in relative to today.
        val start = backend.data["schedule"].asJsonArray.map { it.asJsonObject }.first { it["ScheduleDetailKey"].asInt == 206 }["ScheduleStartDate"].asString
        // For example, "2021-03-05T14:30:00" becomes "05 Mar 2021 2:30 PM"; Locale.US keeps the
        // month name and AM/PM in English.
        val shown = LocalDateTime.parse(start).format(DateTimeFormatter.ofPattern("dd MMM yyyy h:mm a", Locale.US))
        assertTrue(schedule.rows().any { it.text(R.id.textView_schedule_start_date) == shown })
    }

    @Test
    fun noItemsOrNoBackendShowNoEventsFound() {
        // Replacing the array makes the stub answer 200 with an empty list.
        backend.data.add("schedule", JsonArray())
        val empty = launch(ScheduleActivity::class.java).get()
        settle { empty.noEvents() }
        assertEquals("No events found", empty.findViewById<TextView>(R.id.textView_no_events_found_schedule).text.toString())
        // No server answers at port 1, so this launch gets no reply at all.
        System.setProperty("denverzoo.api.url", "http://127.0.0.1:1")
        val offline = launch(ScheduleActivity::class.java).get()
        settle { offline.noEvents() }
        assertTrue(offline.noEvents())
    }

    @Test
    fun anErrorOrEmptyReplyShowsNoEventsFound() {
        backend.data.add("schedule", JsonPrimitive(1)) // 400 with an error JSON
        val error = launch(ScheduleActivity::class.java).get()
        settle { error.noEvents() }
        System.setProperty("denverzoo.api.url", backend.url + "/none") // 404, empty body
        val empty = launch(ScheduleActivity::class.java).get()
        settle { empty.noEvents() }
        for (screen in listOf(error, empty)) {
            assertTrue(screen.noEvents())
            // The spinner must also be hidden after a failed load, not just the no-events text
            // shown.
            assertEquals(View.GONE, screen.findViewById<View>(R.id.schedule_progress).visibility)
        }
    }

    @Test
    fun upcomingStaysListedWhenTheScreenComesBack() {
        val controller = launch(ScheduleActivity::class.java)
        val schedule = controller.get()
        // Waiting for today's rows first lets the initial load finish before the tab switch.
        settle { schedule.rows().size == 4 }
        schedule.findViewById<View>(R.id.radioButton_upcoming_schedule).performClick()
        val upcoming = { "Carousel Story Hour" in schedule.titles() }
        settle(done = upcoming)
        // Takes the same activity through a stop and back, without recreating it.
        controller.pause().stop().restart().resume()
        val progress = schedule.findViewById<View>(R.id.schedule_progress)
        settle { progress.visibility == View.GONE }
        // The further wait gives any reload started on resume time to finish, so the checks below
        // would catch a flip back to today.
        settle(500)
        assertEquals(View.GONE, progress.visibility)
        assertTrue(upcoming())
    }

    @Test
    fun spanishAsksForSpanishText() {
        // With "es" the app asks for Spanish, and the stub then returns each item's _Es fields in
        // place of the English ones.
        prefs.edit().putString("Language", "es").commit()
        val schedule = launch(ScheduleActivity::class.java).get()
        settle { schedule.rows().size == 4 }
        assertEquals("Hora del baño de los elefantes", schedule.rows()[0].text(R.id.textView_schedule_title))
    }

    @Test
    fun datesFormatOrGiveEmptyAndHtmlIsStripped() {
        assertEquals("05 Mar 2021 2:30 PM", DateHelper("2021-03-05T14:30:00").parseWebServiceString())
        assertEquals("2:30 PM", DateHelper("2021-03-05T14:30:00").parseWebServiceStringTime())
        // A date without a time yields an empty string instead of an error.
        assertEquals("", DateHelper("2021-03-05").parseWebServiceString())
        assertEquals("", DateHelper("").parseWebServiceStringTime())
        // Tags are removed and the &amp; entity is decoded; the result is trimmed before
        // comparing.
        assertEquals("Fish & chips at noon", HtmlHelper().stripHtml("<p>Fish &amp; <b>chips</b> at <i>noon</i></p>").trim())
    }
}
