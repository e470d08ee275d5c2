/*
 * Tests the tickets list and the per-event ticket pager under Robolectric against the stub
 * backend's account tickets and cancel calls. openTickets signs in and waits for the two event
 * rows; openPager taps a row and launches TicketScrollActivity with the intent that tap started.
 * The texts helper flattens a view tree into its visible strings, so rows and pages are compared
 * as lists. Each cancel is a tap followed by confirm on the newest alert dialog, and its effect is
 * read from the UI and from backend.cancelledTickets. Failure tests change the stub's data or
 * point the API at a server returning a fixed body, and then expect the failure toasts.
 */
package com.pelnevex.denverzoomobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TicketsTest : AppTest() {
    /** The shown texts under [v], in layout order. */
    private fun texts(v: View): List<String> = when {
        // A hidden view drops out together with all its children, so only what the user sees is
        // compared.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        // Children are visited depth first in child order, which gives layout order for these rows
        // and pages.
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * One list of visible texts per laid-out row; the first entry is the event name.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { texts(getChildAt(it)) }

    /**
     * Must follow a tap that opened a confirmation dialog, as it clicks the positive button of the
     * latest one.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun openTickets(): RecyclerView {
        signIn()
        val list = launch(TicketsActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclerView_purchases)
        // The signed-in account has two upcoming events.
        settle { list.childCount == 2 }
        return list
    }

    /** Opens the ticket pager of [row] as its tap asks. */
    private fun openPager(list: RecyclerView, row: Int, recreate: Boolean = false): ViewPager {
        list.getChildAt(row).performClick()
        // The tap does not start the pager itself under Robolectric; its recorded intent is
        // launched here, and it is recreated on request to test restoring.
        val pager = launch(TicketScrollActivity::class.java, nextStarted(list.context as TicketsActivity)!!).apply { if (recreate) recreate() }.get()
        return pager.findViewById<ViewPager>(R.id.ticketViewPager).also { settle { it.childCount > 0 } }
    }

    private fun toastOf(tap: () -> Unit): String? {
        // Resetting first means the wait below is satisfied only by a toast from this tap.
        ShadowToast.reset()
        tap()
        confirm()
        settle { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Asks the adapter for the page's fragment and returns its view; requireView throws if the
     * fragment has no view yet.
     */
    private fun page(pager: ViewPager, i: Int) = (pager.adapter!!.instantiateItem(pager, i) as TicketFragment).requireView()

    @Test
    fun ticketsListByEventNewestFirstAndCancelAtTheBackend() {
        val list = openTickets()
        val rows = list.rows()
        // Events are newest first.
        assertEquals("Penguin Encounter", rows[0][0])
        assertEquals("Behind the Scenes: Elephants", rows[1][0])
        // Cancel only where every ticket of the event is cancelable.
        assertEquals(listOf(false, true), rows.map { "Cancel" in it })

        val pager = openPager(list, 1)
        assertEquals(2, pager.adapter!!.count)
        val first = page(pager, 0)
        // Entry 1 is the date and time, which moves with the seed's relative days, so it is left
        // out here and only its time is checked on the next line.
        assertEquals(listOf("Behind the Scenes: Elephants", "$24.95 Adult", "WP-7001", "Cancel"), texts(first).filterIndexed { i, _ -> i != 1 })
        assertTrue(texts(first)[1].endsWith("10:00 AM"))
        val qr = (first.findViewById<ImageView>(R.id.imageView_ticketbarcode_ticket).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The QR code is decoded from the bitmap's pixels and holds the ticket number without its
        // hyphen.
        assertEquals("WP7001", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        first.findViewById<View>(R.id.button_cancel_ticket).performClick()
        confirm()
        settle { pager.adapter!!.count == 1 }
        // The stub records every TicketKey it cancels, in order.
        assertEquals(listOf(7001), backend.cancelledTickets)
        // After the first ticket is cancelled, the remaining ticket moves to page 0.
        assertEquals("WP-7002", texts(page(pager, 0))[3])

        list.getChildAt(1).findViewById<View>(R.id.button_cancel_tickets).performClick()
        confirm()
        settle { list.childCount == 1 }
        // 7001 is already inactive, so the stub cancels only 7002 for the event and appends it.
        assertEquals(listOf(7001, 7002), backend.cancelledTickets)
        assertEquals("Penguin Encounter", list.rows().single()[0])

        (list.context as TicketsActivity).findViewById<View>(R.id.radioButton_history_tickets).performClick()
        settle { list.childCount == 2 }
        // The cancelled event now appears under history next to the past one.
        assertEquals(listOf("Behind the Scenes: Elephants", "Wild Lights"), list.rows().map { it[0] })
        // Opens the pager for the second history row and reads the ticket number on both of its
        // pages.
        assertEquals(listOf("WP-7004 (USED)", "WP-7005 (USED)"), (0..1).map { texts(page(openPager(list, 1), it))[3] })
    }

    @Test
    fun refusedCancelsShowTheFailureToasts() {
        val list = openTickets()
        // The backend no longer lets tickets 7001 and 7002 be cancelled.
        backend.data["accounts"].asJsonArray[0].asJsonObject["Tickets"].asJsonArray.take(2).forEach { it.asJsonObject.addProperty("Cancelable", false) }
        list.getChildAt(1).findViewById<View>(R.id.button_cancel_tickets).performClick()
        confirm()
        val eventFailed = app.getString(R.string.cancel_tickets_fail)
        settle { ShadowToast.getTextOfLatestToast() == eventFailed }
        assertEquals(eventFailed, ShadowToast.getTextOfLatestToast())

        val pager = openPager(list, 1)
        page(pager, 0).findViewById<View>(R.id.button_cancel_ticket).performClick()
        confirm()
        val ticketFailed = app.getString(R.string.cancel_ticket_fail)
        settle { ShadowToast.getTextOfLatestToast() == ticketFailed }
        assertEquals(ticketFailed, ShadowToast.getTextOfLatestToast())
        // A refused cancel leaves the pager, the list and the backend as they were.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(2, list.childCount)
        assertTrue(backend.cancelledTickets.isEmpty())
    }

    @Test
    fun aRecreatedPagerStillShowsAndCancelsItsTickets() {
        // The pager is recreated before use, so its tickets must survive the rebuild.
        val pager = openPager(openTickets(), 1, recreate = true)
        val first = page(pager, 0)
        assertEquals("WP-7001", texts(first)[3])
        first.findViewById<View>(R.id.button_cancel_ticket).performClick()
        confirm()
        settle { pager.adapter!!.count == 1 }
        assertEquals(listOf(7001), backend.cancelledTickets)
    }

    @Test
    fun cancelRepliesWithoutSuccessShowTheFailureToastsAndANonArrayListShowsNoPurchases() {
        val list = openTickets()
        val pager = openPager(list, 1)
        // Each body lacks a success field: an empty one, one that is not JSON, and an empty
        // object; both cancel calls must end in their failure toast.
        for (body in listOf("", "<html>", "{}")) serving(body) { url ->
            System.setProperty("denverzoo.api.url", url)
            assertEquals(app.getString(R.string.cancel_tickets_fail), toastOf { list.getChildAt(1).findViewById<View>(R.id.button_cancel_tickets).performClick() })
            assertEquals(app.getString(R.string.cancel_ticket_fail), toastOf { page(pager, 0).findViewById<View>(R.id.button_cancel_ticket).performClick() })
        }
        val tickets = list.context as TicketsActivity
        // An object where a list of tickets is expected must lead to the no-purchases text.
        serving("{}") { url ->
            System.setProperty("denverzoo.api.url", url)
            tickets.findViewById<View>(R.id.radioButton_history_tickets).performClick()
            settle { tickets.findViewById<View>(R.id.textView_no_purchases_found_tickets).visibility == View.VISIBLE }
        }
        assertEquals(View.VISIBLE, tickets.findViewById<View>(R.id.textView_no_purchases_found_tickets).visibility)
    }

    @Test
    fun withoutTicketsTheNoPurchasesTextShows() {
        // This account has no tickets.
        signIn("sam@example.com", "penguin99")
        val tickets = launch(TicketsActivity::class.java).get()
        val none = tickets.findViewById<TextView>(R.id.textView_no_purchases_found_tickets)
        settle { none.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_purchases_found), none.text.toString())
        // The empty list is hidden, not just left empty.
        assertEquals(View.GONE, tickets.findViewById<View>(R.id.recyclerView_purchases).visibility)
    }

    @Test
    fun currencyShowsDollarsWithTwoDecimals() {
        // Amounts are rounded to two decimals and shown without a thousands separator, so 1234.567
        // becomes $1234.57.
        assertEquals("$12.50", CurrencyHelper.formatForDisplay("12.5"))
        assertEquals("$3.00", CurrencyHelper.formatForDisplay("3"))
        assertEquals("$1234.57", CurrencyHelper.formatForDisplay("1234.567"))
    }
}
