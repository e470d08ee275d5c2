/*
 * Species is a record that can be passed between Android components through a Parcel. The
 * secondary constructor reads fields back in exactly the order writeToParcel writes them. Nested
 * Animal objects are written inline after a count prefix, and booleans are stored as ints. The
 * CREATOR companion rebuilds instances from a parcel.
 */
package com.pelnevex.denverzoomobile

import android.os.Parcel
import android.os.Parcelable

data class Species(

	val enteredDate: String,

	val animals: Array<Animal>,

	val animalCount: Int,

	val active: Boolean,

	val animalCountLocked: Boolean,

	val commonNameLocked: Boolean,

	val commonName: String,

	val commonName_Es: String?,

	val id: String,

	val speciesNote: String?,

	val iconName: String,

	val expiryDate: String?,

	val iconNameLocked: Boolean,

	val scientificName: String,

	val locked: Boolean,

	val scientificNameLocked: Boolean,

	val speciesNote_Es: String?,

	val speciesNoteLocked: Boolean,

	val taxID: Int

) : Parcelable {
    /**
     * Each read must match the write sequence in writeToParcel, or later fields get misaligned
     * values. The Animal array is sized by a leading int, and each element is built with
     * Animal.CREATOR. The `!!` calls throw if a null was written for one of the non-nullable
     * strings.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        Array<Animal>(parcel.readInt()) { Animal.CREATOR.createFromParcel(parcel) },
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt(),
    )



    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(enteredDate)
        // The size prefix tells the constructor how many Animal records follow. For example, two
        // animals write 2 and then two Animal records.
        parcel.writeInt(animals.size)
        animals.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(animalCount)
        // A true flag is written as 1 and false as 0. The constructor treats any nonzero value as
        // true.
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeInt(if (animalCountLocked) 1 else 0)
        parcel.writeInt(if (commonNameLocked) 1 else 0)
        parcel.writeString(commonName)
        // Nullable strings are written as they are, and readString returns null for them on the
        // reading side.
        parcel.writeString(commonName_Es)
        parcel.writeString(id)
        parcel.writeString(speciesNote)
        parcel.writeString(iconName)
        parcel.writeString(expiryDate)
        parcel.writeInt(if (iconNameLocked) 1 else 0)
        parcel.writeString(scientificName)
        parcel.writeInt(if (locked) 1 else 0)
        parcel.writeInt(if (scientificNameLocked) 1 else 0)
        parcel.writeString(speciesNote_Es)
        parcel.writeInt(if (speciesNoteLocked) 1 else 0)
        parcel.writeInt(taxID)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR so that it can be reached as Species.CREATOR when
     * rebuilding a Species from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Species> {
        override fun createFromParcel(parcel: Parcel): Species {
            return Species(parcel)
        }

        override fun newArray(size: Int): Array<Species?> {
            return arrayOfNulls(size)
        }
    }
}
