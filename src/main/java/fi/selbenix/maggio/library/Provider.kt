/*
 * Process-wide registry of dependencies held in one singleton. It holds a static provider that
 * must be assigned before use, a nullable async provider, and typed wrapper slots. Shared services
 * go in single or single-optional wrappers, and activity-bound objects go in activity-lifecycle
 * current-value wrappers. asyncSingle exposes the async provider as a Single for callers.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import io.reactivex.Single
import io.reactivex.SingleSource
import kotlinx.coroutines.CoroutineScope

object Provider {
	/**
	 * lateinit, so reading it before any assignment throws UninitializedPropertyAccessException.
	 */
	lateinit var static: StaticProvider

	/**
	 * Held apart from asyncWrapper, and the code here does not link the two, so readers must
	 * handle null.
	 */
	var async: AsyncProvider? = null

	val adManager: ProviderSingleWrapper<AdManager> = ProviderSingleWrapper()
	/**
	 * prepareEditions calls set on this only after EditionsStandalone.initialize() returns true;
	 * when it returns false it throws instead.
	 */
	val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone> =
		ProviderSingleOptionalWrapper()
	val bookLibraryController: ProviderSingleOptionalWrapper<BookLibraryController> =
		ProviderSingleOptionalWrapper()

	/**
	 * These wrappers hold objects bound to the current activity, unlike the single wrappers above.
	 */
	val activityScope: ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope> =
		ProviderActivityLifecycleCurrentValueWrapper()
	val newsArticleOpenerFactory: ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory> =
		ProviderActivityLifecycleCurrentValueWrapper()
	val newsSectionOpenerFactory: ProviderActivityLifecycleCurrentValueWrapper<NewsSectionOpenerFactory> =
		ProviderActivityLifecycleCurrentValueWrapper()
	val universalLinkOpener: ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener> =
		ProviderActivityLifecycleCurrentValueWrapper()
	val fragmentPresenter: ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter> =
		ProviderActivityLifecycleCurrentValueWrapper()
	val purchaseFlowViewPresenterFactory: ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory> =
		ProviderActivityLifecycleCurrentValueWrapper()
	val libraryViewController: ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController> =
		ProviderActivityLifecycleCurrentValueWrapper()
	val navigationCoordinator: ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator> =
		ProviderActivityLifecycleCurrentValueWrapper()

	val asyncWrapper: ProviderCurrentValueWrapper<Optional<AsyncProvider>> =
		ProviderCurrentValueWrapper()

	/**
	 * Lets a caller run code against the AsyncProvider as receiver without handling the Optional
	 * wrapper itself.
	 */
	fun <T> asyncSingle(
		block: AsyncProvider.() -> SingleSource<T>
	): Single<T> {
		// nonNullSingle turns the wrapper into a Single. flatMap then calls block on the emitted
		// provider, so the result comes from the block's SingleSource.
		return asyncWrapper
			.nonNullSingle()
			.flatMap { it.block() }
	}
}
