/*
 * Holds the two indicator views of the m_scroll_indicator_view layout and its RelativeLayout root,
 * which also serves as the top bar field. bind looks up the indicator and its background by id as
 * plain Views, so any view class is accepted for them; only the root is cast. When a child is
 * missing, bind throws a NullPointerException carrying that id's resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MScrollIndicatorViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View mScrollIndicator;

  @NonNull
  public final View mScrollIndicatorBackground;

  /**
   * Same object as rootView; bind casts the root once more for this argument rather than searching
   * for a child.
   */
  @NonNull
  public final RelativeLayout mTopScrollBar;

  private MScrollIndicatorViewBinding(@NonNull RelativeLayout rootView,
      @NonNull View mScrollIndicator, @NonNull View mScrollIndicatorBackground,
      @NonNull RelativeLayout mTopScrollBar) {
    this.rootView = rootView;
    this.mScrollIndicator = mScrollIndicator;
    this.mScrollIndicatorBackground = mScrollIndicatorBackground;
    this.mTopScrollBar = mTopScrollBar;
  }

  @NonNull
  public View getRoot() {
    return getRoot_2();
  }

  @NonNull
  public RelativeLayout getRoot_2() {
    return rootView;
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the root has default layout params and no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that bind receives this layout's root; the optional addView then
    // attaches it.
    View root = inflater.inflate(R.layout.m_scroll_indicator_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MScrollIndicatorViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Both lookups keep the plain View type, so no ClassCastException can come from them.
      id = R.id.m_scroll_indicator;
      View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicator == null) {
        break missingId;
      }

      id = R.id.m_scroll_indicator_background;
      View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicatorBackground == null) {
        break missingId;
      }

      // Cast after both lookups; a root that is not a RelativeLayout throws ClassCastException
      // here, only once both children were found.
      RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

      return new MScrollIndicatorViewBinding((RelativeLayout) rootView, mScrollIndicator,
          mScrollIndicatorBackground, mTopScrollBar);
    }
    // id holds the indicator id or the background id, whichever lookup broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
