package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A horizontally paged view: its pages come from a DataSource, and a Delegate hears which page
 * the reader is on.
 */
public interface Swiper {

    /**
     * Pages are numbered from 0 to getPageCount() - 1.
     */
    interface DataSource {
        interface Listener {
            void onDataChanged();
        }

        int getPageCount();

        @NonNull
        View getContentForPage(int page, @NonNull Context context);

        /**
         * Gets back a view given by getContentForPage once the pager drops that page.
         */
        void onDidRemovePage(@NonNull View view, int page);

        void setListener(@Nullable Listener listener);
    }

    interface Delegate {
        void onPageDidAppear(int page);

        void onPageDidDisappear(int page);

        /** The reader is between two pages; offset runs from 0 at fromPage towards 1 at toPage. */
        void onPan(float offset, int fromPage, int toPage);
    }

    int getCurrentPage();

    void setCurrentPage(int page, boolean animated);
}
