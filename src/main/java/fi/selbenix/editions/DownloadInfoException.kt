/*
 * A closed set of failure causes for fetching download info. Each case is a singleton, so callers
 * can match it exhaustively with when and compare it by identity.
 */
package fi.selbenix.editions

/**
 * Why the download info of an edition could not be had.
 */
public sealed class DownloadInfoException(message: String) : Exception(message) {
    public object NoToken : DownloadInfoException("No token")
    public object NoEntitlements : DownloadInfoException("No entitlements")
    public object EntitlementsExpired : DownloadInfoException("Entitlements expired")
    public object InvalidEntitlements : DownloadInfoException("Invalid entitlements")
    public object Network : DownloadInfoException("Network error")
    public object Unknown : DownloadInfoException("Unknown error")
}
