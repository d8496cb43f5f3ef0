/*
 * Supplies the current date as a property of an interface.
 */
package fi.selbenix.common.interfaces

import java.util.Date

interface Clock {
    val currentDate: Date
}
