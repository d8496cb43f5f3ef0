/*
 * Binds the compact library swiper layout, whose root is itself a MenuTabNavigator that also
 * serves as the tabs menu drawer. Besides the app bar and a Toolbar top bar, it exposes a tab
 * title image and text, the m_tabs_toc button and list, and a view pager. bind resolves seven
 * children in a fixed nested order and takes the drawer straight from the root. It either returns
 * a full binding or throws naming the first id it missed. inflate only creates the root and
 * delegates to bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperCompactBinding {
   private final MenuTabNavigator rootView;
   public final AppBarLayout appbar;
   public final Toolbar libraryTopBar;
   public final ImageView mTabTitleImageView;
   public final TextView mTabTitleView;
   /**
    * The same object as rootView, because bind assigns the cast root to both. getRoot_2 and this
    * field therefore return the same navigator.
    */
   public final MenuTabNavigator mTabsMenuDrawer;
   public final ImageButton mTabsTocButton;
   public final RecyclerView mTabsTocListView;
   public final CustomViewPager mViewpager;

   public static MLibrarySwiperCompactBinding inflate(LayoutInflater inflater) {
      // Inflates with no parent, so no container layout params are applied and nothing is
      // attached.
      return inflate(inflater, null, false);
   }

   public View getRoot() {
      return getRoot_2();
   }

   public static MLibrarySwiperCompactBinding inflate(
         LayoutInflater inflater,
         ViewGroup parent,
         boolean attachToParent
   ) {
      // Always inflated detached. When attachToParent is true, addView attaches the root before
      // bind inspects it, so a failed bind leaves the root already in the parent.
      View root = inflater.inflate(R.layout.m_library_swiper_compact, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public MenuTabNavigator getRoot_2() {
      return this.rootView;
   }

   /**
    * Private: only bind calls this, once all seven lookups have returned non-null views.
    */
   private MLibrarySwiperCompactBinding(
         MenuTabNavigator rootView,
         AppBarLayout appbar,
         Toolbar libraryTopBar,
         ImageView mTabTitleImageView,
         TextView mTabTitleView,
         MenuTabNavigator mTabsMenuDrawer,
         ImageButton mTabsTocButton,
         RecyclerView mTabsTocListView,
         CustomViewPager mViewpager
   ) {
      this.rootView = rootView;
      this.appbar = appbar;
      this.libraryTopBar = libraryTopBar;
      this.mTabTitleImageView = mTabTitleImageView;
      this.mTabTitleView = mTabTitleView;
      this.mTabsMenuDrawer = mTabsMenuDrawer;
      this.mTabsTocButton = mTabsTocButton;
      this.mTabsTocListView = mTabsTocListView;
      this.mViewpager = mViewpager;
   }

   /**
    * The order is appbar, library_top_bar, m_tab_title_image_view, m_tab_title_view,
    * m_tabs_toc_button, m_tabs_toc_list_view, m_viewpager. Each lookup runs only if all earlier
    * ones found their view.
    */
   public static MLibrarySwiperCompactBinding bind(View rootView) {
      int id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar != null) {
         id = R.id.library_top_bar;
         Toolbar libraryTopBar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
         if (libraryTopBar != null) {
            id = R.id.m_tab_title_image_view;
            ImageView mTabTitleImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mTabTitleImageView != null) {
               id = R.id.m_tab_title_view;
               TextView mTabTitleView = (TextView) ViewBindings.findChildViewById(rootView, id);
               if (mTabTitleView != null) {
                  // The root view itself is the menu drawer
                  MenuTabNavigator mTabsMenuDrawer = (MenuTabNavigator) rootView;
                  // The drawer needs no lookup, and findChildViewById searches only the root's
                  // descendants, so it would not return the root. Taking the drawer adds no
                  // failure case, so id moves on straight from m_tab_title_view.
                  id = R.id.m_tabs_toc_button;
                  ImageButton mTabsTocButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                  if (mTabsTocButton != null) {
                     id = R.id.m_tabs_toc_list_view;
                     RecyclerView mTabsTocListView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                     if (mTabsTocListView != null) {
                        id = R.id.m_viewpager;
                        CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
                        if (mViewpager != null) {
                           // Casts the root a second time. Both casts assume a MenuTabNavigator
                           // root, so any other root type already throws ClassCastException at the
                           // drawer assignment, before this line.
                           return new MLibrarySwiperCompactBinding((MenuTabNavigator) rootView,
                                 appbar, libraryTopBar, mTabTitleImageView, mTabTitleView, mTabsMenuDrawer,
                                 mTabsTocButton, mTabsTocListView, mViewpager);
                        }
                     }
                  }
               }
            }
         }
      }

      // For example, if m_tabs_toc_list_view is absent, id was last set to it, so the message
      // names that id even though the drawer and the toc button resolved.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
