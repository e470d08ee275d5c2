/*
 * Holds one animal record and lets it pass between Android components as a Parcel. writeToParcel
 * writes all 25 fields in constructor order, turning booleans into 1 or 0, and
 * CREATOR.createFromParcel reads them back in that same order. A Parcel carries no field names, so
 * adding, removing or reordering a field means changing both sides together.
 */
package com.pelnevex.denverzoo

import android.os.Parcel
import android.os.Parcelable

/**
 * Only expiryDate and notes_es are nullable; every other string is read back with !! and throws if
 * null was written there.
 */
class Animal(val enteredDate: String, val notes: String, val birthLocation: String, val birthDate: String, val active: Boolean, val birthDateLocked : Boolean, val birthType: String, val birthLocationLocked: Boolean, val birthTypeLocked: Boolean, val mediaName: String, val id: String, val expiryDate: String?, val locked: Boolean, val name: String, val mediaNameLocked: Boolean, val nameLocked: Boolean, val serviceIDLocked: Boolean, val notes_es: String?, val notesLocked: Boolean, val serviceID: Int, val sexLocked: Boolean, val weight: String, val sex: String, val taxID: Int, val weightLocked: Boolean) : Parcelable {

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(enteredDate)
        parcel.writeString(notes)
        parcel.writeString(birthLocation)
        parcel.writeString(birthDate)
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeInt(if (birthDateLocked) 1 else 0)
        parcel.writeString(birthType)
        parcel.writeInt(if (birthLocationLocked) 1 else 0)
        parcel.writeInt(if (birthTypeLocked) 1 else 0)
        parcel.writeString(mediaName)
        parcel.writeString(id)
        // writeString accepts null, and readString returns that null, which expiryDate's nullable
        // type allows.
        parcel.writeString(expiryDate)
        parcel.writeInt(if (locked) 1 else 0)
        parcel.writeString(name)
        parcel.writeInt(if (mediaNameLocked) 1 else 0)
        parcel.writeInt(if (nameLocked) 1 else 0)
        parcel.writeInt(if (serviceIDLocked) 1 else 0)
        parcel.writeString(notes_es)
        parcel.writeInt(if (notesLocked) 1 else 0)
        // The Int fields are written as they are, while each boolean is stored as 1 or 0 and read
        // back as "!= 0".
        parcel.writeInt(serviceID)
        parcel.writeInt(if (sexLocked) 1 else 0)
        parcel.writeString(weight)
        parcel.writeString(sex)
        parcel.writeInt(taxID)
        parcel.writeInt(if (weightLocked) 1 else 0)
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
     * framework looks up to rebuild Animal objects.
     */
    companion object CREATOR : Parcelable.Creator<Animal> {
        override fun createFromParcel(parcel: Parcel): Animal {
            // read back in the same order as writeToParcel
            return Animal(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0,
                    parcel.readInt() != 0, parcel.readString()!!, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString()!!,
                    parcel.readString()!!, parcel.readString(), parcel.readInt() != 0, parcel.readString()!!, parcel.readInt() != 0,
                    parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString(), parcel.readInt() != 0, parcel.readInt(),
                    parcel.readInt() != 0, parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readInt() != 0)
        }

        /**
         * Returns an array of nulls with the given size, which the framework then fills when it
         * unparcels an array of Animal.
         */
        override fun newArray(size: Int): Array<Animal?> {
            return arrayOfNulls(size)
        }
    }

}
