/*
 * Binds each sale in the given list to a sale_row view, filling in localized labels along with the
 * sale's date, key and amount. The list is only read, never changed, so a caller shows new data by
 * creating a new adapter, as TicketsActivity does.
 */
package com.pelnevex.denverzoo

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.LocaleStringHelper

class TicketsAdapter(val tickets: List<ATMSSale>) : RecyclerView.Adapter<SaleCustomViewHolder>() {

    override fun getItemCount(): Int {
        return tickets.size
    }

    /**
     * The three labels are set on every bind because the row gets its label text only here. The
     * value views are looked up as nullable and skipped when the layout lacks them. A sale without
     * a date gets null text, which shows as an empty field, and holder.ticket is assigned last so
     * the holder keeps the sale it now shows.
     */
    override fun onBindViewHolder(holder: SaleCustomViewHolder, position: Int) {
        val dateLabel: TextView = holder.view.findViewById(R.id.textView_date_label_sale)
        dateLabel.text = LocaleStringHelper.localeStringResource(R.string.date, holder.view.context)

        val saleLabel: TextView = holder.view.findViewById(R.id.textView_sale_label_sale)
        saleLabel.text = LocaleStringHelper.localeStringResource(R.string.sale_number, holder.view.context)

        val amountLabel: TextView = holder.view.findViewById(R.id.textView_amount_label_sale)
        amountLabel.text = LocaleStringHelper.localeStringResource(R.string.total, holder.view.context)

        val date: TextView? = holder.view.findViewById(R.id.textView_date_sale)
        if (date != null) {
            date.text = tickets[position].SaleDate?.let { DateHelper.parseStringToShortDisplayDate(it) }
        }

        val sale: TextView? = holder.view.findViewById(R.id.textView_sale_number_sale)
        if (sale != null) {
            sale.text = tickets[position].SaleKey
        }

        val amount: TextView? = holder.view.findViewById(R.id.textView_amount_sale)
        if (amount != null) {
            amount.text = CurrencyHelper.formatForDisplay(tickets[position].SaleAmount)
        }
        holder.ticket = tickets[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SaleCustomViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row root's layout params are applied.
        val cell = LayoutInflater.from(parent.context).inflate(R.layout.sale_row, parent, false)
        return SaleCustomViewHolder(cell)
    }
}
