/*
 * Adds and removes the ad manager's two kinds of listeners, persistent ones and slot ones.
 */
package fi.selbenix.ads.interfaces

import fi.selbenix.ads.AdManager

interface AdManagerListening {
    fun addPersistentListener(listener: AdManager.PersistentListener)

    fun removePersistentListener(listener: AdManager.PersistentListener)

    fun addSlotListener(listener: AdManager.SlotListener)

    fun removeSlotListener(listener: AdManager.SlotListener)
}
