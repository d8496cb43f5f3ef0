/*
 * Binds the m_springboard_group_separator layout, a LinearLayout root with one required TextView.
 * bind resolves that view, and if it is absent throws a NullPointerException naming its resource.
 * inflate builds the tree, optionally attaches it to a parent, then binds.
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

public final class MSpringboardGroupSeparatorBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mGroupSeparatorText;

  private MSpringboardGroupSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mGroupSeparatorText) {
    this.rootView = rootView;
    this.mGroupSeparatorText = mGroupSeparatorText;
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
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the caller must add the root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; a null parent with attachToParent true fails at the
    // addView below.
    View root = inflater.inflate(R.layout.m_springboard_group_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_group_separator_text;
      // With only one required child, a missing-view exception always names
      // m_group_separator_text.
      TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mGroupSeparatorText == null) {
        break missingId;
      }

      // The root cast follows the lookup, so a wrong root type is only seen once the text view
      // exists.
      return new MSpringboardGroupSeparatorBinding((LinearLayout) rootView, mGroupSeparatorText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
