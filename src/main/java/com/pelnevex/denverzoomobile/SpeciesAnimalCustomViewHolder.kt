/*
 * Holds one animal row and opens AnimalActivity for it on tap, passing the animal under
 * ANIMAL_KEY. The adapter assigns animal on each bind.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpeciesAnimalCustomViewHolder(val view: View, var animal: Animal? = null): RecyclerView.ViewHolder(view) {

    companion object {
        val ANIMAL_KEY = "Animal"
    }

    init {
        // The listener is set once per holder but reads animal when tapped, so it always sends the
        // most recently bound animal.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(view.context, AnimalActivity::class.java)
                intent.putExtra(ANIMAL_KEY, animal)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                view.context.startActivity(intent)
            }
        })
    }

}
