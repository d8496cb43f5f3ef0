/*
 * Wraps the delete-items toolbar layout so callers reach its buttons and edit-state panels through
 * typed final fields instead of repeated id lookups. Both inflate overloads create the view tree
 * and pass it to bind. bind looks up each required child by id in a fixed order and builds the
 * binding only when all six are present. The root LinearLayout does double duty: getRoot returns
 * it, and it is also stored as mDeleteItemsToolbar. A missing child stops binding with a
 * NullPointerException that names that child's resource id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Layout binding for m_delete_items_toolbar.xml
 */
public final class MDeleteItemsToolbarBinding implements ViewBinding {

    /**
     * This is the same object as mDeleteItemsToolbar. It is set once in the constructor and never
     * replaced.
     */
    private final LinearLayout rootView;

    /**
     * Holds the root view itself rather than a looked-up child, so it is always identical to
     * getRoot().
     */
    public final LinearLayout mDeleteItemsToolbar;
    public final Button mToolbarDeleteItemsButton;
    public final Button mToolbarDeleteItemsDeleteButton;
    public final Button mToolbarDeleteItemsDoneButton;
    public final LinearLayout mToolbarDeleteItemsEditActive;
    public final LinearLayout mToolbarDeleteItemsEditInactive;
    public final Button mToolbarDeleteItemsSelectAllButton;

    /**
     * Passes a null parent and false, so the inflated root gets no parent layout params and is not
     * attached anywhere.
     */
    public static MDeleteItemsToolbarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with attachToRoot false so the parent only supplies layout params, then adds the
     * view explicitly when attachToParent is true. In that case parent must be non-null or addView
     * throws. Binding runs after the add, so a layout with a missing child fails after the view is
     * already in the parent.
     */
    public static MDeleteItemsToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        final View view = inflater.inflate(R.layout.m_delete_items_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Private, so a binding exists only after bind has found every child. It stores the references
     * with no checks of its own.
     */
    private MDeleteItemsToolbarBinding(
        LinearLayout rootView,
        LinearLayout mDeleteItemsToolbar,
        Button mToolbarDeleteItemsButton,
        Button mToolbarDeleteItemsDeleteButton,
        Button mToolbarDeleteItemsDoneButton,
        LinearLayout mToolbarDeleteItemsEditActive,
        LinearLayout mToolbarDeleteItemsEditInactive,
        Button mToolbarDeleteItemsSelectAllButton
    ) {
        this.rootView = rootView;
        this.mDeleteItemsToolbar = mDeleteItemsToolbar;
        this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
        this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
        this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
        this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
        this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
        this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
    }

    public static MDeleteItemsToolbarBinding bind(View rootView) {
        // The root is cast before any lookup, so a root that is not a LinearLayout fails with
        // ClassCastException before any missing-view error can occur.
        final LinearLayout linearLayout = (LinearLayout) rootView;
        // id is reassigned before each lookup, so when a lookup returns null the variable still
        // holds the id that failed. For example, if the done button is absent, the edit panels and
        // select-all button are never searched and id stays
        // R.id.m_toolbar_delete_items_done_button.
        int id = R.id.m_toolbar_delete_items_button;
        Button mToolbarDeleteItemsButton = (Button) ViewBindings.findChildViewById(rootView, id);
        if (mToolbarDeleteItemsButton != null) {
            id = R.id.m_toolbar_delete_items_delete_button;
            Button mToolbarDeleteItemsDeleteButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsDeleteButton != null) {
                id = R.id.m_toolbar_delete_items_done_button;
                Button mToolbarDeleteItemsDoneButton = (Button) ViewBindings.findChildViewById(rootView, id);
                if (mToolbarDeleteItemsDoneButton != null) {
                    id = R.id.m_toolbar_delete_items_edit_active;
                    LinearLayout mToolbarDeleteItemsEditActive = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (mToolbarDeleteItemsEditActive != null) {
                        id = R.id.m_toolbar_delete_items_edit_inactive;
                        LinearLayout mToolbarDeleteItemsEditInactive = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (mToolbarDeleteItemsEditInactive != null) {
                            id = R.id.m_toolbar_delete_items_select_all_button;
                            Button mToolbarDeleteItemsSelectAllButton = (Button) ViewBindings.findChildViewById(rootView, id);
                            if (mToolbarDeleteItemsSelectAllButton != null) {
                                // The cast root is passed twice: first as rootView and then as
                                // mDeleteItemsToolbar.
                                return new MDeleteItemsToolbarBinding(
                                    linearLayout,
                                    linearLayout,
                                    mToolbarDeleteItemsButton,
                                    mToolbarDeleteItemsDeleteButton,
                                    mToolbarDeleteItemsDoneButton,
                                    mToolbarDeleteItemsEditActive,
                                    mToolbarDeleteItemsEditInactive,
                                    mToolbarDeleteItemsSelectAllButton
                                );
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one lookup returned null. getResourceName turns the numeric id into a
        // readable package:type/entry name for the exception message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
