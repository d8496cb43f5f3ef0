/*
 * Binds the fragment_latest_editions layout. Its root is a SwipeRefreshLayoutScrollViewWrapper,
 * which is stored as both rootView and mIssuesRefreshContainer. Beneath it are a NestedScrollView,
 * a ProgressBar and three sections: main, secondary-date and secondary. Each section has a
 * FrameLayout card and a LatestEditionsView; the two secondary sections also have a title
 * TextView. bind looks up the nine required children in a fixed order. It returns a binding only
 * when all are present; otherwise it throws with the first missing view's resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

import androidx.viewbinding.ViewBindings;

public final class FragmentLatestEditionsBinding {
    /**
     * Refers to the same object as rootView, the inflated root itself.
     */
    public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;
    public final NestedScrollView mLatestIssuesScrollView;
    public final ProgressBar mLoading;
    public final FrameLayout mainIssuesCardView;
    /**
     * The card and view fields are kept separately for each section, so the container and its
     * LatestEditionsView can be reached independently.
     */
    public final LatestEditionsView mainIssuesView;
    public final FrameLayout secondaryDateIssuesCardView;
    public final TextView secondaryDateIssuesTitle;
    public final LatestEditionsView secondaryDateIssuesView;
    public final FrameLayout secondaryIssuesCardView;
    public final TextView secondaryIssuesTitle;
    public final LatestEditionsView secondaryIssuesView;
    private final SwipeRefreshLayoutScrollViewWrapper rootView;

    /**
     * Widens the wrapper root to View; getRoot_2 returns the same object with its concrete type.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public SwipeRefreshLayoutScrollViewWrapper getRoot_2() {
        return this.rootView;
    }

    public static FragmentLatestEditionsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, so parent only supplies layout parameters.
     * Attaching, when requested, is a separate addView call that needs a non-null parent.
     */
    public static FragmentLatestEditionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_latest_editions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentLatestEditionsBinding bind(View rootView) {
        // The cast comes before any child lookup, so a root of the wrong class fails with
        // ClassCastException before the missing-view checks.
        SwipeRefreshLayoutScrollViewWrapper swipeRefreshLayoutScrollViewWrapper = (SwipeRefreshLayoutScrollViewWrapper) rootView;
        // id is overwritten just before each lookup. If main_issues_view is the first null result,
        // id still holds main_issues_view and the exception names it, not a later section.
        int id = R.id.m_latest_issues_scroll_view;
        NestedScrollView mLatestIssuesScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
        if (mLatestIssuesScrollView != null) {
            id = R.id.m_loading;
            ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (mLoading != null) {
                id = R.id.main_issues_card_view;
                FrameLayout mainIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (mainIssuesCardView != null) {
                    id = R.id.main_issues_view;
                    LatestEditionsView mainIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
                    if (mainIssuesView != null) {
                        // The secondary-date section is checked next, card first, then title, then
                        // view. A missing title is reported even when its card exists.
                        id = R.id.secondary_date_issues_card_view;
                        FrameLayout secondaryDateIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                        if (secondaryDateIssuesCardView != null) {
                            id = R.id.secondary_date_issues_title;
                            TextView secondaryDateIssuesTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (secondaryDateIssuesTitle != null) {
                                id = R.id.secondary_date_issues_view;
                                LatestEditionsView secondaryDateIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
                                if (secondaryDateIssuesView != null) {
                                    // The secondary section follows the same card, title, view
                                    // order.
                                    id = R.id.secondary_issues_card_view;
                                    FrameLayout secondaryIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (secondaryIssuesCardView != null) {
                                        id = R.id.secondary_issues_title;
                                        TextView secondaryIssuesTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (secondaryIssuesTitle != null) {
                                            id = R.id.secondary_issues_view;
                                            LatestEditionsView secondaryIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
                                            if (secondaryIssuesView != null) {
                                                // The wrapper is passed twice so that rootView and
                                                // mIssuesRefreshContainer end up as the same
                                                // instance.
                                                return new FragmentLatestEditionsBinding(swipeRefreshLayoutScrollViewWrapper, swipeRefreshLayoutScrollViewWrapper, mLatestIssuesScrollView, mLoading, mainIssuesCardView, mainIssuesView, secondaryDateIssuesCardView, secondaryDateIssuesTitle, secondaryDateIssuesView, secondaryIssuesCardView, secondaryIssuesTitle, secondaryIssuesView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the nine nested checks fails, with id holding the failing
        // lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private FragmentLatestEditionsBinding(SwipeRefreshLayoutScrollViewWrapper rootView, SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer, NestedScrollView mLatestIssuesScrollView, ProgressBar mLoading, FrameLayout mainIssuesCardView, LatestEditionsView mainIssuesView, FrameLayout secondaryDateIssuesCardView, TextView secondaryDateIssuesTitle, LatestEditionsView secondaryDateIssuesView, FrameLayout secondaryIssuesCardView, TextView secondaryIssuesTitle, LatestEditionsView secondaryIssuesView) {
        this.rootView = rootView;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLatestIssuesScrollView = mLatestIssuesScrollView;
        this.mLoading = mLoading;
        this.mainIssuesCardView = mainIssuesCardView;
        this.mainIssuesView = mainIssuesView;
        this.secondaryDateIssuesCardView = secondaryDateIssuesCardView;
        this.secondaryDateIssuesTitle = secondaryDateIssuesTitle;
        this.secondaryDateIssuesView = secondaryDateIssuesView;
        this.secondaryIssuesCardView = secondaryIssuesCardView;
        this.secondaryIssuesTitle = secondaryIssuesTitle;
        this.secondaryIssuesView = secondaryIssuesView;
    }
}
