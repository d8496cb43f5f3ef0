/*
 * Binds the fragment_editions_springboard layout, a FrameLayout root holding a SwipeRefreshLayout
 * and a RecyclerView. inflate creates the view and hands it to bind. bind returns a binding only
 * when both children are found; otherwise it throws naming the missing one.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentEditionsSpringboardBinding {
    public final SwipeRefreshLayout editionsRefreshContainer;
    public final RecyclerView recyclerView;
    private final FrameLayout rootView;

    /**
     * Delegates to getRoot_2, so both getters return the same FrameLayout.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    public static FragmentEditionsSpringboardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated without attaching, then added to parent when attachToParent is true.
     * That case needs a non-null parent.
     */
    public static FragmentEditionsSpringboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_editions_springboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentEditionsSpringboardBinding bind(View rootView) {
        // The refresh container is checked first. If it and the RecyclerView are both missing,
        // only editions_refresh_container is named.
        int id = R.id.editions_refresh_container;
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
        if (swipeRefreshLayout != null) {
            id = R.id.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (recyclerView != null) {
                // The FrameLayout cast on rootView happens only here, after both lookups succeed.
                return new FragmentEditionsSpringboardBinding((FrameLayout) rootView, swipeRefreshLayout, recyclerView);
            }
        }
        // getResourceName resolves the id left in id, which is the lookup that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private FragmentEditionsSpringboardBinding(FrameLayout rootView, SwipeRefreshLayout editionsRefreshContainer, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.editionsRefreshContainer = editionsRefreshContainer;
        this.recyclerView = recyclerView;
    }
}
