/*
 * Binds the fragment_edition_bookmarks layout. It holds the platform empty-state text view, a
 * nested binding for the included delete toolbar, and a RecyclerView. bind finds these in a fixed
 * order and builds the binding only if all three exist. Otherwise it throws with the resource name
 * of the first one missing.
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

public final class FragmentEditionBookmarksBinding {
    public final TextView empty;
    public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;
    public final RecyclerView recyclerView;
    private final FrameLayout rootView;

    /**
     * Returns the same FrameLayout as getRoot_2, typed as View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    public static FragmentEditionBookmarksBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches. addView does that afterwards only when attachToParent is true, and
     * it then requires a non-null parent.
     */
    public static FragmentEditionBookmarksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_edition_bookmarks, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentEditionBookmarksBinding bind(View rootView) {
        // id tracks each lookup in turn. If the empty view is found but the toolbar is not, id
        // holds m_delete_items_toolbar for the message.
        int id = android.R.id.empty;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, android.R.id.empty);
        if (textView != null) {
            id = R.id.m_delete_items_toolbar;
            View mDeleteItemsToolbar = ViewBindings.findChildViewById(rootView, id);
            if (mDeleteItemsToolbar != null) {
                // The included toolbar is bound through its own binding class. Its failures
                // surface as exceptions from this bind, ahead of the RecyclerView check.
                MDeleteItemsToolbarBinding m_delete_items_toolbar = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);
                id = R.id.recycler_view;
                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                if (recyclerView != null) {
                    return new FragmentEditionBookmarksBinding((FrameLayout) rootView, textView, m_delete_items_toolbar, recyclerView);
                }
            }
        }
        // Runs only after a required lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private FragmentEditionBookmarksBinding(FrameLayout rootView, TextView empty, MDeleteItemsToolbarBinding mDeleteItemsToolbar, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.empty = empty;
        this.mDeleteItemsToolbar = mDeleteItemsToolbar;
        this.recyclerView = recyclerView;
    }
}
