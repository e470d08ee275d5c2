package com.pelnevex.denverzoomobile

import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test
    fun firstStartStoresTheMobileUserAndTheSlideshowAdvances() {
        val home = launch(MainActivity::class.java).get()
        settle { prefs.getString("id", "")!!.isNotEmpty() }
        assertEquals(backend.users.values.single()["id"].asString, prefs.getString("id", ""))
        settle(500)
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        assertTrue(pager.currentItem >= 1)
    }
}
