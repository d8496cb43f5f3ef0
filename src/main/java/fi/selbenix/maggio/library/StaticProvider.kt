/*
 * Holds the dependencies that are fixed at construction in one object, which Provider.static
 * refers to.
 */
package fi.selbenix.maggio.library

import android.content.SharedPreferences
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater

/**
 * Every constructor property is a val, so none of these references can be swapped after the
 * instance is built.
 */
class StaticProvider(
	val userProfile: UserProfile,
	val globalPreferences: SharedPreferences,
	val pushNotificationConfigProvider: PushNotificationConfigProvider,
	val notificationsManager: NotificationsManager,
	val appdataNetworking: AppdataNetworking,
	val urlAsyncFactory: UrlAsyncFactory,
	val nativeRequestQueue: IUrlDownloadQueue,
	val assetPackDownloader: AssetPackDownloader,
	val appConfigUpdater: AppConfigUpdater,
	val localNewsFeedIdListManager: LocalNewsFeedIdListManager,
) {
	/**
	 * Built inside each StaticProvider rather than passed in, so every holder has its own tracker.
	 */
	val sectionFrontVisibilityTracker = SectionFrontVisibilityTracker()
}
