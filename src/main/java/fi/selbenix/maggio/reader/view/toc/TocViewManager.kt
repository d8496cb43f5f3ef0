/*
 * Binds a list of Article entries to a ListView inside a DrawerLayout and reports drawer and item
 * events to a Listener. setTocList replaces the list, refreshes the adapter, and locks the drawer
 * shut when the list is empty. openDrawer marks the entry covering a page before opening. The
 * adapter and click handler read pages[0] of each article, so every article must have at least one
 * page.
 */
package fi.selbenix.maggio.reader.view.toc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.model.Article
import fi.selbenix.maggio.reader.model.Page

/**
 * The table of contents drawer: one entry per item shown in the TOC, with its kicker, title,
 * description, author and first page number. A tap gives the item's first page.
 */
class TocViewManager(
    private val listView: ListView,
    private val drawerLayout: DrawerLayout,
    private val listener: Listener,
) {

    interface Listener {
        fun onTocClosed()
        fun onTocItemClicked(page: Page)
        fun onTocOpened()
    }

    /**
     * Read by the adapter and the click handler. It is replaced only through setTocList, which
     * also notifies the adapter.
     */
    private var articles: List<Article> = emptyList()

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = articles.size

        override fun getItem(position: Int): Article = articles[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when the ListView offers one, so every label is set on each bind,
            // including hiding the empty ones.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.maggio_toc_entry, parent, false)
            val article = articles[position]
            view.findViewById<TextView>(R.id.maggioTocEntryKickerLabel).showText(article.kicker)
            view.findViewById<TextView>(R.id.maggioTocEntryTitleLabel).showText(article.title)
            view.findViewById<TextView>(R.id.maggioTocEntryDescriptionLabel).showText(article.shortDescription)
            view.findViewById<TextView>(R.id.maggioTocEntryAuthorLabel).showText(article.author)
            // Page numbers count from 1, so a first page with indexInIssue 0 shows as "1".
            view.findViewById<TextView>(R.id.maggioTocEntryPageNumberLabel).showText((article.pages[0].indexInIssue + 1).toString())
            return view
        }
    }

    init {
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.setOnItemClickListener { _, _, position, _ ->
            closeDrawer()
            // onTocClosed comes later through the drawer listener, once the drawer has settled
            // closed, so it follows onTocItemClicked.
            listener.onTocItemClicked(articles[position].pages[0])
        }
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                listener.onTocOpened()
            }

            override fun onDrawerClosed(drawerView: View) {
                listener.onTocClosed()
            }
        })
    }

    fun setTocList(articles: List<Article>) {
        this.articles = articles
        adapter.notifyDataSetChanged()
        drawerLayout.setDrawerLockMode(if (articles.isEmpty()) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Matches the lock mode set in setTocList.
     */
    fun canDrawerOpen(): Boolean = articles.isNotEmpty()

    fun isDrawerOpen(): Boolean = drawerLayout.isDrawerOpen(listView)

    /**
     * Opens with the item that holds the given page marked.
     */
    fun openDrawer(pageIndex: Int) {
        // Picks the last entry whose first page is at or before pageIndex, which relies on the
        // entries being in page order. For example, first pages 0, 4 and 10 with pageIndex 7 give
        // position 1. A pageIndex below every first page gives -1, and nothing is marked.
        val position = articles.indexOfLast { it.pages[0].indexInIssue <= pageIndex }
        if (position >= 0) {
            listView.setItemChecked(position, true)
            listView.setSelection(position)
        }
        drawerLayout.openDrawer(listView)
    }

    fun closeDrawer() {
        drawerLayout.closeDrawer(listView)
    }

    /**
     * Null or empty text hides the label with GONE, so it takes no space in the entry.
     */
    private fun TextView.showText(text: String?) {
        this.text = text
        visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
