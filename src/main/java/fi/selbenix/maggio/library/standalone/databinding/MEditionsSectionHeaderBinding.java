/*
 * Binds the editions section header layout and exposes its indicator image and title text as typed
 * fields, once both have been found under the root. inflate creates the view tree and delegates to
 * bind, which fails with a NullPointerException naming the first missing child.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Layout binding for m_editions_section_header.xml
 */
public final class MEditionsSectionHeaderBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final ImageView mSectionIndicator;
    public final TextView mSectionTitle;

    public static MEditionsSectionHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates against parent for layout params only, then attaches manually when asked. Passing
     * attachToParent true with a null parent fails at addView.
     */
    public static MEditionsSectionHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        final View view = inflater.inflate(R.layout.m_editions_section_header, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    private MEditionsSectionHeaderBinding(
        LinearLayout rootView,
        ImageView mSectionIndicator,
        TextView mSectionTitle
    ) {
        this.rootView = rootView;
        this.mSectionIndicator = mSectionIndicator;
        this.mSectionTitle = mSectionTitle;
    }

    /**
     * Looks up the indicator before the title, so if both are absent the error names
     * m_section_indicator. The root is cast to LinearLayout only after both children are found, so
     * a wrong root type shows up as a ClassCastException at that point.
     */
    public static MEditionsSectionHeaderBinding bind(View rootView) {
        int id = R.id.m_section_indicator;
        ImageView mSectionIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (mSectionIndicator != null) {
            id = R.id.m_section_title;
            TextView mSectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mSectionTitle != null) {
                return new MEditionsSectionHeaderBinding(
                    (LinearLayout) rootView,
                    mSectionIndicator,
                    mSectionTitle
                );
            }
        }
        // id holds whichever lookup returned null; that id is converted to its resource name for
        // the message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
