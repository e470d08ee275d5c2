/*
 * Binds a list of animals to rows on the species screen. Each row gets the animal's image and
 * name, and its holder is given the animal so a tap can open that animal's detail screen.
 */
package com.pelnevex.denverzoo

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.Constants

class SpeciesAnimalAdapter(val animals: List<Animal>): RecyclerView.Adapter<SpeciesAnimalCustomViewHolder>() {
    override fun getItemCount(): Int {
        return animals.size
    }

    override fun onBindViewHolder(holder: SpeciesAnimalCustomViewHolder, position: Int) {
        val imageView = holder.view.findViewById<ImageView>(R.id.imageView_species_animal)
        // Images come from the API base address, like the species icon.
        val imageUrl = Constants.BASE_API_URL + "/ImagesFolder/${animals[position].mediaName}"
        Picasso.get().load(imageUrl).into(imageView)

        val singleAnimalTextView = holder.view.findViewById<TextView>(R.id.textView_species_animal)
        // The name is set only when the row layout has this text view.
        if (singleAnimalTextView != null) {
            singleAnimalTextView.setText(animals[position].name)
        }

        // Set on every bind because holders are recycled for other positions; the click handler
        // reads this field.
        holder.animal = animals[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeciesAnimalCustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false since the RecyclerView adds the row itself.
        val cellForRow = layoutInflater.inflate(R.layout.species_row, parent, false)

        return SpeciesAnimalCustomViewHolder(cellForRow)
    }
}
