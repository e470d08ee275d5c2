/*
 * Holds one contact record whose properties are bound by Gson to the JSON keys in @SerializedName,
 * and lets it pass between Android components as a Parcel. writeToParcel writes the eleven fields
 * in declaration order, and the nested Creator, exposed as CREATOR, reads them back in that same
 * order, so both sequences must change together.
 */
package com.pelnevex.denverzoo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ATMSContact(
    @SerializedName("Address")
    val Address: String,
    @SerializedName("Birthday")
    val Birthday: String,
    @SerializedName("City")
    val City: String,
    @SerializedName("ContactKey")
    val ContactKey: Int,
    @SerializedName("Country")
    val Country: String,
    @SerializedName("Email")
    val Email: String,
    @SerializedName("FirstName")
    val FirstName: String,
    @SerializedName("LastName")
    val LastName: String,
    @SerializedName("PostalCode")
    val PostalCode: String,
    @SerializedName("Province")
    val Province: String,
    @SerializedName("Phone")
    val Phone: String?

) : Parcelable {

    /**
     * Phone is the only nullable field and writeString accepts its null; ContactKey goes through
     * writeInt, matching readInt on the read side.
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

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<ATMSContact> {
        override fun createFromParcel(parcel: Parcel): ATMSContact {
            // Reads strictly in write order; every string except the last, Phone, is forced
            // non-null with !!, so a null there throws NullPointerException.
            return ATMSContact(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<ATMSContact?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ATMSContact> = Creator()
    }
}
