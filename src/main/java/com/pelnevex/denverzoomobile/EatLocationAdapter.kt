/*
 * Turns one LocationGroup into a list with a header at position 0 and one location button at each
 * later position. getItemViewType returns 0 for the header and 1 for everything else, and
 * onCreateViewHolder inflates eat_header or eat_row to match. onBindViewHolder maps position p ≥ 1
 * to locations[p - 1]. Button taps pass that location to the OnEatClickListener supplied by the
 * caller.
 */
package com.pelnevex.denverzoomobile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.preference.PreferenceManager
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

class EatLocationAdapter(val eatLocationGroup: LocationGroup, val listener: OnEatClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // With 4 locations there are 5 rows; with null locations there is 1 row, the header alone.
        return (eatLocationGroup?.locations?.size?:0) + 1   // add 1 for description text view
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Bind appropriate data to correct view holder type
        if (holder is EatHeaderCustomViewHolder) {
            holder.view.findViewById<TextView>(R.id.textView_mobile_ordering).text = LocaleStringHelper.localeStringResource(R.string.mobile_ordering, holder.view.context)
            // When the "Language" preference is "es", the description comes from content_Es,
            // otherwise from content; a null value becomes an empty string before HTML rendering.
            if (PreferenceManager.getDefaultSharedPreferences(holder.view.context).getString("Language", "en") == "es") {
                holder.view.findViewById<TextView>(R.id.textView_eat_description).text = HtmlCompat.fromHtml(eatLocationGroup?.content_Es?:"", HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                holder.view.findViewById<TextView>(R.id.textView_eat_description).text = HtmlCompat.fromHtml(eatLocationGroup?.content?:"", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        } else if (holder is EatLocationCustomViewHolder) {
            val eatNameButton = holder.view.findViewById<Button>(R.id.button_eat_location_name)
            // Position 3, for example, binds locations[2].
            holder.eatLocation = eatLocationGroup?.locations?.get(position - 1)

            eatNameButton.text = eatLocationGroup?.locations?.get(position - 1)?.title
            eatNameButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    // The location is looked up when the click happens, using the position
                    // captured at bind time.
                    eatLocationGroup?.locations?.get(position - 1)?.let { listener?.onEatClick(it) }
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        // Inflate view for correct view type
        if (viewType == 0) {
            val headerCell = layoutInflater.inflate(R.layout.eat_header, parent, false)
            return EatHeaderCustomViewHolder(headerCell)
        }

        val locationCell = layoutInflater.inflate(R.layout.eat_row, parent, false)
        return EatLocationCustomViewHolder(locationCell)
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header type; every other position is a location row.
        if (position == 0) return 0

        return 1
    }

    class EatHeaderCustomViewHolder(val view: View): RecyclerView.ViewHolder(view)

    class EatLocationCustomViewHolder(
            val view: View,
            var eatLocation: Location? = null): RecyclerView.ViewHolder(view)
}
