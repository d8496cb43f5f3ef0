/*
 * Compares calendar days and years in the default time zone of Calendar.getInstance; the today and
 * this-year checks compare against the current time.
 */
package fi.selbenix.maggio.library.n3k.functions

import java.util.Calendar
import java.util.Date

private fun calendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }

internal fun areSameDay(lhs: Date, rhs: Date): Boolean {
    val l = calendar(lhs)
    val r = calendar(rhs)
    return l.get(Calendar.YEAR) == r.get(Calendar.YEAR) && l.get(Calendar.DAY_OF_YEAR) == r.get(Calendar.DAY_OF_YEAR)
}

internal fun isSameYear(date: Date): Boolean =
    calendar(date).get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)

internal fun isToday(date: Date): Boolean = areSameDay(date, Date())
