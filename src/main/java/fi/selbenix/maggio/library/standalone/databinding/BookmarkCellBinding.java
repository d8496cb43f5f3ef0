/*
 * Holds typed references to the views of the bookmark_cell layout. A caller gets an instance
 * through one of the inflate methods or through bind. bind finds each required child by id. It
 * builds the binding only when every child is found; otherwise it throws naming the missing view.
 * The root LinearLayout is stored twice: as rootView and as mCardViewWrapper.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class BookmarkCellBinding {
    public final LinearLayout mCardViewWrapper;
    public final ImageView mImage;
    public final RelativeLayout mInfoArea;
    public final TextView mName;
    public final TextView mProgressText;
    public final LinearLayout mSelectedIssueOverlay;
    private final LinearLayout rootView;

    /**
     * Gives the root as a plain View by delegating to the typed getter, so both getters return the
     * same object.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    public static BookmarkCellBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is always inflated with attachToParent false, so the parent only supplies layout
     * parameters. Attaching is then done by addView, which needs a non-null parent when
     * attachToParent is true.
     */
    public static BookmarkCellBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.bookmark_cell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BookmarkCellBinding bind(View rootView) {
        // The root is cast before any lookup, so a root that is not a LinearLayout fails with
        // ClassCastException before any missing-view check.
        LinearLayout linearLayout = (LinearLayout) rootView;
        // id always holds the last id looked up. If m_image is found but m_info_area is not, id is
        // left at m_info_area and the exception names that view.
        int id = R.id.m_image;
        ImageView image = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (image != null) {
            id = R.id.m_info_area;
            RelativeLayout infoArea = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (infoArea != null) {
                id = R.id.m_name;
                TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (name != null) {
                    id = R.id.m_progress_text;
                    TextView progressText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (progressText != null) {
                        id = R.id.m_selected_issue_overlay;
                        LinearLayout selectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (selectedIssueOverlay != null) {
                            // The same LinearLayout is passed as both the root and the card
                            // wrapper.
                            return new BookmarkCellBinding(linearLayout, linearLayout, image, infoArea, name, progressText, selectedIssueOverlay);
                        }
                    }
                }
            }
        }
        // This line is reached only when a lookup returns null. getResourceName turns the failing
        // id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private BookmarkCellBinding(LinearLayout rootView, LinearLayout mCardViewWrapper, ImageView mImage, RelativeLayout mInfoArea, TextView mName, TextView mProgressText, LinearLayout mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mImage = mImage;
        this.mInfoArea = mInfoArea;
        this.mName = mName;
        this.mProgressText = mProgressText;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }
}
