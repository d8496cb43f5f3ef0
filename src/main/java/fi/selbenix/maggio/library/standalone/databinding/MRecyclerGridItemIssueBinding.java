/*
 * Binds the m_recycler_grid_item_issue layout, a FrameLayout root with an image, name text, an
 * info area, progress views and a selection overlay. bind treats the root itself as the card
 * wrapper and then resolves seven children by id in a fixed order. It stops at the first absent
 * child and throws with that child's resource name. inflate creates the tree, attaches it to a
 * parent only when asked, and ends in bind. Each field is final, so a binding reflects only the
 * tree it was built from, and a new tree needs a new binding.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MRecyclerGridItemIssueBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView; bind passes the cast root for both.
   */
  @NonNull
  public final FrameLayout mCardViewWrapper;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final RelativeLayout mInfoArea;

  /**
   * A FrameLayout container, distinct from the ContentLoadingProgressBar held in mProgress.
   */
  @NonNull
  public final FrameLayout mIssueLoadingProgress;

  @NonNull
  public final TextView mName;

  @NonNull
  public final ContentLoadingProgressBar mProgress;

  @NonNull
  public final TextView mProgressText;

  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private MRecyclerGridItemIssueBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout mCardViewWrapper, @NonNull ImageView mImage,
      @NonNull RelativeLayout mInfoArea, @NonNull FrameLayout mIssueLoadingProgress,
      @NonNull TextView mName, @NonNull ContentLoadingProgressBar mProgress,
      @NonNull TextView mProgressText, @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mImage = mImage;
    this.mInfoArea = mInfoArea;
    this.mIssueLoadingProgress = mIssueLoadingProgress;
    this.mName = mName;
    this.mProgress = mProgress;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @NonNull
  public View getRoot() {
    return getRoot_2();
  }

  @NonNull
  public FrameLayout getRoot_2() {
    return rootView;
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root pointing at this layout's FrameLayout, which
    // bind requires; attaching, if asked for, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This first step casts the root, so a root that is not a FrameLayout throws
      // ClassCastException before any child is looked up; no break can happen before id is first
      // set below.
      FrameLayout mCardViewWrapper = (FrameLayout) rootView;

      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_info_area;
      RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mInfoArea == null) {
        break missingId;
      }

      id = R.id.m_issue_loading_progress;
      FrameLayout mIssueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mIssueLoadingProgress == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_progress;
      // A view with this id of another class makes the cast throw ClassCastException instead of
      // reaching the null check.
      ContentLoadingProgressBar mProgress =
          (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mProgress == null) {
        break missingId;
      }

      id = R.id.m_progress_text;
      TextView mProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mProgressText == null) {
        break missingId;
      }

      // Checked last, so if, for example, both m_name and this overlay are absent, the exception
      // names m_name.
      id = R.id.m_selected_issue_overlay;
      LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mSelectedIssueOverlay == null) {
        break missingId;
      }

      // The nine constructor arguments come in field declaration order; the first two are the same
      // FrameLayout.
      return new MRecyclerGridItemIssueBinding((FrameLayout) rootView, mCardViewWrapper, mImage,
          mInfoArea, mIssueLoadingProgress, mName, mProgress, mProgressText, mSelectedIssueOverlay
          );
    }
    // id holds the id of the lookup that broke out of the block, so the message names exactly one
    // view even when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
