/*
 * Binds each Schedule to an inflated schedule_row. Picasso loads the image; the row shows the
 * description, the comment with HTML stripped and the start time formatted by DateHelper. The
 * location button opens MapsActivity with the event's coordinates. The list is fixed when the
 * adapter is built, and ScheduleActivity builds a new adapter for each reply.
 */
package com.pelnevex.denverzoo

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
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.MapsActivity

class ScheduleAdapter(val schedules: List<Schedule>):RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.schedule_row,parent,false)
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return schedules.count()
    }


    /**
     * Views are looked up on every bind, and the click listener is set again each time, so a
     * recycled row points at the event now at its position.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val imageView = holder.view.findViewById<ImageView>(R.id.imageView_schedule_image)
        Picasso.get().load(schedules[position].ImageURL).into(imageView)
        holder.view.findViewById<TextView>(R.id.textView_schedule_title)?.text = schedules[position].ItemDescription

        val htmlHelper = HtmlHelper()
        // The comment is trimmed before HtmlHelper strips its tags.
        holder.view.findViewById<TextView>(R.id.textView_item_comment)?.text = htmlHelper.stripHtml(schedules[position].ItemComment.trim())

        // A DateHelper is built from the event's start date, and the text returned by
        // parseWebServiceStringTime is shown as the start time.
        val dh = DateHelper(schedules[position].ScheduleStartDate)
        holder.view.findViewById<TextView>(R.id.textView_schedule_start_date)?.text = dh.parseWebServiceStringTime()

        val btn = holder.view.findViewById<Button>(R.id.button_location)
        btn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {

            val context = v.context
            val intent = Intent(context, MapsActivity::class.java)

            val lat = schedules[position].Latitude.toDouble()
            val lon = schedules[position].Longitude.toDouble()
            // LatLng is Parcelable, so it travels in the intent under the key "LatLng" for
            // MapsActivity to read.
            intent.putExtra("LatLng", LatLng(lat,lon))
            v.context.startActivity(intent)
        }
        })
    }
}
