/*
 * Binds a list of events to rows of the sale_row layout, reusing its sale fields: the event name
 * goes in the date label, a localized "Date:" caption in the sale label, and the formatted date
 * and time in the sale number field. The amount fields are hidden. Each row has a cancel button
 * that opens a confirmation dialog, and confirming hands that row's event to the listener.
 */
package com.pelnevex.denverzoomobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The row count equals events.size, and each bound position indexes events directly.
 */
class TicketsAdapter(val events: List<Event>, val listener: EventCancelListener): RecyclerView.Adapter<SaleCustomViewHolder>() {

    override fun getItemCount(): Int {
        return events.size
    }

    override fun onBindViewHolder(holder: SaleCustomViewHolder, position: Int) {
        holder.view.findViewById<TextView>(R.id.textView_date_label_sale).text = events[position].name

        holder.view.findViewById<TextView>(R.id.textView_sale_label_sale).text = LocaleStringHelper.localeStringResource(R.string.date, holder.view.context) + ":"

        // Visibility is set again on every bind, so a recycled row never shows views left over
        // from an earlier use.
        holder.view.findViewById<TextView>(R.id.textView_amount_label_sale).visibility = View.GONE
        holder.view.findViewById<TextView>(R.id.textView_date_sale).visibility = View.GONE
        // Both helpers read the same date string, which must be non-null: the !! throws
        // NullPointerException for an event without a date.
        holder.view.findViewById<TextView>(R.id.textView_sale_number_sale).text = DateHelper.parseStringToShortDisplayDate(events[position].date!!) + " " + DateHelper.parseStringToTime(events[position].date!!)

        holder.view.findViewById<TextView>(R.id.textView_amount_sale).visibility = View.GONE
        holder.view.findViewById<TextView>(R.id.button_cancel_tickets).text = LocaleStringHelper.localeStringResource(R.string.cancel, holder.view.context)

        // Cancel button is shown only when every ticket of the event is cancelable
        holder.view.findViewById<TextView>(R.id.button_cancel_tickets).visibility =
            if (!events[position].tickets.map { ticket -> ticket.Cancelable ?: false }.contains(false)) {
            // A ticket whose Cancelable is null counts as not cancelable. An event with no tickets
            // has no false in the mapped list, so it still gets the button.
            View.VISIBLE
        } else {
            View.GONE
        }

        holder.view.findViewById<TextView>(R.id.button_cancel_tickets).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Back only dismisses the dialog. Only OK calls listener.onEventCancelled, passing
                // the event at the position captured when this row was bound.
                AlertDialog.Builder(holder.view.context)
                    .setMessage(LocaleStringHelper.localeStringResource(R.string.cancel_event_tickets_confirm, holder.view.context))
                    .setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
                        listener.onEventCancelled(events[position])
                        dialogInterface.dismiss()
                    }
                    .setNegativeButton(LocaleStringHelper.localeStringResource(R.string.back,  holder.view.context)) { dialogInterface: DialogInterface, _: Int ->
                        dialogInterface.dismiss()
                    }
                    .create()
                    .apply {
                        setTitle(LocaleStringHelper.localeStringResource(R.string.cancel_event_tickets,  holder.view.context))
                    }
                    .show()
            }
        })

        holder.event = events[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SaleCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's params resolve against it.
        val cell = layoutInflater.inflate(R.layout.sale_row, parent, false)

        return SaleCustomViewHolder(cell)
    }
}
