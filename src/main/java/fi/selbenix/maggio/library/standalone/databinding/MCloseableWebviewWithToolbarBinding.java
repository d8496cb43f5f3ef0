/*
 * Binds a layout whose LinearLayout root contains a close button and a toolbar. inflate builds the
 * tree and passes it to bind, which finds the close button first and the toolbar second. It throws
 * for the first absent one, and otherwise returns a binding exposing both and the root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCloseableWebviewWithToolbarBinding {
  private final LinearLayout rootView;

  public final Button mCloseableWebviewCloseButton;

  public final Toolbar mCloseableWebviewToolbar;

  private MCloseableWebviewWithToolbarBinding(LinearLayout rootView,
      Button mCloseableWebviewCloseButton, Toolbar mCloseableWebviewToolbar) {
    this.rootView = rootView;
    this.mCloseableWebviewCloseButton = mCloseableWebviewCloseButton;
    this.mCloseableWebviewToolbar = mCloseableWebviewToolbar;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static MCloseableWebviewWithToolbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MCloseableWebviewWithToolbarBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets a given parent supply layout parameters; attachment
    // is done separately and needs a non-null parent.
    View root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MCloseableWebviewWithToolbarBinding bind(View rootView) {
    int id;
    missingId: {
      // If the close button is missing, the toolbar is never searched and the error names the
      // close button's id.
      id = R.id.m_closeable_webview_close_button;
      Button mCloseableWebviewCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mCloseableWebviewCloseButton == null) {
        break missingId;
      }

      id = R.id.m_closeable_webview_toolbar;
      Toolbar mCloseableWebviewToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (mCloseableWebviewToolbar == null) {
        break missingId;
      }

      // The root cast comes last, so a wrong root type throws ClassCastException only after both
      // children were found.
      return new MCloseableWebviewWithToolbarBinding((LinearLayout) rootView,
          mCloseableWebviewCloseButton, mCloseableWebviewToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
