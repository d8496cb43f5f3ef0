package fi.selbenix.maggio.library.n3k

import java.util.Calendar
import java.util.Date

/**
 * A date at midnight of the device's time zone is taken to carry no time of day.
 */
internal val Date.isDateOnly: Boolean
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        // Milliseconds are not checked, so 00:00:00.500 also counts as date-only.
        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0
    }
