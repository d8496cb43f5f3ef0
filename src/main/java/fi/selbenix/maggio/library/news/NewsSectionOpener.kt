/*
 * Opens a section front by building its URL from the parsed link and the base URL given at
 * construction, then pushing a NewsSectionFragment tagged "DynamicSectionFront" onto the last
 * fragment presenter; with no presenter, nothing is pushed.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

class NewsSectionOpener(private val sectionBaseUrl: String) {
    fun openSection(
        id: UniversalLinkParserResult.SectionFrontUrl,
        navigationSource: NavigationSource,
    ) {
        Provider.fragmentPresenter.last { presenter ->
            presenter?.pushFragment(
                NewsSectionFragment.newInstance(id.urlWithBase(sectionBaseUrl), navigationSource),
                "DynamicSectionFront",
            )
        }
    }
}
