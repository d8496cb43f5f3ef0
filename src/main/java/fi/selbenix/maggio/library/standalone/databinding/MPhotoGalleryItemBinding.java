/*
 * Wraps one m_photo_gallery_item view tree: a RelativeLayout root holding a zoomable PhotoView, a
 * caption TextView and the FrameLayout around the caption. inflate and its one-argument overload
 * build the tree, then bind resolves each child by id in turn. The labelled block sends every
 * failed lookup to one exit that reports the id being looked up. The three child fields are final
 * and are set once in the private constructor.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.chrisbanes.photoview.PhotoView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPhotoGalleryItemBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PhotoView mGalleryPhoto;

  @NonNull
  public final TextView mGalleryPhotoCaption;

  @NonNull
  public final FrameLayout mGalleryPhotoCaptionContainer;

  private MPhotoGalleryItemBinding(@NonNull RelativeLayout rootView,
      @NonNull PhotoView mGalleryPhoto, @NonNull TextView mGalleryPhotoCaption,
      @NonNull FrameLayout mGalleryPhotoCaptionContainer) {
    this.rootView = rootView;
    this.mGalleryPhoto = mGalleryPhoto;
    this.mGalleryPhotoCaption = mGalleryPhotoCaption;
    this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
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
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root has no parent until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind gets this layout's root rather than the parent; the
    // optional addView follows.
    View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryItemBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves the block with id still holding the id just checked; with the photo found but
    // no caption, id is m_gallery_photo_caption and the message names it.
    missingId: {
      id = R.id.m_gallery_photo;
      PhotoView mGalleryPhoto = (PhotoView) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhoto == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption;
      TextView mGalleryPhotoCaption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaption == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption_container;
      // The caption and its container are checked separately, so finding the text view does not
      // guarantee that the container exists.
      FrameLayout mGalleryPhotoCaptionContainer =
          (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaptionContainer == null) {
        break missingId;
      }

      // The root is cast only here, after every child lookup has succeeded.
      return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
          mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
