/*
 * Binds the m_top_bar_view layout, a LinearLayout root with a FrameLayout content container and a
 * nested tab bar. bind finds the container, then finds the tab bar view and hands it to
 * MButtonsTabbarContentBinding.bind. It stores that nested binding rather than the raw view. No
 * exception is caught here, so any failure raised by the nested bind reaches the caller unchanged,
 * while a missing container or tab bar view is reported by this class.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTopBarViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout mContentContainer;

  /**
   * A binding object rather than a view; its own fields give access to the tab bar's children.
   */
  @NonNull
  public final MButtonsTabbarContentBinding mTabbarContent;

  private MTopBarViewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout mContentContainer,
      @NonNull MButtonsTabbarContentBinding mTabbarContent) {
    this.rootView = rootView;
    this.mContentContainer = mContentContainer;
    this.mTabbarContent = mTabbarContent;
  }

  @NonNull
  public View getRoot() {
    return getRoot_2();
  }

  @NonNull
  public LinearLayout getRoot_2() {
    return rootView;
  }

  @NonNull
  public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToParent true requires a non-null parent for
    // the addView below.
    View root = inflater.inflate(R.layout.m_top_bar_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTopBarViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_content_container;
      FrameLayout mContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mContentContainer == null) {
        break missingId;
      }

      id = R.id.m_tabbar_content;
      // Looked up as a plain View because its contents are bound by the nested binding class
      // below.
      View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
      if (mTabbarContent == null) {
        break missingId;
      }
      // Runs only after the tab bar view was found, so the view passed in is never null.
      MButtonsTabbarContentBinding binding_mTabbarContent =
          MButtonsTabbarContentBinding.bind(mTabbarContent);

      return new MTopBarViewBinding((LinearLayout) rootView, mContentContainer,
          binding_mTabbarContent);
    }
    // id is either m_content_container or m_tabbar_content here; failures inside the nested bind
    // never reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
