/*
 * Converts web-service timestamps in the form yyyy-MM-dd'T'HH:mm:ss into display strings, using
 * the default locale and time zone. The instance methods parse the wrapped string and return an
 * empty string if parsing fails. The companion functions take the string as an argument and let
 * ParseException reach the caller. A time of 14:05 formats as "2:05 PM" under the h:mm a pattern.
 */
package com.pelnevex.denverzoomobile

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateHelper(val stringDate: String) {
    /**
     * Input format shared by both instance methods; the companion functions repeat the same
     * literal.
     */
    val pattern = "yyyy-MM-dd'T'HH:mm:ss"

    fun parseWebServiceString(): String {
        val simpleDateFormat = SimpleDateFormat(pattern)
        val simpleDateFormatDesired = SimpleDateFormat("dd MMM yyyy h:mm a")
        try {
            // Output looks like "04 Jul" style day and month, then the year and a 12-hour time.
            return simpleDateFormatDesired.format(simpleDateFormat.parse(stringDate))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Reached only after a ParseException, so callers get "" rather than an exception.
        return ""
    }

    fun parseWebServiceStringTime(): String {
        val simpleDateFormat = SimpleDateFormat(pattern)
        val simpleDateFormatDesired = SimpleDateFormat("h:mm a")
        try {
            val dt = simpleDateFormat.parse(stringDate)
            // Writes the parsed and formatted values to standard output before returning.
            println(dt)
            println(simpleDateFormatDesired.format(dt))
            return simpleDateFormatDesired.format(dt)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ""
    }

    companion object {
        fun getTodaysDate(): String {
            // Today in the default time zone, in the same date order as the web-service format.
            return SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        @Throws(ParseException::class)
        fun parseStringToDate(stringDate: String): Date {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            return simpleDateFormat.parse(stringDate)
        }

        fun parseStringToShortDisplayDate(stringDate: String): String {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val simpleDateFormatDesired = SimpleDateFormat("MMM d, yyyy")
            // Has no @Throws, but a malformed string still throws ParseException to the caller;
            // parseStringToTime behaves the same.
            return simpleDateFormatDesired.format(simpleDateFormat.parse(stringDate))
        }

        fun parseStringToTime(stringDate: String): String {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val simpleDateFormatDesired = SimpleDateFormat("h:mm a")
            return simpleDateFormatDesired.format(simpleDateFormat.parse(stringDate))
        }

        @Throws(ParseException::class)
        fun isMembershipExpired(stringDate: String):Boolean {
            val simpleDateFormat1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val parsedDate = simpleDateFormat1.parse(stringDate)
            val calendar = Calendar.getInstance()
            calendar.time = parsedDate
            calendar.add(Calendar.DATE, 30)

            val expirationDate = Calendar.getInstance()
            val now = expirationDate.time

            // True once the current moment is later than the parsed timestamp; the calendar's
            // shifted value does not take part in the result.
            return now.after(parsedDate)
        }
    }
}
