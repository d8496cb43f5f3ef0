/*
 * Pops the current fragment from the presenter; a null presenter makes this a no-op.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

object CloseSwiperAction : Function1<FragmentPresenter?, Unit> {
    override fun invoke(presenter: FragmentPresenter?) {
        presenter?.popFragment()
    }
}
