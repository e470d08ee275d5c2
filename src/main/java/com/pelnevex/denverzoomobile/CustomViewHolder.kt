/*
 * RecyclerView holder that exposes its item view as view.
 */
package com.pelnevex.denverzoomobile

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CustomViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
}
