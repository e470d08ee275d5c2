/*
 * Holds one ticket record mapped by Gson, each property tied to the JSON key in its
 * @SerializedName. Every property is nullable, so an absent key can simply stay null. Keys are
 * Ints, while dates, rates and seating details stay Strings.
 */
package com.pelnevex.denverzoo

import com.google.gson.annotations.SerializedName

/**
 * SaleKey here is an Int, whereas ATMSSale declares SaleKey as a String.
 */
class ATMSTicket (

    @SerializedName("ItemDescription") val ItemDescription : String?,
    @SerializedName("ItemKey") val ItemKey : Int?,
    @SerializedName("SaleDetailKey") val SaleDetailKey : Int?,
    @SerializedName("SaleKey") val SaleKey : Int?,
    @SerializedName("ScheduleDate") val ScheduleDate : String?,
    @SerializedName("ScheduleDetailKey") val ScheduleDetailKey : Int?,
    @SerializedName("TicketCategory") val TicketCategory : String?,
    @SerializedName("TicketDetailKey") val TicketDetailKey : Int?,
    @SerializedName("TicketDisplay") val TicketDisplay : String?,
    @SerializedName("TicketPrefix") val TicketPrefix : String?,
    @SerializedName("TicketKey") val TicketKey : Int?,
    @SerializedName("TicketRate") val TicketRate : String?,
    @SerializedName("TicketRow") val TicketRow : String?,
    @SerializedName("TicketSeat") val TicketSeat : String?,
    @SerializedName("TicketSection") val TicketSection : String?,
    @SerializedName("TicketStatus") val TicketStatus : String?

)
