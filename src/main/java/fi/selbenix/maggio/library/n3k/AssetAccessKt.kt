@file:JvmName("AssetAccessKt")

package fi.selbenix.maggio.library.n3k

import android.util.LruCache

// Wraps a loader so that non-null results are kept in the given cache.
internal fun <V : Any> memoized(cache: LruCache<String, V>, f: (String) -> V?): ((String) -> V?) {
    // A cached value wins; a null from the loader is never stored, so a missing name is looked up
    // again on every call.
    return { key: String -> cache.get(key) ?: f(key)?.also { i -> cache.put(key, i) } }
}
