/*
 * Backs the ticket pager, reporting as many pages as there are tickets in the list it was built
 * with.
 */
package com.pelnevex.denverzoo

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TicketPagerAdapter(fragmentManager: FragmentManager, private val tickets: MutableList<ATMSTicket>) : FragmentStatePagerAdapter(fragmentManager){
    override fun getItem(position: Int): Fragment {
        return Fragment()
    }

    override fun getCount(): Int {
        return tickets.size
    }
}
