/*
 * Binds the m_fragment_n3k_list layout under a FrameLayout root. It exposes two
 * TouchInterceptorFrameLayout containers, a NestedScrollView and a SwipeRefreshLayout as typed
 * fields. inflate creates the view tree and delegates to bind, which resolves the four children in
 * declaration order and constructs the binding only when every lookup succeeds. The first missing
 * child ends binding with a NullPointerException naming its resource id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Layout binding for m_fragment_n3k_list.xml
 */
public final class MFragmentN3kListBinding implements ViewBinding {

    private final FrameLayout rootView;

    /**
     * This field and mN3kContentView share the TouchInterceptorFrameLayout type, but they are
     * separate views found by different ids.
     */
    public final TouchInterceptorFrameLayout mAlternateViewContainer;
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The parent provides layout params only. Attachment happens through addView when
     * attachToParent is true, so parent must then be non-null.
     */
    public static MFragmentN3kListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        final View view = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    private MFragmentN3kListBinding(
        FrameLayout rootView,
        TouchInterceptorFrameLayout mAlternateViewContainer,
        NestedScrollView mN3kContentScrollView,
        TouchInterceptorFrameLayout mN3kContentView,
        SwipeRefreshLayout mNewsListRefreshContainer
    ) {
        this.rootView = rootView;
        this.mAlternateViewContainer = mAlternateViewContainer;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    /**
     * Lookup order is alternate container, scroll view, content view, refresh container. Each cast
     * assumes the layout declares that id with the matching view type; a mismatched type fails
     * with ClassCastException rather than the missing-view message.
     */
    public static MFragmentN3kListBinding bind(View rootView) {
        int id = R.id.m_alternate_view_container;
        TouchInterceptorFrameLayout mAlternateViewContainer = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (mAlternateViewContainer != null) {
            id = R.id.m_n3k_content_scroll_view;
            NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentScrollView != null) {
                id = R.id.m_n3k_content_view;
                TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (mN3kContentView != null) {
                    id = R.id.m_news_list_refresh_container;
                    SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                    if (mNewsListRefreshContainer != null) {
                        // The root is cast to FrameLayout only once all four children have been
                        // found.
                        return new MFragmentN3kListBinding(
                            (FrameLayout) rootView,
                            mAlternateViewContainer,
                            mN3kContentScrollView,
                            mN3kContentView,
                            mNewsListRefreshContainer
                        );
                    }
                }
            }
        }
        // id still holds the first id whose lookup returned null, and getResourceName turns it
        // into a readable name.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
