/*
 * Binds a settings row whose FrameLayout root holds a title TextView, a description TextView and a
 * MultiToggle control. Instances come only from bind, directly or through inflate. All three child
 * fields are checked non-null before the object is built.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemToggleBinding {
    private final FrameLayout rootView;
    public final TextView settingsItemToggleDescription;
    public final TextView settingsItemToggleTitle;
    public final MultiToggle settingsItemToggleToggle;

    public static SettingsItemToggleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * The root is inflated with parent for layout params but not attached, then added by hand only
     * when attachToParent is true. A null parent with true throws at addView.
     */
    public static SettingsItemToggleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_item_toggle, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    /**
     * The parameter order is description, title, toggle, and bind must match it. The first two
     * parameters share the TextView type, so a swap would still compile.
     */
    private SettingsItemToggleBinding(FrameLayout rootView, TextView settingsItemToggleDescription, TextView settingsItemToggleTitle, MultiToggle settingsItemToggleToggle) {
        this.rootView = rootView;
        this.settingsItemToggleDescription = settingsItemToggleDescription;
        this.settingsItemToggleTitle = settingsItemToggleTitle;
        this.settingsItemToggleToggle = settingsItemToggleToggle;
    }

    public static SettingsItemToggleBinding bind(View rootView) {
        // Looks up the description, then the title, then the toggle. The first null stops the
        // chain, and id still holds that view's id for the exception text.
        int id = R.id.settings_item_toggle_description;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.settings_item_toggle_title;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView2 != null) {
                id = R.id.settings_item_toggle_toggle;
                MultiToggle multiToggle = (MultiToggle) ViewBindings.findChildViewById(rootView, id);
                if (multiToggle != null) {
                    return new SettingsItemToggleBinding((FrameLayout) rootView, textView, textView2, multiToggle);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
