/*
 * Binds the push notification settings layout, exposing a close button, a master switch, a topics
 * description and a topics list, plus the root LinearLayout under a second name. inflate creates
 * the view tree and passes it to bind, which resolves four children by id and builds the binding
 * only when all are present. The root fills both rootView and
 * mPushNotificationSettingsUiDarkBackground, so those two always refer to one view. A missing
 * child ends binding with a NullPointerException naming that child's resource id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Layout binding for m_fragment_push_notification_settings_ui.xml
 */
public final class MFragmentPushNotificationSettingsUiBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final Button mPushNotificationSettingsCloseButton;
    /**
     * Never looked up by id. bind stores the root view here, so this field always equals
     * getRoot().
     */
    public final LinearLayout mPushNotificationSettingsUiDarkBackground;
    public final SwitchCompat pushNotificationsUiMasterSwitch;
    public final TextView pushNotificationsUiTopicsDescription;
    public final RecyclerView pushNotificationsUiTopicsList;

    public static MFragmentPushNotificationSettingsUiBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with the parent's layout params but without attaching, then calls addView only when
     * attachToParent is true, which requires a non-null parent.
     */
    public static MFragmentPushNotificationSettingsUiBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        final View view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    private MFragmentPushNotificationSettingsUiBinding(
        LinearLayout rootView,
        Button mPushNotificationSettingsCloseButton,
        LinearLayout mPushNotificationSettingsUiDarkBackground,
        SwitchCompat pushNotificationsUiMasterSwitch,
        TextView pushNotificationsUiTopicsDescription,
        RecyclerView pushNotificationsUiTopicsList
    ) {
        this.rootView = rootView;
        this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
        this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
        this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
        this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
        this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
    }

    /**
     * Starts with the close button, and the root is cast to LinearLayout only after that button is
     * found. So a non-LinearLayout root with no close button reports the missing button, not a
     * ClassCastException.
     */
    public static MFragmentPushNotificationSettingsUiBinding bind(View rootView) {
        int id = R.id.m_push_notification_settings_close_button;
        Button mPushNotificationSettingsCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
        if (mPushNotificationSettingsCloseButton != null) {
            // This single cast result is reused for two constructor arguments.
            final LinearLayout linearLayout = (LinearLayout) rootView;
            id = R.id.push_notifications_ui_master_switch;
            SwitchCompat pushNotificationsUiMasterSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationsUiMasterSwitch != null) {
                id = R.id.push_notifications_ui_topics_description;
                TextView pushNotificationsUiTopicsDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (pushNotificationsUiTopicsDescription != null) {
                    id = R.id.push_notifications_ui_topics_list;
                    RecyclerView pushNotificationsUiTopicsList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                    if (pushNotificationsUiTopicsList != null) {
                        // Argument order matches the constructor: linearLayout goes first as
                        // rootView and third as the dark-background field.
                        return new MFragmentPushNotificationSettingsUiBinding(
                            linearLayout,
                            mPushNotificationSettingsCloseButton,
                            linearLayout,
                            pushNotificationsUiMasterSwitch,
                            pushNotificationsUiTopicsDescription,
                            pushNotificationsUiTopicsList
                        );
                    }
                }
            }
        }
        // Reached when any lookup returned null. id names that view, and the lookups after it were
        // skipped.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
