/*
 * Binds the button variant of the library swiper: a CoordinatorLayout root with an app bar, a top
 * bar, sliding tabs, a nested tab bar content layout and a view pager. The tab bar content is not
 * stored as a raw view. It is passed to MButtonsTabbarContentBinding.bind, and the resulting
 * nested binding is what the field holds. inflate produces the root and hands it to bind, which
 * either returns a complete binding or throws for the first missing child.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperButtonsBinding {
   private final CoordinatorLayout rootView;
   public final AppBarLayout appbar;
   public final LinearLayout libraryTopBar;
   public final SlidingTabLayout mSlidingTabs;
   /**
    * A nested binding built from the view with id m_tabbar_content, not that view itself.
    */
   public final MButtonsTabbarContentBinding mTabbarContent;
   public final CustomViewPager mViewpager;

   public static MLibrarySwiperButtonsBinding inflate(LayoutInflater inflater) {
      // With a null parent the root is neither given container layout params nor attached.
      return inflate(inflater, null, false);
   }

   public View getRoot() {
      return getRoot_2();
   }

   public static MLibrarySwiperButtonsBinding inflate(
         LayoutInflater inflater,
         ViewGroup parent,
         boolean attachToParent
   ) {
      // The root is inflated unattached. The parent only shapes its layout params until addView
      // attaches it.
      View root = inflater.inflate(R.layout.m_library_swiper_buttons, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public CoordinatorLayout getRoot_2() {
      return this.rootView;
   }

   /**
    * Private: instances are built only in bind, after every lookup has succeeded.
    */
   private MLibrarySwiperButtonsBinding(
         CoordinatorLayout rootView,
         AppBarLayout appbar,
         LinearLayout libraryTopBar,
         SlidingTabLayout mSlidingTabs,
         MButtonsTabbarContentBinding mTabbarContent,
         CustomViewPager mViewpager
   ) {
      this.rootView = rootView;
      this.appbar = appbar;
      this.libraryTopBar = libraryTopBar;
      this.mSlidingTabs = mSlidingTabs;
      this.mTabbarContent = mTabbarContent;
      this.mViewpager = mViewpager;
   }

   /**
    * The order is appbar, library_top_bar, m_sliding_tabs, m_tabbar_content, then m_viewpager. id
    * tracks the current step, so the failure message reports the first id not found.
    */
   public static MLibrarySwiperButtonsBinding bind(View rootView) {
      int id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar != null) {
         id = R.id.library_top_bar;
         LinearLayout libraryTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
         if (libraryTopBar != null) {
            id = R.id.m_sliding_tabs;
            SlidingTabLayout mSlidingTabs = (SlidingTabLayout) ViewBindings.findChildViewById(rootView, id);
            if (mSlidingTabs != null) {
               id = R.id.m_tabbar_content;
               // Fetched as a plain View because it is only handed on to the nested bind call.
               View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
               if (mTabbarContent != null) {
                  // The nested bind runs before m_viewpager is looked up, so anything it throws
                  // surfaces before the view pager is checked.
                  MButtonsTabbarContentBinding tabbarContentBinding = MButtonsTabbarContentBinding.bind(mTabbarContent);
                  id = R.id.m_viewpager;
                  CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
                  if (mViewpager != null) {
                     return new MLibrarySwiperButtonsBinding((CoordinatorLayout) rootView, appbar,
                           libraryTopBar, mSlidingTabs, tabbarContentBinding, mViewpager);
                  }
               }
            }
         }
      }

      // For example, if m_viewpager alone is missing, the nested bind has already run and id is
      // R.id.m_viewpager when the message is built.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
