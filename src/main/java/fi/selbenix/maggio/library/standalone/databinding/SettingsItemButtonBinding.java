/*
 * Binds a settings row laid out as a LinearLayout with a Button, a cancel TextView, a ProgressBar
 * and a progress LinearLayout. Callers get an instance from inflate, or from bind on an existing
 * view. bind either resolves all four children or throws, naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemButtonBinding {
    public final Button button;
    /**
     * bind casts the cancel_button view to TextView, so the layout may put any TextView subclass
     * there.
     */
    public final TextView cancelButton;
    public final ProgressBar progressBar;
    public final LinearLayout progressContainer;
    private final LinearLayout rootView;

    public static SettingsItemButtonBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * The root is added to parent only when attachToParent is true, which then requires a non-null
     * parent. In either case bind runs on the root.
     */
    public static SettingsItemButtonBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_item_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private SettingsItemButtonBinding(LinearLayout rootView, Button button, TextView cancelButton, ProgressBar progressBar, LinearLayout progressContainer) {
        this.rootView = rootView;
        this.button = button;
        this.cancelButton = cancelButton;
        this.progressBar = progressBar;
        this.progressContainer = progressContainer;
    }

    public static SettingsItemButtonBinding bind(View rootView) {
        // Four nested lookups run in the order button, cancel_button, progress_bar,
        // progress_container. id always holds the id of the lookup that just ran. If, say,
        // progress_bar is missing, the exception message carries its resource name and
        // progress_container is not checked.
        int id = R.id.button;
        Button button = (Button) ViewBindings.findChildViewById(rootView, id);
        if (button != null) {
            id = R.id.cancel_button;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView != null) {
                id = R.id.progress_bar;
                ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                if (progressBar != null) {
                    id = R.id.progress_container;
                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (linearLayout != null) {
                        return new SettingsItemButtonBinding((LinearLayout) rootView, button, textView, progressBar, linearLayout);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
