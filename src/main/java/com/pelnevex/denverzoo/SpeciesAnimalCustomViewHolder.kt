/*
 * Holds one animal row and, on tap, opens AnimalActivity for it without a launch animation,
 * passing the animal as an Intent extra under ANIMAL_KEY.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpeciesAnimalCustomViewHolder(val view: View, var animal: Animal? = null) : RecyclerView.ViewHolder(view) {

    init {
        view.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(view.context, AnimalActivity::class.java)
                // Reads animal at click time, so it is whichever animal the adapter bound last,
                // and null before any bind.
                intent.putExtra(ANIMAL_KEY, animal)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                view.context.startActivity(intent)
            }
        })
    }

    companion object {
        val ANIMAL_KEY = "Animal"
    }
}
