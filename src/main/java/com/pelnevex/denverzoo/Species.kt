/*
 * Holds one species record and lets it travel between Android components as a Parcel.
 * writeToParcel and the CREATOR's createFromParcel form a matched pair: each field is written and
 * read in the same fixed order, and booleans travel as ints 1 or 0. The animals array is written
 * as its length followed by each Animal's own parcel data. Any change to the fields must be made
 * identically in both methods and in the constructor call, otherwise later reads shift onto the
 * wrong values.
 */
package com.pelnevex.denverzoo

import android.os.Parcel
import android.os.Parcelable

data class Species(val enteredDate: String, val animals: Array<Animal>, val animalCount: Int, val active: Boolean
                   , val animalCountLocked: Boolean, val commonNameLocked: Boolean, val commonName: String, val commonName_es: String?, val id: String
                   , val speciesNote: String?, val iconName: String, val expiryDate: String?, val iconNameLocked: Boolean
                   , val scientificName: String, val locked: Boolean, val scientificNameLocked: Boolean
                   , val speciesNote_es: String?, val speciesNoteLocked: Boolean, val taxID: Int
): Parcelable {
    /**
     * Named CREATOR so Android can find it when it rebuilds Species objects from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Species> {
        override fun createFromParcel(parcel: Parcel): Species {
            // Fields declared non-null are read with !!, so a null string in that position throws
            // instead of producing a Species.
            val enteredDate = parcel.readString()!!
            val animalsArraySize = parcel.readInt()
            // Reads exactly the count written before the animals. For example, a count of 2 makes
            // two Animal reads before animalCount is read.
            val animals = Array(animalsArraySize){Animal.CREATOR.createFromParcel(parcel)}
            val animalCount = parcel.readInt()
            // Any non-zero int counts as true, matching the 1 or 0 written by writeToParcel.
            val active = parcel.readInt() != 0
            val animalCountLocked = parcel.readInt() != 0
            val commonNameLocked = parcel.readInt() != 0
            val commonName = parcel.readString()!!
            val commonName_es = parcel.readString()
            val id = parcel.readString()!!
            val speciesNote = parcel.readString()
            val iconName = parcel.readString()!!
            val expiryDate = parcel.readString()
            val iconNameLocked = parcel.readInt() != 0
            val scientificName = parcel.readString()!!
            val locked = parcel.readInt() != 0
            val scientificNameLocked = parcel.readInt() != 0
            val speciesNote_es = parcel.readString()
            val speciesNoteLocked = parcel.readInt() != 0
            val taxID = parcel.readInt()
            return Species(enteredDate, animals, animalCount, active, animalCountLocked
                , commonNameLocked, commonName, commonName_es, id, speciesNote
                , iconName, expiryDate, iconNameLocked, scientificName, locked
                , scientificNameLocked, speciesNote_es, speciesNoteLocked, taxID)
        }

        /**
         * Returns an array of the requested size filled with nulls, as the Parcelable.Creator
         * contract requires.
         */
        override fun newArray(size: Int): Array<out Species?> {
            return arrayOfNulls(size)
        }
    }
    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(enteredDate)
        val animalArraySize = animals.size
        parcel.writeInt(animalArraySize)
        // Writes each animal inline with flags 0, right after the array size, so the reader can
        // rebuild them in order.
        for(i in 0..animalArraySize-1){
            animals[i].writeToParcel(parcel, 0)
        }
        parcel.writeInt(animalCount)
        parcel.writeInt(if(active) 1 else 0)
        parcel.writeInt(if(animalCountLocked) 1 else 0)
        parcel.writeInt(if(commonNameLocked) 1 else 0)
        parcel.writeString(commonName)
        parcel.writeString(commonName_es)
        parcel.writeString(id)
        parcel.writeString(speciesNote)
        parcel.writeString(iconName)
        parcel.writeString(expiryDate)
        parcel.writeInt(if(iconNameLocked) 1 else 0)
        parcel.writeString(scientificName)
        parcel.writeInt(if(locked) 1 else 0)
        parcel.writeInt(if(scientificNameLocked) 1 else 0)
        parcel.writeString(speciesNote_es)
        parcel.writeInt(if(speciesNoteLocked) 1 else 0)
        parcel.writeInt(taxID)
        }
}
