/*
 * Process-wide holder for an optional debug info provider, null until assigned.
 */
package fi.selbenix.maggio.library.model

object AppDebugInfoProviderHolder {
    var appDebugInfoProvider: AppDebugInfoProvider? = null
}
