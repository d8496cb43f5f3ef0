/*
 * Holds typed references to the views of the m_paywall_meter_strip layout so callers need not look
 * them up again. inflate builds the view tree and hands its root to bind. bind looks up each
 * required child by id and either returns a binding or throws, naming the first id it could not
 * find. The root must be a LinearLayout, and the strip field is that same root object. Only the
 * static methods create instances, and every field is final once set.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPaywallMeterStripBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View mPaywallMeterSeparator;

  @NonNull
  public final LinearLayout mPaywallMeterStrip;

  @NonNull
  public final Button mPaywallMeterStripButton;

  @NonNull
  public final TextView mPaywallMeterStripText;

  private MPaywallMeterStripBinding(@NonNull LinearLayout rootView,
      @NonNull View mPaywallMeterSeparator, @NonNull LinearLayout mPaywallMeterStrip,
      @NonNull Button mPaywallMeterStripButton, @NonNull TextView mPaywallMeterStripText) {
    this.rootView = rootView;
    this.mPaywallMeterSeparator = mPaywallMeterSeparator;
    // Same object as rootView, because bind passes the cast root for both arguments.
    this.mPaywallMeterStrip = mPaywallMeterStrip;
    this.mPaywallMeterStripButton = mPaywallMeterStripButton;
    this.mPaywallMeterStripText = mPaywallMeterStripText;
  }

  @NonNull
  public View getRoot() {
    // Widens the LinearLayout from getRoot_2 to View, so callers that need the concrete type
    // should call getRoot_2 instead.
    return getRoot_2();
  }

  @NonNull
  public LinearLayout getRoot_2() {
    return rootView;
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout params and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater derive layout params from parent
    // without adding the view; the addView below does the attaching, and a null parent with
    // attachToParent true fails there.
    View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPaywallMeterStripBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before testing it, so a break out of this block leaves id naming
    // the first missing view for the error below.
    missingId: {
      id = R.id.m_paywall_meter_separator;
      View mPaywallMeterSeparator = ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterSeparator == null) {
        break missingId;
      }

      // Uses the root itself rather than searching for it; a root that is not a LinearLayout
      // throws ClassCastException here, after the separator check has passed.
      LinearLayout mPaywallMeterStrip = (LinearLayout) rootView;

      id = R.id.m_paywall_meter_strip_button;
      Button mPaywallMeterStripButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripButton == null) {
        break missingId;
      }

      id = R.id.m_paywall_meter_strip_text;
      TextView mPaywallMeterStripText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripText == null) {
        break missingId;
      }

      return new MPaywallMeterStripBinding((LinearLayout) rootView, mPaywallMeterSeparator,
          mPaywallMeterStrip, mPaywallMeterStripButton, mPaywallMeterStripText);
    }
    // getResourceName returns the full package:type/name form, so the message points at the exact
    // id that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
