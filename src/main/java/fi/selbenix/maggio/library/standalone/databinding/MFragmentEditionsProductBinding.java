/*
 * Binds the editions product screen layout: an empty-state text, a swipe-refresh container, a
 * progress bar and a recycler view under a FrameLayout root. inflate creates the tree, and bind
 * resolves the four children in a fixed order, building the binding only when all are found. Any
 * missing child raises a NullPointerException carrying that child's resource name, and the
 * children after it are not looked up.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Layout binding for m_fragment_editions_product.xml
 */
public final class MFragmentEditionsProductBinding implements ViewBinding {

    private final FrameLayout rootView;

    public final TextView mEmpty;
    public final SwipeRefreshLayout mIssuesRefreshContainer;
    public final ProgressBar mLoading;
    public final RecyclerView mRecyclerView;

    public static MFragmentEditionsProductBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with the parent's layout params but attaches only on request. A null parent with
     * attachToParent true throws at addView, before bind runs.
     */
    public static MFragmentEditionsProductBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        final View view = inflater.inflate(R.layout.m_fragment_editions_product, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Private, so every instance comes from bind with all four children verified non-null.
     */
    private MFragmentEditionsProductBinding(
        FrameLayout rootView,
        TextView mEmpty,
        SwipeRefreshLayout mIssuesRefreshContainer,
        ProgressBar mLoading,
        RecyclerView mRecyclerView
    ) {
        this.rootView = rootView;
        this.mEmpty = mEmpty;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLoading = mLoading;
        this.mRecyclerView = mRecyclerView;
    }

    /**
     * The lookups run in the order m_empty, m_issues_refresh_container, m_loading,
     * m_recycler_view. For example, if only m_loading is missing, the first two lookups succeed,
     * the m_loading check fails, m_recycler_view is never searched, and the message names
     * m_loading.
     */
    public static MFragmentEditionsProductBinding bind(View rootView) {
        int id = R.id.m_empty;
        TextView mEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (mEmpty != null) {
            id = R.id.m_issues_refresh_container;
            SwipeRefreshLayout mIssuesRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (mIssuesRefreshContainer != null) {
                id = R.id.m_loading;
                ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                if (mLoading != null) {
                    id = R.id.m_recycler_view;
                    RecyclerView mRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                    if (mRecyclerView != null) {
                        // The root is cast to FrameLayout only here, after all four children
                        // exist. A root of another type throws ClassCastException instead of the
                        // missing-view error.
                        return new MFragmentEditionsProductBinding(
                            (FrameLayout) rootView,
                            mEmpty,
                            mIssuesRefreshContainer,
                            mLoading,
                            mRecyclerView
                        );
                    }
                }
            }
        }
        // Converts the failed id to its resource name so the exception message is readable.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
