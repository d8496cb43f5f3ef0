/*
 * Binds the m_tab_entry layout: a LinearLayout root with one required title TextView. inflate
 * builds the tree, optionally attaches it, then calls bind, which returns a binding or throws
 * naming the missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTabEntryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mTabEntryTitleLabel;

  private MTabEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView mTabEntryTitleLabel) {
    this.rootView = rootView;
    this.mTabEntryTitleLabel = mTabEntryTitleLabel;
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
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so root stays this layout's LinearLayout for bind; attaching is done next,
    // only when asked.
    View root = inflater.inflate(R.layout.m_tab_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTabEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_tab_entry_title_label;
      // A view with this id that is not a TextView throws ClassCastException here rather than the
      // missing-view exception.
      TextView mTabEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTabEntryTitleLabel == null) {
        break missingId;
      }

      return new MTabEntryBinding((LinearLayout) rootView, mTabEntryTitleLabel);
    }
    // Only reachable when the title label is absent, so the message always names
    // m_tab_entry_title_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
