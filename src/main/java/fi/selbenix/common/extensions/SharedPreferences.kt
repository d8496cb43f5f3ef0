/*
 * Edits preferences in a block, then saves asynchronously (apply) or synchronously (commit,
 * returning success).
 */
package fi.selbenix.common.extensions

import android.content.SharedPreferences

fun SharedPreferences.editAndApply(block: SharedPreferences.Editor.() -> Unit) {
    edit().apply(block).apply()
}

fun SharedPreferences.editAndCommit(block: SharedPreferences.Editor.() -> Unit): Boolean =
    edit().apply(block).commit()
