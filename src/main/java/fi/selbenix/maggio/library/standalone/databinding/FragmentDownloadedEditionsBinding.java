/*
 * Binds the fragment_downloaded_editions layout. It holds a platform empty-state text view, a
 * nested binding for an included delete toolbar, and a RecyclerView. bind checks the three
 * children in order and throws naming the first one missing. The toolbar's own children are bound
 * by MDeleteItemsToolbarBinding.bind before the RecyclerView is looked up.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentDownloadedEditionsBinding {
    public final TextView empty;
    public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;
    public final RecyclerView recyclerView;
    private final FrameLayout rootView;

    /**
     * Both getters return the one stored FrameLayout; this one widens the type to View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    public static FragmentDownloadedEditionsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The view is inflated detached and attached afterwards only if asked. A non-null parent is
     * needed in that case.
     */
    public static FragmentDownloadedEditionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_downloaded_editions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentDownloadedEditionsBinding bind(View rootView) {
        // The empty view uses the platform id android.R.id.empty. id starts there so a missing
        // empty view is reported by its platform resource name.
        int id = android.R.id.empty;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, android.R.id.empty);
        if (textView != null) {
            id = R.id.m_delete_items_toolbar;
            View mDeleteItemsToolbar = ViewBindings.findChildViewById(rootView, id);
            if (mDeleteItemsToolbar != null) {
                // The nested bind runs before the RecyclerView lookup. Any exception it throws for
                // the toolbar's own children propagates unchanged from this method.
                MDeleteItemsToolbarBinding m_delete_items_toolbar = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);
                id = R.id.recycler_view;
                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                if (recyclerView != null) {
                    // rootView is cast to FrameLayout only after all lookups succeed.
                    return new FragmentDownloadedEditionsBinding((FrameLayout) rootView, textView, m_delete_items_toolbar, recyclerView);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private FragmentDownloadedEditionsBinding(FrameLayout rootView, TextView empty, MDeleteItemsToolbarBinding mDeleteItemsToolbar, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.empty = empty;
        this.mDeleteItemsToolbar = mDeleteItemsToolbar;
        this.recyclerView = recyclerView;
    }
}
