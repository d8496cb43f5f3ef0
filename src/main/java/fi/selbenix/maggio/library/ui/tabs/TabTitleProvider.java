package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Titles of the pager's tabs; a non-null title view is shown in place of the title text.
 */
public interface TabTitleProvider {
    /**
     * Tabs are positions 0 until getCount().
     */
    int getCount();

    TabGroup getTabGroup(int position);

    String getTitle(int position);

    @Nullable
    View getTitleView(int position);
}
