/*
 * Holds one ticket line from a sale, with item, schedule, seating and status details; every field
 * is nullable, and Serializable lets it travel whole inside an Intent or Bundle.
 */
package com.pelnevex.denverzoomobile

import java.io.Serializable

class ATMSTicket(val ItemDescription: String?, val ItemKey: Int?, val SaleDetailKey: Int?, val SaleKey: Int?, val ScheduleDate: String?, val ScheduleDetailKey: Int?, val TicketCategory: String?, val TicketDetailKey: Int?, val TicketDisplay: String?, val TicketPrefix: String?, val TicketKey: Int?, val TicketRate: String?, val TicketRow: String?, val TicketSeat: String?, val TicketSection: String?, val TicketStatus: String?, val Active: Boolean?, val Cancelable: Boolean?) : Serializable
