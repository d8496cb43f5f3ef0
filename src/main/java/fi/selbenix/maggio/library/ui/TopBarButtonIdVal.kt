/*
 * Restricts annotated strings to the listed top bar ids; with SOURCE retention it serves only
 * static checks and is absent at run time.
 */
package fi.selbenix.maggio.library.ui

import androidx.annotation.StringDef

/**
 * A top bar button id, one of [TopBarButtonIds].
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
@StringDef(
    TopBarButtonIds.SEARCH,
    TopBarButtonIds.SETTINGS,
    TopBarButtonIds.DOWNLOADS,
    TopBarButtonIds.NOTIFICATIONS,
    TopBarButtonIds.SHARE,
    TopBarButtonIds.BOOKMARK,
)
annotation class TopBarButtonIdVal
