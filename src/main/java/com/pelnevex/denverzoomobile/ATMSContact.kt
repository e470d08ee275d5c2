/*
 * Holds a member's contact details and lets Android pass them between components as a Parcelable.
 * writeToParcel writes the eleven fields in a fixed order, and CREATOR.createFromParcel reads them
 * back in that same order to rebuild the object. Phone is the only nullable field.
 */
package com.pelnevex.denverzoomobile

import android.os.Parcel
import android.os.Parcelable

class ATMSContact(val Address: String, val Birthday: String, val City: String, val ContactKey: Int, val Country: String, val Email: String, val FirstName: String, val LastName: String, val PostalCode: String, val Province: String, val Phone: String?) : Parcelable {

    /**
     * Returns 0 because the object carries no file descriptors, only strings and an int.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel exactly; swapping two lines
     * would silently put, for example, City into Address.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Address)
        parcel.writeString(Birthday)
        parcel.writeString(City)
        parcel.writeInt(ContactKey)
        parcel.writeString(Country)
        parcel.writeString(Email)
        parcel.writeString(FirstName)
        parcel.writeString(LastName)
        parcel.writeString(PostalCode)
        parcel.writeString(Province)
        parcel.writeString(Phone)
    }

    companion object CREATOR : Parcelable.Creator<ATMSContact> {
        override fun createFromParcel(parcel: Parcel): ATMSContact {
            // Reads ten strings and ContactKey in write order; every string except Phone is
            // non-null asserted, so a parcel holding null there throws.
            return ATMSContact(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString())
        }

        override fun newArray(size: Int): Array<ATMSContact?> {
            return arrayOfNulls(size)
        }
    }
}
