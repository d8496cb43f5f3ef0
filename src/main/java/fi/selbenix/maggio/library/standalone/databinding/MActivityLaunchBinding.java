/*
 * Binds the m_activity_launch layout. It holds a LinearLayout root with a connection-error
 * TextView and a ProgressBar. inflate creates the view and then calls bind. bind requires both
 * children and throws naming whichever is missing first, checking the error text before the
 * progress bar.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLaunchBinding {
    public final TextView launchActivityConnectionError;
    public final ProgressBar launchActivityProgressBar;
    private final LinearLayout rootView;

    /**
     * Returns the same LinearLayout as getRoot_2, typed as View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    public static MActivityLaunchBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated detached and added to parent only when attachToParent is true. A
     * non-null parent is needed for that path.
     */
    public static MActivityLaunchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_activity_launch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MActivityLaunchBinding bind(View rootView) {
        // The first lookup sets id. If the error text is missing, its resource name appears in the
        // exception and the progress bar is never looked up.
        int id = R.id.launch_activity_connection_error;
        TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (launchActivityConnectionError != null) {
            id = R.id.launch_activity_progress_bar;
            ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (launchActivityProgressBar != null) {
                // rootView becomes a LinearLayout only here, once both children are found.
                return new MActivityLaunchBinding((LinearLayout) rootView, launchActivityConnectionError, launchActivityProgressBar);
            }
        }
        // id holds the last lookup attempted, which is the one that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private MActivityLaunchBinding(LinearLayout rootView, TextView launchActivityConnectionError, ProgressBar launchActivityProgressBar) {
        this.rootView = rootView;
        this.launchActivityConnectionError = launchActivityConnectionError;
        this.launchActivityProgressBar = launchActivityProgressBar;
    }
}
