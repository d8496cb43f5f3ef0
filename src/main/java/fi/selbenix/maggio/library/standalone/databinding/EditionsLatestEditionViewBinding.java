/*
 * Binds the editions_latest_edition_view layout to typed fields. Static inflate or bind produce
 * the instance, and the constructor only stores what bind found. Five children are required and
 * are checked in order. The first one missing throws with its resource name. The divider is looked
 * up but never checked, so the binding may hold null for it.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class EditionsLatestEditionViewBinding {
    /**
     * May be null. bind does not require this view to exist.
     */
    public final View divider;
    public final FrameLayout issueLoadingProgress;
    public final ImageView latestEditionCover;
    public final TextView latestEditionDescription;
    public final Button latestEditionDownloadReadButton;
    public final TextView latestEditionTitle;
    private final LinearLayout rootView;

    /**
     * Both root getters return the same stored LinearLayout; this one widens it to View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    public static EditionsLatestEditionViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The view is inflated unattached and then added by hand, so addView runs only when
     * attachToParent is true. In that case a non-null parent is needed.
     */
    public static EditionsLatestEditionViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.editions_latest_edition_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EditionsLatestEditionViewBinding bind(View rootView) {
        // The divider lookup happens before the required chain and does not update id, so a
        // missing divider can never be the view named in the exception.
        View divider = ViewBindings.findChildViewById(rootView, R.id.divider);
        // id is overwritten before each required lookup, so after a failed lookup it still holds
        // the id that was not found.
        int id = R.id.issue_loading_progress;
        FrameLayout issueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (issueLoadingProgress != null) {
            id = R.id.latest_edition_cover;
            ImageView latestEditionCover = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (latestEditionCover != null) {
                id = R.id.latest_edition_description;
                TextView latestEditionDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (latestEditionDescription != null) {
                    id = R.id.latest_edition_download_read_button;
                    Button latestEditionDownloadReadButton = (Button) ViewBindings.findChildViewById(rootView, id);
                    if (latestEditionDownloadReadButton != null) {
                        id = R.id.latest_edition_title;
                        TextView latestEditionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (latestEditionTitle != null) {
                            // rootView is cast to LinearLayout only here, after every required
                            // lookup succeeds. A root of another type therefore still throws the
                            // missing-view error first if a child is absent.
                            return new EditionsLatestEditionViewBinding((LinearLayout) rootView, divider, issueLoadingProgress, latestEditionCover, latestEditionDescription, latestEditionDownloadReadButton, latestEditionTitle);
                        }
                    }
                }
            }
        }
        // Reached only when one of the five required lookups returns null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private EditionsLatestEditionViewBinding(LinearLayout rootView, View divider, FrameLayout issueLoadingProgress, ImageView latestEditionCover, TextView latestEditionDescription, Button latestEditionDownloadReadButton, TextView latestEditionTitle) {
        this.rootView = rootView;
        this.divider = divider;
        this.issueLoadingProgress = issueLoadingProgress;
        this.latestEditionCover = latestEditionCover;
        this.latestEditionDescription = latestEditionDescription;
        this.latestEditionDownloadReadButton = latestEditionDownloadReadButton;
        this.latestEditionTitle = latestEditionTitle;
    }
}
