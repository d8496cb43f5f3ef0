/*
 * Pushes any given fragment under the same "NewsArticleFragment" tag as the article fragment push;
 * a null presenter does nothing.
 */
package fi.selbenix.maggio.library.news

import androidx.fragment.app.Fragment

import fi.selbenix.maggio.library.ui.FragmentPresenter

class PushNewsArticleFragmentForRemoteArticleAction(
    private val fragment: Fragment
) : Function1<FragmentPresenter?, Unit> {

    override fun invoke(presenter: FragmentPresenter?) {
        presenter?.pushFragment(fragment, "NewsArticleFragment")
    }
}
