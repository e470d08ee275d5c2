/*
 * Immutable schedule entry whose Latitude, Longitude and start and end dates are Strings that
 * callers must parse.
 */
package com.pelnevex.denverzoomobile

class Schedule(
    val ItemDescription:String,
    val ScheduleCancelled: Boolean,
    val ImageURL:String,
    val Facility:String,
    val ItemComment:String,
    val Latitude:String,
    val ItemKey:Int,
    val Longitude:String,
    val ScheduleEndDate:String,
    val ScheduleDetailKey:Int,
    val ScheduleKey:Int,
    val ScheduleStartDate:String
)
