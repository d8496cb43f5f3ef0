/*
 * Inflates settings_item_app_version and gives typed access to its FrameLayout root and the
 * version text view; both inflate forms end in bind, which insists the text view is there.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * View binding for settings_item_app_version: the settings row that shows the app version.
 */
public final class SettingsItemAppVersionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView appVersionTextView;

  private SettingsItemAppVersionBinding(@NonNull FrameLayout rootView,
      @NonNull TextView appVersionTextView) {
    this.rootView = rootView;
    this.appVersionTextView = appVersionTextView;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the view unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Added to the parent separately so inflate returns the row itself, which bind then casts;
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.settings_item_app_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemAppVersionBinding bind(@NonNull View rootView) {
    int id = R.id.app_version_text_view;
    // Looks among the root's descendants for the id.
    TextView appVersionTextView = ViewBindings.findChildViewById(rootView, id);
    // A layout lacking the view fails here, naming the missing resource, instead of later with a
    // bare null.
    if (appVersionTextView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new SettingsItemAppVersionBinding((FrameLayout) rootView, appVersionTextView);
  }
}
