/*
 * Wraps one row view so a RecyclerView adapter can reach it through view.
 */
package com.pelnevex.denverzoo

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CustomViewHolder(val view: View): RecyclerView.ViewHolder(view) {

}
