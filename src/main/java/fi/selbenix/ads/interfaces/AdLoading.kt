package fi.selbenix.ads.interfaces

import fi.selbenix.ads.Ad
import java.io.File
import java.net.URL

/**
 * Downloads ad packages into container directories and answers for the ads stored there.
 */
interface AdLoading {
    /**
     * Every call names a container directory; SlotAdJsonProcessor passes ad ids as containerId.
     */
    fun loadAd(containerId: String, adUrl: URL, retention: Long, containerDir: File)

    fun isLoadingAd(containerId: String, containerDir: File): Boolean

    fun hasLoadedAd(containerId: String, containerDir: File): Boolean

    fun getAd(containerId: String, containerDir: File): Ad?

    fun getAdIdentifiers(containerDir: File): List<String>

    fun deleteAd(containerId: String, containerDir: File)

    fun deleteContainer(containerDir: File)
}
