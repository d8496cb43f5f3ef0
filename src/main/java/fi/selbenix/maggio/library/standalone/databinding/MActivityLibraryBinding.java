/*
 * Binds the library screen layout, whose root must be a CoordinatorLayout containing a bottom
 * navigation bar, two frame layouts and a swipe-refresh layout. inflate creates the tree and
 * delegates to bind, which checks each required view in a fixed order. It returns a binding
 * exposing all four plus the root, or throws naming the first view it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLibraryBinding {
  private final CoordinatorLayout rootView;

  public final BottomNavigationView mBottomNavigationBar;

  public final FrameLayout mLibraryContentView;

  public final FrameLayout mLibraryFragmentContainer;

  public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

  private MActivityLibraryBinding(CoordinatorLayout rootView,
      BottomNavigationView mBottomNavigationBar,
      FrameLayout mLibraryContentView,
      FrameLayout mLibraryFragmentContainer,
      SwipeRefreshLayout mRemoteDataLoadingIndicator) {
    this.rootView = rootView;
    this.mBottomNavigationBar = mBottomNavigationBar;
    this.mLibraryContentView = mLibraryContentView;
    this.mLibraryFragmentContainer = mLibraryFragmentContainer;
    this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public CoordinatorLayout getRootLayout() {
    return rootView;
  }

  /**
   * Single-argument form with no parent, so the inflated root gets no layout parameters from a
   * container and is never attached.
   */
  public static MActivityLibraryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MActivityLibraryBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching happens next, so the same bind path
    // serves both cases.
    View root = inflater.inflate(R.layout.m_activity_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MActivityLibraryBinding bind(View rootView) {
    int id;
    // Lookups run in declaration order and stop at the first miss: if m_library_content_view were
    // absent, id would still hold its value at the break, so the error names that view and the
    // last two are never searched.
    missingId: {
      id = R.id.m_bottom_navigation_bar;
      BottomNavigationView mBottomNavigationBar =
          (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
      if (mBottomNavigationBar == null) {
        break missingId;
      }

      id = R.id.m_library_content_view;
      FrameLayout mLibraryContentView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLibraryContentView == null) {
        break missingId;
      }

      id = R.id.m_library_fragment_container;
      FrameLayout mLibraryFragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLibraryFragmentContainer == null) {
        break missingId;
      }

      id = R.id.m_remote_data_loading_indicator;
      SwipeRefreshLayout mRemoteDataLoadingIndicator =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (mRemoteDataLoadingIndicator == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root that is not a
      // CoordinatorLayout fails here with ClassCastException rather than the missing-view error.
      return new MActivityLibraryBinding((CoordinatorLayout) rootView, mBottomNavigationBar,
          mLibraryContentView, mLibraryFragmentContainer, mRemoteDataLoadingIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
