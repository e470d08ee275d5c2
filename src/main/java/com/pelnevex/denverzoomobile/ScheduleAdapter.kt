/*
 * Binds each Schedule item into a schedule_row view, filling its image, title, cleaned comment,
 * start time and cancelled mark. Each row also gets a button that opens the map at the item's
 * coordinates. The today flag is fixed for each adapter and chooses between a time-only and a full
 * date format for the start.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso

class ScheduleAdapter(val schedules: List<Schedule>, val today: Boolean) : RecyclerView.Adapter<CustomViewHolder>() {

    override fun getItemCount(): Int {
        return this.schedules.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the row's layout params apply.
        val cellForRow = layoutInflater.inflate(R.layout.schedule_row, parent, false)

        return CustomViewHolder(cellForRow)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Picasso loads the image asynchronously into the row's image view.
        Picasso.get().load(this.schedules[position].ImageURL).into(holder.view.findViewById<ImageView>(R.id.imageView_schedule_image))

        holder.view.findViewById<TextView>(R.id.textView_schedule_title)?.text = this.schedules[position].ItemDescription

        val htmlHelper = HtmlHelper()
        // The comment is trimmed before its HTML is stripped, so surrounding whitespace is dropped
        // first.
        holder.view.findViewById<TextView>(R.id.textView_item_comment)?.text =
            htmlHelper.stripHtml(html = this.schedules[position].ItemComment.trim())

        val dateHelper = DateHelper(this.schedules[position].ScheduleStartDate)
        if (this.today) {
            holder.view.findViewById<TextView>(R.id.textView_schedule_start_date)?.text = dateHelper.parseWebServiceStringTime()
        }
        else {
            holder.view.findViewById<TextView>(R.id.textView_schedule_start_date)?.text = dateHelper.parseWebServiceString()
        }

        // Both branches set the visibility because rows are recycled. Setting only VISIBLE would
        // leave the cancelled mark on a later item bound to the same view.
        if (this.schedules[position].ScheduleCancelled) {
            holder.view.findViewById<TextView>(R.id.textView_cancelled_schedule).visibility = View.VISIBLE
        }
        else {
            holder.view.findViewById<TextView>(R.id.textView_cancelled_schedule).visibility = View.GONE
        }

        //open the schedule's location on the map
        holder.view.findViewById<Button>(R.id.button_location).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context = v.getContext()
                val intent = Intent(context, MapsActivity::class.java)

                val lat = schedules[position].Latitude.toDouble()
                val lon = schedules[position].Longitude.toDouble()

                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                // LatLng is Parcelable and is sent under the key "LatLng". REORDER_TO_FRONT brings
                // an existing map screen forward instead of stacking a new one.
                intent.putExtra("LatLng", LatLng(lat, lon))

                v.context.startActivity(intent)
            }
        })
    }
}
