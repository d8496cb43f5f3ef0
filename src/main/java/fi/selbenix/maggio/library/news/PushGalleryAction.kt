/*
 * Pushes the held photo gallery fragment onto the presenter under the tag "photo_gallery"; a null
 * presenter does nothing.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

internal class PushGalleryAction(private val photoGalleryFragment: PhotoGalleryFragment) : Function1<FragmentPresenter?, Unit> {
    override fun invoke(presenter: FragmentPresenter?) {
        presenter?.pushFragment(photoGalleryFragment, "photo_gallery")
    }
}
