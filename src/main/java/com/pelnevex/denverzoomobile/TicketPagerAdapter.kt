/*
 * Feeds ViewPager pages, one TicketFragment per ticket, built through newInstance so each page
 * carries its ticket in its arguments.
 */
package com.pelnevex.denverzoomobile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

class TicketPagerAdapter(fragmentManager: FragmentManager, private val tickets: List<ATMSTicket>) :
    FragmentStatePagerAdapter(fragmentManager,  BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return TicketFragment.newInstance(tickets[position])
    }

    override fun getCount(): Int {
        return tickets.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged drop and rebuild all
        // pages, so a changed ticket list never shows stale fragments.
        return PagerAdapter.POSITION_NONE
    }
}
