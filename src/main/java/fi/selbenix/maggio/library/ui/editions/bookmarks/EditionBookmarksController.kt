/*
 * Runs the bookmarks grid screen. It builds an adapter, a content provider and a deletion
 * coordinator once, from the constructor, then collects their flows in the given scope. Each new
 * bookmark list updates the coordinator, the adapter, the delete toolbar and the empty-state view.
 * Each tap either toggles selection in edit mode or opens the bookmarked edition at its page. The
 * binding must already be inflated when the controller is constructed, and load re-requests data
 * through the same provider.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.EditionBookmarksFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.UUID

internal class EditionBookmarksController(
  private val context: Context,
  private val binding: FragmentEditionBookmarksBinding,

  private val bookmarksGateway: BookmarksGateway,
  private val bookmarksProvider: BookmarksProvider,
  private val localeContext: LocaleContext,

  val editionOpener: EditionsInteractiveOpener,

  private val scope: CoroutineScope,
) {
  /**
   * These are set during setup, which runs from init; deleteToolbar is created last, after the
   * flows are launched.
   */
  private var contentProvider: EditionBookmarksFragmentContentProvider? = null
  private var adapter: EditionBookmarksAdapter? = null
  private var deleteToolbar: DeleteItemsToolbar? = null

  init {
    setup()
  }

  private fun setup() {
    with(binding) {
      val noBookmarksText = localeContext.getString(R.string.ui_no_bookmarks_message)
      empty.setText(noBookmarksText)
      val recyclerView = binding.recyclerView
      val deletionCoordinator = DeletionCoordinator(bookmarksGateway, scope)
      val adapter = EditionBookmarksAdapter(context, localeContext).also { adapter = it }
      val contentProvider = EditionBookmarksFragmentContentProvider(bookmarksProvider, scope)
        .also { contentProvider = it }
      // The coordinator is shared by three collectors: it keeps the latest full list, reports
      // selection changes, and reports deletions back to the content provider.
      deletionCoordinator.also { coordinator ->
        contentProvider.bookmarksFlow.onEach { bookmarks ->
          coordinator.allBookmarks = bookmarks
          adapter.bookmarks = bookmarks
          // Toolbar state is read from the coordinator's current selection rather than from the
          // emitted list, so it reflects the selection after each reload.
          updateDeletionUI(deletionCoordinator.selectedBookmarks.isNotEmpty())
          updateView(bookmarks)
        }.launchIn(scope)

        coordinator.selectedBookmarksFlow
          .onEach { selectedBookmarks ->
            adapter.selectedBookmarks = selectedBookmarks
            updateDeletionUI(deletionCoordinator.selectedBookmarks.isNotEmpty())
          }.launchIn(scope)

        // Each deletion reported by the coordinator goes to the handler that the content provider
        // returns.
        coordinator.deletedBookmarksSharedFlow
          .onEach(contentProvider.handleDeletedBookmarks())
          .launchIn(scope)
      }

      val layoutManager = EditionsGridLayoutManager(context).also { layoutManager ->
        layoutManager.spanSizeLookup = adapter.spanSizeLookup(layoutManager)
        layoutManager.orientation = RecyclerView.VERTICAL
      }
      recyclerView.run {
        setAdapter(adapter)
        setLayoutManager(layoutManager)
        // The decoration is given the layout manager so its margins can follow that manager's
        // layout.
        addItemDecoration(EditionBookmarksFragmentMarginDecoration(layoutManager))
      }
      adapter.bookmarkTappedFlow
        .onEach { bookmark ->
          if (deletionCoordinator.isInEditMode) {
            deletionCoordinator.toggleBookmarkSelection(bookmark)
          } else {
            // UUID.fromString throws IllegalArgumentException if issueUuid is not a valid UUID
            // string.
            val issueUuid = UUID.fromString(bookmark.issueUuid)
            editionOpener.openEditionById(issueUuid, bookmark.pageNumber)
          }
        }
        .launchIn(scope)

      deleteToolbar = DeleteItemsToolbar(
        mDeleteItemsToolbar.mDeleteItemsToolbar,
        mDeleteItemsToolbar.mToolbarDeleteItemsEditInactive,
        mDeleteItemsToolbar.mToolbarDeleteItemsEditActive,
        localeContext.getString(R.string.ui_delete_bookmarks),
        deletionCoordinator.deleteBookmarksAction(adapter)
      ).also { it.setSelectAllEnabled(false) }
      // Loading is requested only after every collector and the toolbar are in place.
      contentProvider.load()
    }
  }

  @VisibleForTesting
  internal fun updateDeletionUI(hasSelectedItems: Boolean) {
    // Does nothing if the toolbar has not been created yet.
    deleteToolbar?.update(hasSelectedItems)
  }

  @VisibleForTesting
  internal fun updateView(bookmarks: List<Bookmark>) {
    with(binding) {
      val emptyView = empty
      val recyclerView = binding.recyclerView
      // An empty list shows the message and hides the grid; for example, deleting the last
      // bookmark switches to the message.
      if (bookmarks.isEmpty()) {
        emptyView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
      } else {
        emptyView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
      }
    }
  }

  fun load() {
    contentProvider?.load()
  }

  fun onConfigurationChanged() {
    with(binding.recyclerView) {
      // The position is captured before the adapter is reset; it is 0 when no GridLayoutManager is
      // set.
      val scrollPosition = (layoutManager as? GridLayoutManager)
        ?.findFirstVisibleItemPosition() ?: 0
      // Setting the same adapter again makes RecyclerView drop and rebind its item views for the
      // new configuration, which also resets the scroll, so the saved position is restored next.
      adapter = this@EditionBookmarksController.adapter
      layoutManager?.scrollToPosition(scrollPosition)
    }
  }
}
