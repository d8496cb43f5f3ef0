/*
 * Binds an inflated extra-settings card, a FrameLayout root with a title, a description and two
 * LinearLayout containers. Both inflate overloads build the view tree and hand it to bind. bind
 * looks up each child by id and throws if any is absent, so every public field of a returned
 * instance is non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MViewExtraSettingsCardBinding {
    public final LinearLayout extraSettingsButtonContainer;
    public final TextView extraSettingsTitle;
    private final FrameLayout rootView;
    public final LinearLayout mExtraSettingsCardViewContainer;
    public final TextView settingsItemGroupDescription;

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static MViewExtraSettingsCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * Always inflates unattached and adds the root by hand, so a non-null parent still supplies
     * layout params to the root. Passing true with a null parent fails at addView.
     */
    public static MViewExtraSettingsCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Returns the same object as getRoot, typed as FrameLayout.
     */
    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    private MViewExtraSettingsCardBinding(FrameLayout rootView, LinearLayout extraSettingsButtonContainer, TextView extraSettingsTitle, LinearLayout mExtraSettingsCardViewContainer, TextView settingsItemGroupDescription) {
        this.rootView = rootView;
        this.extraSettingsButtonContainer = extraSettingsButtonContainer;
        this.extraSettingsTitle = extraSettingsTitle;
        this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
        this.settingsItemGroupDescription = settingsItemGroupDescription;
    }

    public static MViewExtraSettingsCardBinding bind(View rootView) {
        // The id variable is reassigned before each lookup, so on failure it holds the first id
        // that was not found. For example, if the title is found but
        // m_extra_settings_card_view_container is not, the exception names that container and
        // settings_item_group_description is never checked.
        int id = R.id.extra_settings_button_container;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (linearLayout != null) {
            id = R.id.extra_settings_title;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView != null) {
                id = R.id.m_extra_settings_card_view_container;
                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (linearLayout2 != null) {
                    id = R.id.settings_item_group_description;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (textView2 != null) {
                        // The root must itself be a FrameLayout; otherwise this cast throws
                        // ClassCastException.
                        return new MViewExtraSettingsCardBinding((FrameLayout) rootView, linearLayout, textView, linearLayout2, textView2);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
