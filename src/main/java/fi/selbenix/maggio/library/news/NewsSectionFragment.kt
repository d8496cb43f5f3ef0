/*
 * Shows one news section as a top-bar layout whose content container holds a News3000Fragment for
 * the section URL. newInstance packs the URL and navigation source into the arguments.
 * onCreateView reads them back, builds the top bar from the app config and adds the feed as a
 * child fragment. The top bar's disposable lives in disposeBag, which is cleared when the view
 * goes and disposed when the fragment is destroyed.
 */
package fi.selbenix.maggio.library.news

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import io.reactivex.disposables.CompositeDisposable

internal class NewsSectionFragment : Fragment() {
    private lateinit var navigationSource: NavigationSource
    private val userProfile = Provider.static.userProfile
    private val disposeBag = CompositeDisposable()

    companion object {
        const val URL_KEY = "url"
        const val NAVIGATION_SOURCE_KEY = "NAVIGATION_SOURCE_KEY"

        fun newInstance(
            sectionUrl: String,
            navigationSource: NavigationSource,
        ): NewsSectionFragment {
            return NewsSectionFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(URL_KEY, sectionUrl)
                        putParcelable(NAVIGATION_SOURCE_KEY, navigationSource)
                    }
            }
        }
    }

    /**
     * Returns no creation extras instead of the fragment's defaults, so view-model factories
     * reached through this fragment receive none of them.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras {
        return CreationExtras.Empty
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val rootView = inflater.inflate(R.layout.m_top_bar_view, container, false)
        rootView.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
        val arguments = requireArguments()
        // Without a URL the bare layout is returned, with no top bar and no content.
        val url = arguments.getString(URL_KEY) ?: return rootView
        // navigationSource is set only past this point, so anything reading it must run after a
        // successful onCreateView. A missing value, or one that is not a NavigationSource, returns
        // the bare layout.
        navigationSource =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(NAVIGATION_SOURCE_KEY, NavigationSource::class.java)
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable(NAVIGATION_SOURCE_KEY) as? NavigationSource
            } ?: return rootView
        val appConfig = userProfile.appConfig
        val topBarConfig = appConfig?.topBarConfig

        val buttons = topBarConfig.frontSectionButtons()
        val titleMode = titleModeFromNavigationSource(navigationSource, topBarConfig?.titleConfig)
        // The trailing lambda calls popFragment on the last fragment presenter, if there is one.
        // The resulting subscription goes into disposeBag.
        setupTopBarInView(rootView, topBarConfig, buttons, titleMode) {
            Provider.fragmentPresenter.last {
                it?.popFragment()
            }
        }
            .manageMiniplayer()
            .disposeIn(disposeBag)

        // Without a news config, or without a client configuration for this URL, the content
        // container stays empty.
        userProfile.appConfig?.newsConfig?.let { newsConfig: NewsConfig ->
            newsConfig.newsFeedClientConfiguration(url)?.let {
                val fragment =
                    News3000Fragment.newInstance(
                        -1,
                        it,
                        it.url,
                        it.url,
                        true,
                    )
                // Replacing inside childFragmentManager ties the feed fragment to this fragment
                // and drops any fragment already in the container.
                childFragmentManager.beginTransaction()
                    .replace(R.id.m_content_container, fragment)
                    .commit()
            }
        }
        return rootView
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * clear keeps disposeBag usable for the next onCreateView, whereas dispose in onDestroy makes
     * it dispose anything added later at once.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }
}
