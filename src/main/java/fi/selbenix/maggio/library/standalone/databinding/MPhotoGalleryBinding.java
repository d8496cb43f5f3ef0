/*
 * Binds the m_photo_gallery layout, whose root must be a RelativeLayout, to four required child
 * views: a close button, a count text, a toolbar and a CustomViewPager. inflate creates the tree
 * and delegates to bind. bind checks the children in a fixed order and throws on the first one
 * missing, so a caller gets either a fully populated binding or an exception, never a binding with
 * null fields. getRoot and getRoot_2 return the same root, typed as View and as RelativeLayout.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;

import androidx.viewbinding.ViewBindings;

public final class MPhotoGalleryBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button mPhotoGalleryCloseButton;

  @NonNull
  public final TextView mPhotoGalleryCountIndicator;

  @NonNull
  public final Toolbar mPhotoGalleryToolbar;

  @NonNull
  public final CustomViewPager mPhotoGalleryViewPager;

  private MPhotoGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull Button mPhotoGalleryCloseButton, @NonNull TextView mPhotoGalleryCountIndicator,
      @NonNull Toolbar mPhotoGalleryToolbar, @NonNull CustomViewPager mPhotoGalleryViewPager) {
    this.rootView = rootView;
    this.mPhotoGalleryCloseButton = mPhotoGalleryCloseButton;
    this.mPhotoGalleryCountIndicator = mPhotoGalleryCountIndicator;
    this.mPhotoGalleryToolbar = mPhotoGalleryToolbar;
    this.mPhotoGalleryViewPager = mPhotoGalleryViewPager;
  }

  @NonNull
  public View getRoot() {
    // Returns the same object as getRoot_2, only typed as View.
    return getRoot_2();
  }

  @NonNull
  public RelativeLayout getRoot_2() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching is done separately below so that
    // bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.m_photo_gallery, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with a null parent this call
      // throws before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order close button, count indicator, toolbar, view pager; if both the
    // toolbar and the pager are absent, the message names the toolbar because it is checked first.
    missingId: {
      id = R.id.m_photo_gallery_close_button;
      Button mPhotoGalleryCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_count_indicator;
      TextView mPhotoGalleryCountIndicator = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryCountIndicator == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_toolbar;
      Toolbar mPhotoGalleryToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryToolbar == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_view_pager;
      // A view with this id that is not a CustomViewPager makes the cast throw ClassCastException
      // rather than the missing-view exception.
      CustomViewPager mPhotoGalleryViewPager =
          (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
      if (mPhotoGalleryViewPager == null) {
        break missingId;
      }

      // The root is cast only after all four children are found, so a wrong root type surfaces
      // only when no child is missing.
      return new MPhotoGalleryBinding((RelativeLayout) rootView, mPhotoGalleryCloseButton,
          mPhotoGalleryCountIndicator, mPhotoGalleryToolbar, mPhotoGalleryViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
