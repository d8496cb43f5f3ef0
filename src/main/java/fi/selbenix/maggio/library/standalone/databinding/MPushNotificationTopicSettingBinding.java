/*
 * Gives typed access to a LinearLayout row holding a topic description TextView and a
 * SwitchCompat. bind resolves the description first and the switch second, and returns a binding
 * only when both exist. Otherwise it throws a NullPointerException naming the first absent id.
 * inflate produces the tree from m_push_notification_topic_setting, optionally adds the root to a
 * parent, and then calls bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPushNotificationTopicSettingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pushNotificationTopicDescription;

  @NonNull
  public final SwitchCompat pushNotificationTopicSwitch;

  private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pushNotificationTopicDescription,
      @NonNull SwitchCompat pushNotificationTopicSwitch) {
    this.rootView = rootView;
    this.pushNotificationTopicDescription = pushNotificationTopicDescription;
    this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
  }

  @NonNull
  public View getRoot() {
    // Same root as getRoot_2, only widened to View.
    return getRoot_2();
  }

  @NonNull
  public LinearLayout getRoot_2() {
    return rootView;
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachToParent true with a null parent fails at
    // the addView below.
    View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so the exit after the block can name whichever view was absent.
    missingId: {
      id = R.id.push_notification_topic_description;
      TextView pushNotificationTopicDescription =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicDescription == null) {
        break missingId;
      }

      id = R.id.push_notification_topic_switch;
      // A view with this id that is not a SwitchCompat throws ClassCastException at this cast
      // instead of reaching the null check.
      SwitchCompat pushNotificationTopicSwitch =
          (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicSwitch == null) {
        break missingId;
      }

      return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
          pushNotificationTopicDescription, pushNotificationTopicSwitch);
    }
    // Reached only through a break, with id holding the description or switch id, whichever was
    // checked last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
