/*
 * Turns news feed provider callbacks into ViewModel snapshots for a weakly held listener. On
 * construction it registers with the provider, asks it to update (optionally only when there is no
 * content) and at once posts a loaded or loading model from the cached feed. Later callbacks post
 * loaded or failed models, and once content has been shown no other state replaces it. Callers
 * must call onDestroy to unregister from the provider.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl

import java.lang.ref.WeakReference

class ViewModelUpdater(
    private val newsFeedProvider: NewsFeedProviderImpl,
    listener: Listener,
    onlyIfNoContent: Boolean
) : NewsFeedProviderImpl.NewsFeedUpdateListener {
    /**
     * Held weakly, so this updater does not keep the listener alive; updates are dropped once the
     * listener is collected.
     */
    private val listener = WeakReference(listener)

    private var viewState = ViewState.VIEW_STATE_INITIAL_LOADING

    init {
        newsFeedProvider.addListener(this)
        newsFeedProvider.updateOnlyIfNoContent(onlyIfNoContent)
        postInitialViewModel()
    }

    private fun postInitialViewModel() {
        val newsFeed = newsFeedProvider.feed
        if (newsFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, newsFeed)
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null)
        }
    }

    private fun postViewModelUpdate(viewState: ViewState, newsFeed: NewsFeed?) {
        // For example, after a feed has arrived, a later null callback returns here, so the grid
        // stays instead of the failed view.
        if (this.viewState == ViewState.VIEW_STATE_CONTENT_LOADED &&
            viewState != ViewState.VIEW_STATE_CONTENT_LOADED
        ) {
            return
        }

        val viewModel = when (viewState) {
            ViewState.VIEW_STATE_INITIAL_LOADING -> {
                ViewModel.newLoadingViewModel()
            }
            ViewState.VIEW_STATE_LOADING_FAILED -> {
                ViewModel.newLoadingFailedViewModel()
            }
            ViewState.VIEW_STATE_CONTENT_LOADED -> {
                ViewModel.newLoadedViewModel(newsFeed)
            }
        }

        this.viewState = viewState
        listener.get()?.onViewModelUpdate(viewModel)
    }

    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        if (newsFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, newsFeed)
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null)
        }
    }

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    enum class ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED
    }
}
