/*
 * Drives a two-mode toolbar for deleting items. An inactive container shows one activate button,
 * and an active container shows delete, select-all and done buttons. Clicks swap which container
 * is visible and forward events to the Listener. update and setSelectAllEnabled let the owner
 * refresh button states as the selection changes. close is the shared exit path and reports onDone
 * only when the active container was showing.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

public class DeleteItemsToolbar {

    public interface Listener {
        void onItemDeletionModeActivated();

        void onSelectButton();

        void onDeleteButton();

        void onDone();

        boolean viewContainsItems();
    }

    private final View mDeleteItemsToolbar;
    private final View mInactiveContainer;
    private final View mActiveContainer;
    private final Listener mListener;
    private final Button mActivateDeleteItemsButton;
    private final Button mDeleteButton;
    private final Button mSelectButton;

    /**
     * Field initializers run before the constructor body, so the locale context is ready for the
     * button labels set there.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    public DeleteItemsToolbar(View deleteItemsToolbar, View inactiveContainer, View activeContainer, String activateText, Listener listener) {
        Button doneButton;
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        // Each required button is looked up in its own container, and a missing one aborts
        // construction with IllegalStateException, so the click handlers below never see null.
        mActivateDeleteItemsButton = inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }

        doneButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(activateText);
        mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // update(false) resets state on entry: delete is disabled, the select button reads
                // select-all, and activate is enabled only if the listener reports items.
                update(false);
                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);
                listener.onItemDeletionModeActivated();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The listener deletes first, while the active container is still visible, so the
                // following close still sees it open and fires onDone.
                listener.onDeleteButton();
                close();
            }
        });

        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                listener.onSelectButton();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                close();
            }
        });

    }

    public void close() {
        // This is read before visibility changes. Any state other than GONE, including INVISIBLE,
        // counts as open, so calling close twice fires onDone once.
        boolean wasOpen = mActiveContainer.getVisibility() != View.GONE;
        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);
        if (wasOpen) {
            mListener.onDone();
        }
    }

    /**
     * This is the height of the whole toolbar view, which is 0 until it has been laid out.
     */
    public int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    public void setSelectAllEnabled(boolean selectAllEnabled) {
        if (selectAllEnabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    public void update(boolean hasSelection) {
        mDeleteButton.setEnabled(hasSelection);
        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());
        // onSelectButton receives no argument, so this label is the only visible difference
        // between the select-all and select-none actions.
        if (hasSelection) {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        }
    }
}
