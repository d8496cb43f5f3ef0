/*
 * Formats a date with one of three locale-specific patterns, chosen by how recent the date is. The
 * constructor reads the pattern strings and locale once from the shared locale context and builds
 * the three formatters. getFormattedDate then picks one through dateFormat, which compares the
 * date with the current time using Calendar fields in the default time zone. A time of exactly
 * midnight counts as a date without a time, so the today pattern is never used for it.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Date formatter helper class
 * @param use24FormattedClock if true, true will make formatter display time in 24 hour format, with false it will be 12 hour format
 */
public class DateFormatter constructor(
    use24FormattedClock: Boolean
) {
    /**
     * Read once at construction, so the formatters keep this locale and these patterns for the
     * object's whole life.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private val todayDateFormat: DateFormat
    private val thisYearDateFormat: DateFormat
    private val dateOnlyFormat: DateFormat

    init {
        val todayDateFormatString = if (use24FormattedClock) {
            localeContext.getString(R.string.ui_date_format_today_24h)
        } else {
            localeContext.getString(R.string.ui_date_format_today_12h)
        }
        val thisYearDateFormatString = localeContext.getString(R.string.ui_date_format_this_year)
        val dateOnlyFormatString = localeContext.getString(R.string.ui_date_format_date_only)
        val locale = localeContext.locale

        this.todayDateFormat = SimpleDateFormat(todayDateFormatString, locale)
        this.thisYearDateFormat = SimpleDateFormat(thisYearDateFormatString, locale)
        this.dateOnlyFormat = SimpleDateFormat(dateOnlyFormatString, locale)
    }

    /**
     * Midnight dates skip the today check. For example, today at 00:00:00 goes to
     * thisYearDateFormat, today at 14:30 goes to todayDateFormat, and 14:30 on a day in an earlier
     * year goes to dateOnlyFormat.
     */
    private fun dateFormat(date: Date): DateFormat {
        return if (isDateOnly(date)) {
            if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        } else {
            if (isToday(date)) {
                todayDateFormat
            } else if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        }
    }

    /**
     * Milliseconds are not checked, so 00:00:00.500 still counts as date-only. Fields come from
     * the default time zone, so the same Date can pass here in one zone and fail in another.
     */
    private fun isDateOnly(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val seconds = calendar.get(Calendar.SECOND)
        return hour == 0 && minutes == 0 && seconds == 0
    }

    private fun isThisYear(date: Date): Boolean {
        val currentCalendar = Calendar.getInstance()
        val dateCalendar = Calendar.getInstance()
        dateCalendar.time = date
        return currentCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)
    }

    /**
     * All three fields must match, so the same day of the month in another month or year does not
     * count as today.
     */
    private fun isToday(date: Date): Boolean {
        val currentCalendar = Calendar.getInstance()
        val dateCalendar = Calendar.getInstance()
        dateCalendar.time = date

        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentMonth = currentCalendar.get(Calendar.MONTH)
        val currentYear = currentCalendar.get(Calendar.YEAR)
        val dateDay = dateCalendar.get(Calendar.DAY_OF_MONTH)
        val dateMonth = dateCalendar.get(Calendar.MONTH)
        val dateYear = dateCalendar.get(Calendar.YEAR)

        return currentDay == dateDay && currentMonth == dateMonth && currentYear == dateYear
    }

    /**
     * Get date formatted as string, formatting will be done based on how recent the date is.
     */
    public fun getFormattedDate(date: Date?): String? {
        // A null date gives null rather than an empty string.
        return if (date == null) {
            null
        } else {
            dateFormat(date).format(date)
        }
    }
}
