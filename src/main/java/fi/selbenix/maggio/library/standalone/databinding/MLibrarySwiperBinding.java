/*
 * Wraps the library swiper layout, whose CoordinatorLayout root holds an app bar, a top bar, a
 * logo image, sliding tabs and a view pager. inflate creates the root and delegates to bind, which
 * also works on a root that was inflated elsewhere. bind either returns a binding with every field
 * non-null or throws, naming the first child it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperBinding {
   private final CoordinatorLayout rootView;
   public final AppBarLayout appbar;
   public final LinearLayout libraryTopBar;
   public final ImageView mAppLogo;
   public final SlidingTabLayout mSlidingTabs;
   public final CustomViewPager mViewpager;

   public static MLibrarySwiperBinding inflate(LayoutInflater inflater) {
      // A null parent means no layout params come from a container and nothing is attached.
      return inflate(inflater, null, false);
   }

   public View getRoot() {
      return getRoot_2();
   }

   public static MLibrarySwiperBinding inflate(
         LayoutInflater inflater,
         ViewGroup parent,
         boolean attachToParent
   ) {
      // attachToRoot stays false even when attachToParent is true, so inflate never attaches the
      // view itself. The explicit addView does that, and bind then runs on the attached root.
      View root = inflater.inflate(R.layout.m_library_swiper, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public CoordinatorLayout getRoot_2() {
      return this.rootView;
   }

   /**
    * Private, so every instance comes from bind, which has checked all five children before
    * calling it.
    */
   private MLibrarySwiperBinding(
         CoordinatorLayout rootView,
         AppBarLayout appbar,
         LinearLayout libraryTopBar,
         ImageView mAppLogo,
         SlidingTabLayout mSlidingTabs,
         CustomViewPager mViewpager
   ) {
      this.rootView = rootView;
      this.appbar = appbar;
      this.libraryTopBar = libraryTopBar;
      this.mAppLogo = mAppLogo;
      this.mSlidingTabs = mSlidingTabs;
      this.mViewpager = mViewpager;
   }

   /**
    * The five lookups run in the order appbar, library_top_bar, m_app_logo, m_sliding_tabs,
    * m_viewpager. Each is nested inside the previous null check, so a later view is searched only
    * once all earlier ones are found.
    */
   public static MLibrarySwiperBinding bind(View rootView) {
      int id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar != null) {
         id = R.id.library_top_bar;
         LinearLayout libraryTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
         if (libraryTopBar != null) {
            id = R.id.m_app_logo;
            ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mAppLogo != null) {
               id = R.id.m_sliding_tabs;
               SlidingTabLayout mSlidingTabs = (SlidingTabLayout) ViewBindings.findChildViewById(rootView, id);
               if (mSlidingTabs != null) {
                  id = R.id.m_viewpager;
                  CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
                  if (mViewpager != null) {
                     // The cast assumes the layout's top element is a CoordinatorLayout. Any other
                     // root type throws ClassCastException here, even after all children were
                     // found.
                     return new MLibrarySwiperBinding((CoordinatorLayout) rootView, appbar,
                           libraryTopBar, mAppLogo, mSlidingTabs, mViewpager);
                  }
               }
            }
         }
      }

      // Reached only when a lookup returned null. For example, with the logo missing, id is
      // R.id.m_app_logo and the tab and pager lookups never ran.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
