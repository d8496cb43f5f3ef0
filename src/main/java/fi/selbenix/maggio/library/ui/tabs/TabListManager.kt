/*
 * Binds the tab list in a DrawerLayout to a TabListAdapter fed by tabTitleProvider, and adds
 * bottom spacing wherever the tab group changes. When a tab is tapped, its position goes to
 * callback and then the drawer closes. The manager listens to its own drawer, so swiping is
 * allowed only while the drawer is open. The drawer starts locked closed, so openDrawer is the
 * only way to open it.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

internal class TabListManager(
    private val listView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    private val tabTitleProvider: TabTitleProvider,
    layoutInflater: LayoutInflater,
    private val callback: (Int) -> Unit,
) : DrawerLayout.DrawerListener {
    private val listAdapter: TabListAdapter

    init {
        listAdapter = TabListAdapter(
            tabTitleProvider,
            layoutInflater,
            this::onItemClicked,
        )

        // Add extra spacing after the last tab of each group
        if (listView.itemDecorationCount == 0) {
            // The count check stops a second manager on the same RecyclerView from adding another
            // decoration and doubling the gap.
            listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State,
                ) {
                    val position = parent.getChildAdapterPosition(view)

                    // The last position has no next tab, so it gets no offset. For example, with
                    // groups A, A, B, position 1 gets the group spacing, position 0 gets 0, and
                    // position 2 is skipped.
                    if (position < tabTitleProvider.getCount() - 1) {
                        val currentTabGroup = tabTitleProvider.getTabGroup(position)
                        val nextTabGroup = tabTitleProvider.getTabGroup(position + 1)

                        outRect.bottom = if (currentTabGroup != nextTabGroup) {
                            parent.context.resources.getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin)
                                .toInt()
                        } else {
                            0
                        }
                    }
                }
            })
        }
        listView.adapter = listAdapter

        drawerLayout.addDrawerListener(this)
        setAllowSwipe(false)
    }

    private fun onItemClicked(position: Int) {
        callback(position)
        closeDrawer()
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED blocks opening by swipe, but openDrawer can still open the drawer.
     * The open and close callbacks switch the lock so the user can swipe it shut.
     */
    private fun setAllowSwipe(allowed: Boolean) {
        if (allowed) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    // DrawerLayout.DrawerListener

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(true)
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    // Public

    fun openDrawer(position: Int) {
        // The list scrolls first so the requested tab is already visible as the drawer slides in.
        listView.scrollToPosition(position)

        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }
}
