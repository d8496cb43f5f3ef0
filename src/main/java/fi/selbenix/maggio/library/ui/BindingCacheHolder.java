/*
 * Process-wide singleton owning one static ViewStateCache of BooklibraryuiMiniplayerBinding
 * objects; every getMiniplayerCache caller receives that same cache instance.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding;
import fi.selbenix.common.ViewStateCache;

public final class BindingCacheHolder {
    public static final BindingCacheHolder INSTANCE = new BindingCacheHolder();
    private static final ViewStateCache<BooklibraryuiMiniplayerBinding> miniplayerCache = new ViewStateCache<>();

    private BindingCacheHolder() {
    }

    public final ViewStateCache<BooklibraryuiMiniplayerBinding> getMiniplayerCache() {
        return miniplayerCache;
    }
}
