/*
 * Callback a host implements to act on a ticket the user confirmed cancelling.
 */
package com.pelnevex.denverzoomobile

interface TicketCancelListener {
    fun onTicketCancelled(ticket: ATMSTicket)
}
