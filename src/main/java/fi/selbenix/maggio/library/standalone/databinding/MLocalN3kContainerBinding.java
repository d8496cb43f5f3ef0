/*
 * Binds the local news container layout: a LinearLayout root holding an included toolbar, a
 * content frame, a nested scroll view, a TouchInterceptorFrameLayout content view and a
 * swipe-refresh container. The toolbar child is wrapped in a MLocalNewsToolbarBinding, so its edit
 * button and title are checked as part of this bind. inflate creates the root and calls bind,
 * which returns a binding with every field set or throws for the first missing view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalN3kContainerBinding {
   private final LinearLayout rootView;
   /**
    * A nested binding over the view with id local_news_toolbar. Its own root is that included
    * view.
    */
   public final MLocalNewsToolbarBinding localNewsToolbar;
   public final FrameLayout mLocalNewsContent;
   public final NestedScrollView mN3kContentScrollView;
   public final TouchInterceptorFrameLayout mN3kContentView;
   public final SwipeRefreshLayout mNewsListRefreshContainer;

   public static MLocalN3kContainerBinding inflate(LayoutInflater inflater) {
      // The one-argument form: no parent, no container layout params, no attaching.
      return inflate(inflater, null, false);
   }

   public View getRoot() {
      return getRoot_2();
   }

   public static MLocalN3kContainerBinding inflate(
         LayoutInflater inflater,
         ViewGroup parent,
         boolean attachToParent
   ) {
      // attachToRoot is false, so the parent only supplies layout params, and the addView below
      // does the attaching.
      View root = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public LinearLayout getRoot_2() {
      return this.rootView;
   }

   /**
    * Private: only bind constructs this, after the nested toolbar binding and all four containers
    * were found.
    */
   private MLocalN3kContainerBinding(
         LinearLayout rootView,
         MLocalNewsToolbarBinding localNewsToolbar,
         FrameLayout mLocalNewsContent,
         NestedScrollView mN3kContentScrollView,
         TouchInterceptorFrameLayout mN3kContentView,
         SwipeRefreshLayout mNewsListRefreshContainer
   ) {
      this.rootView = rootView;
      this.localNewsToolbar = localNewsToolbar;
      this.mLocalNewsContent = mLocalNewsContent;
      this.mN3kContentScrollView = mN3kContentScrollView;
      this.mN3kContentView = mN3kContentView;
      this.mNewsListRefreshContainer = mNewsListRefreshContainer;
   }

   /**
    * Checks local_news_toolbar first, then the four containers in the order below, each lookup
    * guarded by the previous null check.
    */
   public static MLocalN3kContainerBinding bind(View rootView) {
      int id = R.id.local_news_toolbar;
      View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (localNewsToolbar != null) {
         // This fails inside the nested bind when the toolbar lacks its edit button or title. That
         // bind throws its own NullPointerException naming m_local_news_edit_button or
         // m_local_news_title, so the message below is never built. It also throws
         // ClassCastException if the included view is not a RelativeLayout.
         MLocalNewsToolbarBinding localNewsToolbarBinding = MLocalNewsToolbarBinding.bind(localNewsToolbar);
         id = R.id.m_local_news_content;
         FrameLayout mLocalNewsContent = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
         if (mLocalNewsContent != null) {
            id = R.id.m_n3k_content_scroll_view;
            NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentScrollView != null) {
               id = R.id.m_n3k_content_view;
               TouchInterceptorFrameLayout mN3kContentView =
                     (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
               if (mN3kContentView != null) {
                  id = R.id.m_news_list_refresh_container;
                  SwipeRefreshLayout mNewsListRefreshContainer =
                        (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                  if (mNewsListRefreshContainer != null) {
                     // The root cast assumes a LinearLayout top element. Any other type throws
                     // ClassCastException here.
                     return new MLocalN3kContainerBinding((LinearLayout) rootView, localNewsToolbarBinding,
                           mLocalNewsContent, mN3kContentScrollView, mN3kContentView,
                           mNewsListRefreshContainer);
                  }
               }
            }
         }
      }

      // For example, with the toolbar fine but m_n3k_content_view missing, id is
      // R.id.m_n3k_content_view, and the refresh container was never searched.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
