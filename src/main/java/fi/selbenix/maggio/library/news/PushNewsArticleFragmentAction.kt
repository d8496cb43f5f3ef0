/*
 * Pushes the held article fragment onto the presenter tagged "NewsArticleFragment"; nothing
 * happens when the presenter is null.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

class PushNewsArticleFragmentAction(private val fragment: NewsArticleFragment) : Function1<FragmentPresenter?, Unit> {
    override fun invoke(presenter: FragmentPresenter?) {
        presenter?.pushFragment(fragment, "NewsArticleFragment")
    }
}
