/*
 * Keeps the user's saved-article ids in sync with a list service and turns its events into UI
 * signals. Each state update replaces the published id set, authentication failures emit
 * loginRequired, and other failures may show a toast. The save, forget, toggle and update methods
 * only forward calls to the list service, and the resulting state arrives later through the event
 * stream.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContextHolder
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class SavedArticlesService(
    private val listService: ListAPIService,
    private val toastPoster: ForegroundToastPoster,
) {
    private val disposeBag = CompositeDisposable()

    /**
     * The BehaviorSubject keeps the latest set so that articles can offer a current value. It
     * holds no value until the first state update arrives.
     */
    private val statePublisher = BehaviorSubject.create<Set<String>>()
    val articles: CurrentValueObservable<Set<String>> = CurrentValueObservable(statePublisher)

    /**
     * This subject does not replay, so only subscribers present when the failure arrives see the
     * login request.
     */
    private val loginRequiredPublisher = PublishSubject.create<Unit>()
    val loginRequired: Observable<Unit> get() = loginRequiredPublisher

    init {
        listService.events
            .subscribeBy(
                onError = { Log.error("List api service error", it) },
                onNext = { event ->
                    when (event) {
                        is Event.ServiceFailure -> when (event.error) {
                            is Failure.AuthenticationRequired -> loginRequiredPublisher.onNext(Unit)
                            else -> toastTextFromFailure(event.error)?.let { toastPoster.post(it, Toast.LENGTH_LONG) }
                        }
                        is Event.StateUpdate -> statePublisher.onNext(event.new.computedItems.map { it.id }.toSet())
                    }
                },
            )
            .disposeIn(disposeBag)
    }

    /**
     * Builds the text as "<operation message> <reason>". For example, a failed Add with a network
     * error gives the save-failed text followed by the network-error reason. A network error on
     * GetAll returns null, so no toast is shown in that case.
     */
    private fun toastTextFromFailure(failure: Failure): String? {
        val localeContext = LocaleContextHolder.INSTANCE.localeContext
        val message = when (failure.operation) {
            is Operation.Add -> localeContext.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> localeContext.getString(R.string.ui_news_saved_articles_removal_failed)
            Operation.GetAll -> when (failure) {
                is Failure.NetworkError -> return null
                else -> localeContext.getString(R.string.ui_news_saved_articles_retrieval_failed)
            }
        }
        val reason = when (failure) {
            is Failure.TooManyOperations -> localeContext.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> localeContext.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> localeContext.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }

        return "$message $reason"
    }

    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) return

        // Before the first state update, value is null and the toggle saves. The set changes only
        // after the service reports back, so rapid repeated toggles can all read the same state.
        if (articles.value?.contains(publisherId) == true) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) return

        listService.add(publisherId)
    }

    fun forgetArticle(publisherId: String) {
        if (publisherId.isBlank()) return

        listService.delete(publisherId)
    }

    fun update() {
        listService.update()
    }
}
