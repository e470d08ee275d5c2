/*
 * Feeds the species grid: each cell shows a species' icon, loaded by Picasso from the API's image
 * folder, and its name in the language stored in preferences. The activity creates a new adapter
 * for every list it shows, and the shown code never changes the list after construction.
 */
package com.pelnevex.denverzoo

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.Constants

class SpeciesGridAdapter(context: Context, speciesList: MutableList<Species>): BaseAdapter() {
    var context: Context? = context
    var speciesList: MutableList<Species>? = speciesList

    override fun getCount(): Int {
        return speciesList!!.size
    }

    /**
     * Returns the Species itself; the activity's click listener casts it back to Species.
     */
    override fun getItem(position: Int): Any {
        return speciesList!!.get(position)
    }

    /**
     * Ids are just positions, so the same species gets a different id whenever the list is
     * filtered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A new cell is inflated on every call, and convertView is not reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val species = speciesList!!.get(position)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val speciesGridCell = inflater.inflate(R.layout.species_grid_cell, null)

        val iconUrl = Constants.BASE_API_URL + "/ImagesFolder/${species.iconName}"
        // Picasso loads in the background and sets the image once the download finishes.
        Picasso.get().load(iconUrl).into(speciesGridCell.findViewById<ImageView>(R.id.imageView_species))

        // The preference is read for each cell. A species without a Spanish name shows its
        // default name.
        val storedLanguage = PreferenceManager.getDefaultSharedPreferences(context).getString(context!!.getString(R.string.language), "en")
        if (storedLanguage == "es") {
            speciesGridCell.findViewById<TextView>(R.id.textView_species_name).text = species.commonName_es ?: species.commonName
        } else {
            speciesGridCell.findViewById<TextView>(R.id.textView_species_name).text = species.commonName
        }


        return speciesGridCell
    }

}
