/*
 * Holds one RecyclerView row; tapping the row opens TicketScrollActivity with the row's SaleKey
 * under SALE_KEY.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SaleCustomViewHolder(val view: View, var ticket: ATMSSale? = null): RecyclerView.ViewHolder(view) {

    companion object {
        val SALE_KEY = "Sale"
    }

    init {
        view.setOnClickListener {
            val intent = Intent(view.context, TicketScrollActivity::class.java)

            // ticket must be set before any tap; while it is null, the !! throws.
            intent.putExtra(SALE_KEY, ticket!!.SaleKey)

            view.context.startActivity(intent)

        }
    }



}
