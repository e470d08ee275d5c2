/*
 * Holds one animal record as read-only fields and lets Android pass it between screens through a
 * Parcel. writeToParcel writes the fields in declaration order and stores each Boolean as the Int
 * 1 or 0. The private Parcel constructor reads them back in exactly that order and turns any
 * nonzero Int into true. CREATOR is the static entry point Android calls to rebuild an instance,
 * and it hands the Parcel to that constructor.
 */
package com.pelnevex.denverzoomobile

import android.os.Parcel
import android.os.Parcelable

class Animal (
    val enteredDate: String,
    val notes: String,
    val birthLocation: String,
    val birthDate: String?,
    val active: Boolean,
    val birthDateLocked: Boolean,
    val birthType: String,
    val birthLocationLocked: Boolean,
    val birthTypeLocked: Boolean,
    val mediaName: String,
    val id: String,
    val expiryDate: String?,
    val locked: Boolean,
    val name: String,
    val mediaNameLocked: Boolean,
    val nameLocked: Boolean,
    val serviceIDLocked: Boolean,
    val notes_es: String?,
    val notesLocked: Boolean,
    val serviceID: Int,
    val sexLocked: Boolean,
    val weight: String?,
    val sex: String,
    val taxID: Int,
    val weightLocked: Boolean): Parcelable {

    /**
     * Returns 0 because no field holds a file descriptor, so no special contents flag is reported.
     */
    override fun describeContents(): Int = 0

    /**
     * Each write must keep the same position as its read in the Parcel constructor. A Parcel
     * carries no field names, so adding, removing or reordering one field on only one side shifts
     * every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(enteredDate)
        writeString(notes)
        writeString(birthLocation)
        writeString(birthDate)
        writeInt(if (active) { 1 } else { 0 })
        writeInt(if (birthDateLocked) { 1 } else { 0 })
        writeString(birthType)
        writeInt(if (birthLocationLocked) { 1 } else { 0 })
        writeInt(if (birthTypeLocked) { 1 } else { 0 })
        writeString(mediaName)
        writeString(id)
        writeString(expiryDate)
        writeInt(if (locked) { 1 } else { 0 })
        writeString(name)
        writeInt(if (mediaNameLocked) { 1 } else { 0 })
        writeInt(if (nameLocked) { 1 } else { 0 })
        writeInt(if (serviceIDLocked) { 1 } else { 0 })
        writeString(notes_es)
        writeInt(if (notesLocked) { 1 } else { 0 })
        writeInt(serviceID)
        writeInt(if (sexLocked) { 1 } else { 0 })
        writeString(weight)
        writeString(sex)
        writeInt(taxID)
        writeInt(if (weightLocked) { 1 } else { 0 })
    }

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<Animal> {
            override fun createFromParcel(parcel: Parcel) = Animal(parcel)
            override fun newArray(size: Int): Array<Animal?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads run in writeToParcel's order. A slot read with !! throws NullPointerException if a
     * null string was written there. Only birthDate, expiryDate, notes_es and weight accept null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt() != 0)


}
