/*
 * RecyclerView row holder that, when tapped, opens TicketScrollActivity with the current event's
 * tickets passed as a Serializable extra.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable

/**
 * event is mutable and read only at click time, so the most recently assigned event is the one
 * sent.
 */
class SaleCustomViewHolder(val view: View, var event: Event? = null) : RecyclerView.ViewHolder(view)
{
    companion object
    {
        // Extra name under which the tickets are put on the intent.
        val TICKETS_KEY = "Tickets"
    }
    init
    {
        //Open the ticket list of the current event on item click
        view.setOnClickListener{
            val intent = Intent(view.context, TicketScrollActivity::class.java)
            intent.putExtra(TICKETS_KEY, this.event?.tickets as Serializable)
            view.context.startActivity(intent)
        }
    }

}
