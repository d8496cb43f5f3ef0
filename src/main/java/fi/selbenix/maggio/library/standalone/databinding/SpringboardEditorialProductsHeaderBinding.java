/*
 * Binds a header layout made of a FrameLayout root and one title TextView. inflate creates the
 * tree, and bind resolves the title, throwing if it is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SpringboardEditorialProductsHeaderBinding {
    private final FrameLayout rootView;
    public final TextView title;

    public static SpringboardEditorialProductsHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    /**
     * With attachToParent false, the root comes back unattached but carries layout params
     * generated by parent, so the caller can add it later.
     */
    public static SpringboardEditorialProductsHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.springboard_editorial_products_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public FrameLayout getRoot_2() {
        return this.rootView;
    }

    private SpringboardEditorialProductsHeaderBinding(FrameLayout rootView, TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    public static SpringboardEditorialProductsHeaderBinding bind(View rootView) {
        // Only one child is checked. If R.id.title is not found under rootView, the
        // NullPointerException message carries its full resource name. A root that is not a
        // FrameLayout fails at the cast instead.
        int id = R.id.title;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            return new SpringboardEditorialProductsHeaderBinding((FrameLayout) rootView, textView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
