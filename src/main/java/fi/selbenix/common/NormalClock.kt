/*
 * A Clock that reads the system time anew on each access.
 */
package fi.selbenix.common

import fi.selbenix.common.interfaces.Clock
import java.util.Date

class NormalClock : Clock {
    override val currentDate: Date
        get() = Date()
}
