/*
 * Holds one membership record whose properties Gson maps to the JSON keys named in
 * @SerializedName. Dates stay Strings, the ID and number are Ints, and only the two primary-name
 * fields are nullable.
 */
package com.pelnevex.denverzoo

import com.google.gson.annotations.SerializedName

class ATMSMembership (

    @SerializedName("EffectiveDate")
    val EffectiveDate: String,
    @SerializedName("ExpiryDate")
    val ExpiryDate: String,
    @SerializedName("MemberSince")
    val MemberSince: String,
    @SerializedName("MembershipCardNumber")
    val MembershipCardNumber: String,
    @SerializedName("MembershipCategory")
    val MembershipCategory: String,
    @SerializedName("MembershipID")
    val MembershipID: Int,
    @SerializedName("MembershipNumber")
    val MembershipNumber: Int,
    @SerializedName("PrimaryFirstName")
    val PrimaryFirstName: String?,
    @SerializedName("PrimaryLastName")
    val PrimaryLastName: String?

)
