/*
 * View binding for a layout whose root is a FrameLayout. Both inflate methods build the view tree
 * and pass it to bind, which wraps the root through the private constructor that keeps it.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

/**
 * View binding for booklibraryui_miniplayer: the book library's mini player in the top bar.
 */
public final class BooklibraryuiMiniplayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private BooklibraryuiMiniplayerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself, but the parent still lends its layout parameters. With
    // attachToParent true the root is added afterwards, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.booklibraryui_miniplayer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding bind(@NonNull View rootView) {
    // A root that is not a FrameLayout throws ClassCastException here.
    return new BooklibraryuiMiniplayerBinding((FrameLayout) rootView);
  }
}
