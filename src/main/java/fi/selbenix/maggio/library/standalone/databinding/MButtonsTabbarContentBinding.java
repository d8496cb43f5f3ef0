/*
 * Binds the top bar content layout, whose LinearLayout root holds two logos, a title, seven
 * app-bar image buttons and three containers. inflate builds the tree and passes it to bind, which
 * looks up each required descendant by resource id in a fixed order. On the first miss it stops
 * and throws naming that id; otherwise it returns a binding whose public fields expose every view.
 * The mTabbarContent field is the root view itself, not a separate child.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MButtonsTabbarContentBinding {
  private final LinearLayout rootView;

  public final ImageView mAppLogo;

  public final ImageButton mAppbarBackButton;

  public final ImageButton mAppbarBookmarkButton;

  public final ImageButton mAppbarDownloadsButton;

  public final ImageButton mAppbarNotificationsButton;

  public final ImageButton mAppbarSearchButton;

  public final ImageButton mAppbarSettingsButton;

  public final ImageButton mAppbarShareButton;

  public final TextView mAppbarTitle;

  public final ImageView mCenteredAppLogo;

  /**
   * Same object as rootView; both are set from the root cast to LinearLayout.
   */
  public final LinearLayout mTabbarContent;

  public final LinearLayout mTopBarMiniplayerContainer;

  public final LinearLayout topBarButtonContainer;

  public final FrameLayout topBarContentContainer;

  /**
   * Takes the root plus fourteen views. The argument order must match the order used in bind's
   * return statement, since several parameters share a type and a swap would still compile.
   */
  private MButtonsTabbarContentBinding(LinearLayout rootView,
      ImageView mAppLogo, ImageButton mAppbarBackButton,
      ImageButton mAppbarBookmarkButton, ImageButton mAppbarDownloadsButton,
      ImageButton mAppbarNotificationsButton, ImageButton mAppbarSearchButton,
      ImageButton mAppbarSettingsButton, ImageButton mAppbarShareButton,
      TextView mAppbarTitle, ImageView mCenteredAppLogo,
      LinearLayout mTabbarContent, LinearLayout mTopBarMiniplayerContainer,
      LinearLayout topBarButtonContainer, FrameLayout topBarContentContainer) {
    this.rootView = rootView;
    this.mAppLogo = mAppLogo;
    this.mAppbarBackButton = mAppbarBackButton;
    this.mAppbarBookmarkButton = mAppbarBookmarkButton;
    this.mAppbarDownloadsButton = mAppbarDownloadsButton;
    this.mAppbarNotificationsButton = mAppbarNotificationsButton;
    this.mAppbarSearchButton = mAppbarSearchButton;
    this.mAppbarSettingsButton = mAppbarSettingsButton;
    this.mAppbarShareButton = mAppbarShareButton;
    this.mAppbarTitle = mAppbarTitle;
    this.mCenteredAppLogo = mCenteredAppLogo;
    this.mTabbarContent = mTabbarContent;
    this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
    this.topBarButtonContainer = topBarButtonContainer;
    this.topBarContentContainer = topBarContentContainer;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container layout parameters and is not attached
   * anywhere.
   */
  public static MButtonsTabbarContentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MButtonsTabbarContentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps the parent's layout parameters on the
    // root, while bind runs on the same tree in both cases; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MButtonsTabbarContentBinding bind(View rootView) {
    int id;
    // Each check assigns id before the lookup, so a break leaves the failing identifier in id. The
    // order below decides which missing view is reported when several are absent: with both the
    // search button and the title missing, the search button is named.
    missingId: {
      id = R.id.m_app_logo;
      ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mAppLogo == null) {
        break missingId;
      }

      id = R.id.m_appbar_back_button;
      ImageButton mAppbarBackButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBackButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_bookmark_button;
      ImageButton mAppbarBookmarkButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBookmarkButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_downloads_button;
      ImageButton mAppbarDownloadsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarDownloadsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_notifications_button;
      ImageButton mAppbarNotificationsButton =
          (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarNotificationsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_search_button;
      ImageButton mAppbarSearchButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSearchButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_settings_button;
      ImageButton mAppbarSettingsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSettingsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_share_button;
      ImageButton mAppbarShareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarShareButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_title;
      TextView mAppbarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarTitle == null) {
        break missingId;
      }

      id = R.id.m_centered_app_logo;
      ImageView mCenteredAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mCenteredAppLogo == null) {
        break missingId;
      }

      // Not a lookup: the root is cast directly, so no id check or break is possible at this step.
      // A root that is not a LinearLayout throws ClassCastException here, after ten successful
      // lookups.
      LinearLayout mTabbarContent = (LinearLayout) rootView;

      id = R.id.m_top_bar_miniplayer_container;
      LinearLayout mTopBarMiniplayerContainer =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mTopBarMiniplayerContainer == null) {
        break missingId;
      }

      id = R.id.top_bar_button_container;
      LinearLayout topBarButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (topBarButtonContainer == null) {
        break missingId;
      }

      id = R.id.top_bar_content_container;
      FrameLayout topBarContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (topBarContentContainer == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, so rootView and mTabbarContent refer to
      // the same instance.
      return new MButtonsTabbarContentBinding((LinearLayout) rootView, mAppLogo, mAppbarBackButton,
          mAppbarBookmarkButton, mAppbarDownloadsButton, mAppbarNotificationsButton,
          mAppbarSearchButton, mAppbarSettingsButton, mAppbarShareButton, mAppbarTitle,
          mCenteredAppLogo, mTabbarContent, mTopBarMiniplayerContainer, topBarButtonContainer,
          topBarContentContainer);
    }
    // Reached only via break. getResourceName turns the numeric id into its resource name for the
    // message, and NullPointerException is unchecked, so callers are not forced to handle it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
