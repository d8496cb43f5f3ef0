/*
 * Binds the news swiper layout, a FrameLayout root with an app bar, an article content container,
 * a load indicator, the articles swiper container, a ToolbarScrollIndicator, an overlay container
 * and a top bar container. inflate creates the root and passes it to bind, which must find all
 * seven children before it constructs the binding. The first child missing ends the search with a
 * NullPointerException naming its resource. Fields are public and final, so callers read views
 * straight off the binding, and no field can be reassigned later.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

import androidx.viewbinding.ViewBindings;

public final class MNewsSwiperBinding {
   private final FrameLayout rootView;
   public final AppBarLayout appbar;
   public final RelativeLayout articleContentContainer;
   public final FrameLayout loadContentFromLinkIndicator;
   public final FrameLayout mArticlesSwiperviewContainer;
   public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;
   public final FrameLayout mOverlayContainer;
   public final FrameLayout mTopBarContainer;

   public static MNewsSwiperBinding inflate(LayoutInflater inflater) {
      // No parent is passed, so the root receives no container layout params and stays detached.
      return inflate(inflater, null, false);
   }

   public View getRoot() {
      return getRoot_2();
   }

   public static MNewsSwiperBinding inflate(
         LayoutInflater inflater,
         ViewGroup parent,
         boolean attachToParent
   ) {
      // attachToRoot is fixed at false. With attachToParent true, the addView below attaches the
      // root, and it does so before bind checks the children. A null parent in that case throws at
      // addView.
      View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public FrameLayout getRoot_2() {
      return this.rootView;
   }

   /**
    * Private: bind is the only caller, and it calls only after all seven lookups returned non-null
    * views.
    */
   private MNewsSwiperBinding(
         FrameLayout rootView,
         AppBarLayout appbar,
         RelativeLayout articleContentContainer,
         FrameLayout loadContentFromLinkIndicator,
         FrameLayout mArticlesSwiperviewContainer,
         ToolbarScrollIndicator mArticlesToolbarScrollindicator,
         FrameLayout mOverlayContainer,
         FrameLayout mTopBarContainer
   ) {
      this.rootView = rootView;
      this.appbar = appbar;
      this.articleContentContainer = articleContentContainer;
      this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
      this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
      this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
      this.mOverlayContainer = mOverlayContainer;
      this.mTopBarContainer = mTopBarContainer;
   }

   /**
    * Lookup order is appbar, article_content_container, loadContentFromLinkIndicator,
    * m_articles_swiperview_container, m_articles_toolbar_scrollindicator, m_overlay_container,
    * m_top_bar_container. Each runs only when all earlier ones succeeded. id is reassigned before
    * each step so it always names the view currently being sought.
    */
   public static MNewsSwiperBinding bind(View rootView) {
      int id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar != null) {
         id = R.id.article_content_container;
         RelativeLayout articleContentContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
         if (articleContentContainer != null) {
            id = R.id.loadContentFromLinkIndicator;
            FrameLayout loadContentFromLinkIndicator = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (loadContentFromLinkIndicator != null) {
               id = R.id.m_articles_swiperview_container;
               FrameLayout mArticlesSwiperviewContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
               if (mArticlesSwiperviewContainer != null) {
                  id = R.id.m_articles_toolbar_scrollindicator;
                  ToolbarScrollIndicator mArticlesToolbarScrollindicator =
                        (ToolbarScrollIndicator) ViewBindings.findChildViewById(rootView, id);
                  if (mArticlesToolbarScrollindicator != null) {
                     id = R.id.m_overlay_container;
                     FrameLayout mOverlayContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                     if (mOverlayContainer != null) {
                        id = R.id.m_top_bar_container;
                        FrameLayout mTopBarContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                        if (mTopBarContainer != null) {
                           // The root cast assumes the layout's top element is a FrameLayout. Any
                           // other type throws ClassCastException here, after every child was
                           // found.
                           return new MNewsSwiperBinding((FrameLayout) rootView, appbar,
                                 articleContentContainer, loadContentFromLinkIndicator,
                                 mArticlesSwiperviewContainer, mArticlesToolbarScrollindicator,
                                 mOverlayContainer, mTopBarContainer);
                        }
                     }
                  }
               }
            }
         }
      }

      // For example, if m_overlay_container is absent, the first five lookups succeeded, id is
      // R.id.m_overlay_container, and m_top_bar_container was never searched, so the message names
      // only the overlay container.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
