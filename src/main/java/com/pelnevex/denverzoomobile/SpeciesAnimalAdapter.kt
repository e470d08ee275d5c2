/*
 * Binds each given animal to a species_row view, loading its picture from the API image folder and
 * showing its name. The list is fixed when the adapter is built, so showing other animals means
 * setting a new adapter.
 */
package com.pelnevex.denverzoomobile

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class SpeciesAnimalAdapter(val animals: List<Animal>): RecyclerView.Adapter<SpeciesAnimalCustomViewHolder>() {

    override fun getItemCount(): Int {
        return animals.size
    }

    override fun onBindViewHolder(holder: SpeciesAnimalCustomViewHolder, position: Int) {
        val imageView = holder.view.findViewById<ImageView>(R.id.imageView_species_animal)

        // mediaName is URL-encoded the same way as the species icon before it is added to the
        // image path.
        val url = Constants.BASE_API_URL + "/ImagesFolder/" + Uri.encode(animals[position].mediaName)

        Picasso.get().load(url).into(imageView)

        val textView = holder.view.findViewById<TextView>(R.id.textView_species_animal)
        textView?.text = animals[position].name
        // Held rows are reused for other positions, so the bound animal is replaced on every bind
        // to keep the click handler pointing at the row now shown.
        holder.animal = animals[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeciesAnimalCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.species_row, parent, false)

        return SpeciesAnimalCustomViewHolder(cellForRow)
    }
}
