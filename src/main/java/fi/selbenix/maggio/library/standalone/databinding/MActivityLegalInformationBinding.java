/*
 * Wraps the legal-information layout: inflate builds the view tree and hands it to bind, which
 * finds the one required text view below the root and returns an object holding both, or throws if
 * that view is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLegalInformationBinding {
  private final LinearLayout rootView;

  public final TextView legalInformationTextView;

  private MActivityLegalInformationBinding(LinearLayout rootView,
      TextView legalInformationTextView) {
    this.rootView = rootView;
    this.legalInformationTextView = legalInformationTextView;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static MActivityLegalInformationBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MActivityLegalInformationBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when a parent is given, so the parent only supplies
    // layout parameters; attaching is done separately below, which requires parent to be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.m_activity_legal_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MActivityLegalInformationBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.legalInformationTextView;
      TextView legalInformationTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (legalInformationTextView == null) {
        break missingId;
      }

      return new MActivityLegalInformationBinding((LinearLayout) rootView,
          legalInformationTextView);
    }
    // Reached only through break; id still holds the identifier that failed, and its resource name
    // goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
