package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The app's top bar over the book library. actionBar is asked for each screen, with the tab's menu
 * id (or null off the tabs); it may hand back a mini player to drive.
 */
interface ActionBarProvider {
    enum class ButtonClick { Back, BookActions, Settings }

    class ExtraContents(
        val playerBinding: BooklibraryuiMiniplayerBinding,
        val miniplayerConfig: MiniplayerController.Config,
    )

    val onButtonClicked: Observable<ButtonClick>

    /**
     * A null result or a failing Single leaves the screen without a mini player;
     * BookLibraryController passes View.NO_ID, not null, off the featured tab.
     */
    fun actionBar(
        menuId: Int?,
        tabIdentifier: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ExtraContents>?

    fun onDestroyView()
}
