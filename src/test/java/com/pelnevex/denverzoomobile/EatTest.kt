/*
 * Drives the eat screen under Robolectric. The first test checks three things: the food list shows
 * a description row followed by two places, a place with a link starts a view intent, and a place
 * without one opens a coming-soon dialog. The second test points the app at a local server that
 * replies with an empty body or with markup that is not a food list, and requires no uncaught
 * exception on any thread. The serving helper owns that server only for the length of its block.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class EatTest : AppTest() {
    @Test
    fun firstFoodGroupListsItsPlacesAndALinkOpensTheBrowserElseComingSoon() {
        val eat = launch(EatActivity::class.java).get()
        val list = eat.findViewById<RecyclerView>(R.id.recyclerView_eat_locations)
        // The expected rows are the description header at position 0 and the two places at 1 and
        // 2, so only rows 1..2 are cast to TextView below.
        settle { list.childCount == 3 }
        assertEquals("Sit-down meals", list.getChildAt(0).findViewById<TextView>(R.id.textView_eat_description).text.toString())
        val places = (1..2).map { list.getChildAt(it) as TextView }
        assertEquals(listOf("Savanna Café", "Lakeside Grill"), places.map { it.text.toString() })

        places[0].performClick()
        val browser = nextStarted(eat)!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://cafe.wildpark.example/menu"), browser.data)

        places[1].performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.eat_coming_soon_title), dialog.findViewById<TextView>(R.id.eat_coming_soon_title).text.toString())
        dialog.findViewById<TextView>(R.id.eat_coming_soon_close_button).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anEmptyOrBrokenFoodListIsNoCrash() {
        // The same launch runs once per body, each time against a fresh server on a new port.
        for (body in listOf("", "<html>")) serving(body) { url ->
            System.setProperty("denverzoo.api.url", url)
            assertEquals(emptyList<Throwable>(), uncaughtDuring { launch(EatActivity::class.java); settle(1500) })
        }
    }
}

/** Runs [block] with a server on 127.0.0.1 that answers every request 200 with [body]; gives it the server's address. */
fun serving(body: String, block: (String) -> Unit) {
    // Port 0 lets the system pick a free loopback port, which is read back from server.address for
    // the block's URL.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // An empty body is sent with length -1, which HttpServer treats as no body. Otherwise the
    // declared length is the character count, which equals the written byte count for the ASCII
    // bodies passed here.
    server.createContext("/") { x -> x.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.length.toLong()); x.responseBody.use { it.write(body.toByteArray()) } }
    server.start()
    // stop(0) runs in finally, so a failing assertion inside the block still frees the port.
    try { block("http://127.0.0.1:" + server.address.port) } finally { server.stop(0) }
}

