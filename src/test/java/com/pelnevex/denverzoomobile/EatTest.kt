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

@RunWith(RobolectricTestRunner::class)
class EatTest : AppTest() {
    @Test
    fun firstFoodGroupListsItsPlacesAndALinkOpensTheBrowserElseComingSoon() {
        val eat = launch(EatActivity::class.java).get()
        val list = eat.findViewById<RecyclerView>(R.id.recyclerView_eat_locations)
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
}
