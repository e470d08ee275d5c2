/*
 * Converts web service timestamps of the form yyyy-MM-dd'T'HH:mm:ss into display strings. Parsing
 * and formatting use the device's default time zone and locale. The instance methods wrap the
 * stored string and return "" when parsing fails. The companion parsers let ParseException reach
 * the caller.
 */
package com.pelnevex.denverzoo

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class DateHelper(val stringDate: String) {

    val pattern = "yyyy-MM-dd'T'HH:mm:ss"

    fun parseWebServiceString(): String{
        val simpleDateFormat = SimpleDateFormat(pattern)
        val simpleDateFormatDesired = SimpleDateFormat("dd MMM yyyy")
        // For example, "2020-01-05T14:30:00" becomes "05 Jan 2020" here and "2:30 PM" in the time
        // variant. Parsing stops after the seconds, so trailing text such as fractions is ignored
        // rather than rejected.
        try {
            val date = simpleDateFormat.parse(stringDate)
            return simpleDateFormatDesired.format(date)

        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }
    }

    fun parseWebServiceStringTime(): String{
        val simpleDateFormat = SimpleDateFormat(pattern)
        val simpleDateFormatDesired = SimpleDateFormat("h:mm a")
        try {
            val date = simpleDateFormat.parse(stringDate)

            println(date)
            println(simpleDateFormatDesired.format(date))
            return simpleDateFormatDesired.format(date)

        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }
    }

    companion object {

        fun getTodaysDate(): String{
            val date = Date()
            val simpleDateFormatDesired = SimpleDateFormat("yyyy-MM-dd")
            return simpleDateFormatDesired.format(date)
        }

        fun parseStringToDate(stringDate: String): Date{
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

            return simpleDateFormat.parse(stringDate)
        }

        fun parseStringToShortDisplayDate(stringDate: String): String{
            val simpleDateFormatDesired = SimpleDateFormat("MMM dd yyyy")
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

            return simpleDateFormatDesired.format(simpleDateFormat.parse(stringDate))
        }
    }
}
