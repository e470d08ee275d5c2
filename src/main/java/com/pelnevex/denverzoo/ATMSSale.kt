/*
 * Holds one sale record mapped by Gson; every property is nullable and the amount is a String.
 */
package com.pelnevex.denverzoo

import com.google.gson.annotations.SerializedName

class ATMSSale (

    @SerializedName("SaleAmount") val SaleAmount : String?,
    @SerializedName("Active") val Active : Boolean?,
    @SerializedName("SaleDate") val SaleDate : String?,
    @SerializedName("SaleKey") val SaleKey : String?
)
