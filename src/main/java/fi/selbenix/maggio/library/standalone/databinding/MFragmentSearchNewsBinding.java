/*
 * Binds the news search layout: a search toolbar with a SearchView and close button, and a
 * refreshable scrolling content area that uses the same content ids as MFragmentN3kListBinding.
 * inflate builds the tree and delegates to bind, which checks six children in a fixed order and
 * constructs the binding only when all are found. Any missing child ends binding with a
 * NullPointerException naming its resource id, and later children are not checked.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Layout binding for m_fragment_search_news.xml
 */
public final class MFragmentSearchNewsBinding implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * This field, mN3kContentView and mNewsListRefreshContainer resolve the same R.id values as
     * the matching fields of MFragmentN3kListBinding.
     */
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    public final Button mSearchCloseButton;
    /**
     * This is the AppCompat SearchView, not android.widget.SearchView, so the layout must use this
     * class for the cast in bind to succeed.
     */
    public final SearchView mSearchNewsSearchView;
    public final LinearLayout mSearchToolbar;

    public static MFragmentSearchNewsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The parent gives layout params; the view is attached only when attachToParent is true, and
     * then parent must be non-null.
     */
    public static MFragmentSearchNewsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        final View view = inflater.inflate(R.layout.m_fragment_search_news, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    private MFragmentSearchNewsBinding(
        LinearLayout rootView,
        NestedScrollView mN3kContentScrollView,
        TouchInterceptorFrameLayout mN3kContentView,
        SwipeRefreshLayout mNewsListRefreshContainer,
        Button mSearchCloseButton,
        SearchView mSearchNewsSearchView,
        LinearLayout mSearchToolbar
    ) {
        this.rootView = rootView;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
        this.mSearchCloseButton = mSearchCloseButton;
        this.mSearchNewsSearchView = mSearchNewsSearchView;
        this.mSearchToolbar = mSearchToolbar;
    }

    /**
     * Lookups go content scroll view, content view, refresh container, close button, search view,
     * toolbar. For example, a layout missing both m_search_close_button and m_search_toolbar fails
     * on the close button, so the message names m_search_close_button and the toolbar is never
     * searched.
     */
    public static MFragmentSearchNewsBinding bind(View rootView) {
        int id = R.id.m_n3k_content_scroll_view;
        NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
        if (mN3kContentScrollView != null) {
            id = R.id.m_n3k_content_view;
            TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentView != null) {
                id = R.id.m_news_list_refresh_container;
                SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                if (mNewsListRefreshContainer != null) {
                    id = R.id.m_search_close_button;
                    Button mSearchCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
                    if (mSearchCloseButton != null) {
                        id = R.id.m_search_news_search_view;
                        SearchView mSearchNewsSearchView = (SearchView) ViewBindings.findChildViewById(rootView, id);
                        if (mSearchNewsSearchView != null) {
                            id = R.id.m_search_toolbar;
                            LinearLayout mSearchToolbar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (mSearchToolbar != null) {
                                // The root is cast to LinearLayout only after all six children are
                                // found, so a wrong root type surfaces as a ClassCastException
                                // here.
                                return new MFragmentSearchNewsBinding(
                                    (LinearLayout) rootView,
                                    mN3kContentScrollView,
                                    mN3kContentView,
                                    mNewsListRefreshContainer,
                                    mSearchCloseButton,
                                    mSearchNewsSearchView,
                                    mSearchToolbar
                                );
                            }
                        }
                    }
                }
            }
        }
        // getResourceName converts the failed id, kept in id by the reassignment before each
        // lookup, into the name shown in the message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
