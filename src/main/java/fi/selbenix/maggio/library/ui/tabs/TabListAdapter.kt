/*
 * Lists one row per tab, using titles from the tab title provider, and reports a tapped row's
 * position to the callback. The row count is read from the provider each time it is asked for.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.standalone.R

class TabListAdapter(
    private val tabTitleProvider: TabTitleProvider,
    private val layoutInflater: LayoutInflater,
    private val onClickListener: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = tabTitleProvider.count

    /**
     * Item ids equal positions, so the row at position 3 has id 3.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates TabEntryViewHolder, so this check always passes for
        // holders made here.
        if (holder is TabEntryViewHolder) {
            holder.titleLabel.text = tabTitleProvider.getTitle(position)
        }
        // The listener is rebound on each bind with the bound position, so a recycled row reports
        // its new position.
        holder.itemView.setOnClickListener { onClickListener(position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = layoutInflater.inflate(R.layout.m_tab_entry, parent, false)
        return TabEntryViewHolder(view)
    }

    class TabEntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleLabel: TextView = view.findViewById(R.id.m_tab_entry_title_label)
    }
}
