/*
 * Holds one voucher record mapped by Gson from JSON keys, with every property nullable. Valid is a
 * Boolean, ItemKey and VoucherIssueKey are Ints, and dates and the barcode stay Strings.
 */
package com.pelnevex.denverzoo

import com.google.gson.annotations.SerializedName

class ATMSVoucher (

    @SerializedName("Barcode") val Barcode : String?,
    @SerializedName("EffectiveDate") val EffectiveDate : String?,
    @SerializedName("ExpiryDate") val ExpiryDate : String?,
    @SerializedName("ItemDescription") val ItemDescription : String?,
    @SerializedName("ItemKey") val ItemKey : Int?,
    @SerializedName("SerialNumber") val SerialNumber : String?,
    @SerializedName("Valid") val Valid : Boolean?,
    @SerializedName("ValidationText") val ValidationText : String?,
    @SerializedName("VoucherIssueKey") val VoucherIssueKey : Int?

)
