/*
 * Stores dates as epoch-millisecond longs; absent or non-positive stored values read back as null.
 */
package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

fun SharedPreferences.getDate(key: String): Date? {
    val dateLong: Long = getLong(key, 0L)
    return if (dateLong > 0) Date(dateLong) else null
}

fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor = putLong(key, date.time)
