/*
 * Binds the launch screen layout, whose FrameLayout root is also exposed as mSplashBackgroundView
 * and contains a text view, a progress bar and a logo image. inflate produces the tree and hands
 * it to bind, which resolves the three children by id in order. It throws for the first missing
 * one, and otherwise returns a binding exposing them with the root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCustomActivityLaunchBinding {
  private final FrameLayout rootView;

  public final TextView launchActivityConnectionError;

  public final ProgressBar launchActivityProgressBar;

  /**
   * Holds the root view itself, the same object returned by getRootLayout.
   */
  public final FrameLayout mSplashBackgroundView;

  public final AppCompatImageView mSplashLogoImageView;

  private MCustomActivityLaunchBinding(FrameLayout rootView,
      TextView launchActivityConnectionError,
      ProgressBar launchActivityProgressBar, FrameLayout mSplashBackgroundView,
      AppCompatImageView mSplashLogoImageView) {
    this.rootView = rootView;
    this.launchActivityConnectionError = launchActivityConnectionError;
    this.launchActivityProgressBar = launchActivityProgressBar;
    this.mSplashBackgroundView = mSplashBackgroundView;
    this.mSplashLogoImageView = mSplashLogoImageView;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public FrameLayout getRootLayout() {
    return rootView;
  }

  public static MCustomActivityLaunchBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MCustomActivityLaunchBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the parent's layout parameters without attaching. With
    // attachToParent true, parent must be non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.m_custom_activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MCustomActivityLaunchBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (launchActivityConnectionError == null) {
        break missingId;
      }

      id = R.id.launch_activity_progress_bar;
      ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (launchActivityProgressBar == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so no id is assigned here; a root that is not a
      // FrameLayout throws ClassCastException after the first two lookups have passed.
      FrameLayout mSplashBackgroundView = (FrameLayout) rootView;

      id = R.id.m_splash_logo_image_view;
      AppCompatImageView mSplashLogoImageView =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (mSplashLogoImageView == null) {
        break missingId;
      }

      return new MCustomActivityLaunchBinding((FrameLayout) rootView, launchActivityConnectionError,
          launchActivityProgressBar, mSplashBackgroundView, mSplashLogoImageView);
    }
    // id names the failing view, for example the logo's id when only the logo is missing, because
    // the earlier two checks passed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
