/*
 * Supplies one grid cell per Species in the list, each showing an icon loaded by Picasso from the
 * API images folder and a name in the language kept in default shared preferences. The grid asks
 * getCount, then getView for each position it shows; the item id is simply the position, and
 * getItem returns the Species itself.
 */
package com.pelnevex.denverzoomobile

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso

class SpeciesGridAdapter(
        context: Context,
        speciesList: List<Species>)
    : BaseAdapter() {

    var context: Context? = context
    var speciesList: List<Species>? = speciesList

    override fun getCount(): Int {
        return speciesList!!.size
    }

    override fun getItem(position: Int): Any {
        return speciesList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val species = speciesList!![position]

        val layoutInflater = context!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

         val view = layoutInflater.inflate(R.layout.species_grid_cell, null)

        // The icon name is URI-encoded so that spaces or other reserved characters in it still
        // make a valid path segment under BASE_API_URL.
        val url = Constants.BASE_API_URL + "/ImagesFolder/" + Uri.encode(species.iconName)
        val image: ImageView = view.findViewById(R.id.imageView_species)

        // Picasso loads in the background, so the cell is returned at once and the image shows up
        // once it arrives.
        Picasso.get().load(url).into(image)

        // The Language preference falls back to "en" when unset, so only a stored value of exactly
        // "es" picks the Spanish name. A null Spanish name then shows a blank label, with no
        // fallback to English.
        val preference = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val language = preference?.getString("Language", "en")
        if (language == "es") {
            val textView: TextView = view.findViewById(R.id.textView_species_name)
            textView.text =  species.commonName_Es ?: ""
        } else {
            val textView: TextView = view.findViewById(R.id.textView_species_name)
            textView.text = species.commonName
        }

        return view
    }
}
