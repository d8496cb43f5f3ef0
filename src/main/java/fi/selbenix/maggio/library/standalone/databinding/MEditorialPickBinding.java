/*
 * Binds the editorial pick layout and gives typed access to its image and name views. inflate
 * builds the view tree and passes it to bind. bind requires both children to exist under the root
 * and otherwise throws a NullPointerException naming the missing id.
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
 * Layout binding for m_editorial_pick.xml
 */
public final class MEditorialPickBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final ImageView mImage;
    public final TextView mName;

    public static MEditorialPickBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The parent supplies layout params only; the view is added to it only when attachToParent is
     * true, which then requires a non-null parent.
     */
    public static MEditorialPickBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        final View view = inflater.inflate(R.layout.m_editorial_pick, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    private MEditorialPickBinding(
        LinearLayout rootView,
        ImageView mImage,
        TextView mName
    ) {
        this.rootView = rootView;
        this.mImage = mImage;
        this.mName = mName;
    }

    /**
     * Checks m_image before m_name, and the first null result ends the search. The root is cast to
     * LinearLayout only when both children are present.
     */
    public static MEditorialPickBinding bind(View rootView) {
        int id = R.id.m_image;
        ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (mImage != null) {
            id = R.id.m_name;
            TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mName != null) {
                return new MEditorialPickBinding(
                    (LinearLayout) rootView,
                    mImage,
                    mName
                );
            }
        }
        // id still holds the lookup that failed, so the message names exactly that view.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
