package fi.selbenix.common.shared

import java.util.UUID

/**
 * Supplies tokens to callers, with the reason for the request and the operation that triggered it.
 */
interface TokenProvider {
	val hasToken: Boolean

	sealed class RequestReason {
		/**  User doesn't have access */
		object NoAccess : RequestReason()

		/**  User doesn't have entitlements for the given [contentId] */
		class NoEntitlements(val contentId: UUID? = null) : RequestReason()

		/**  User doesn't have token. The [contentId] represents a content id to which the token is tied to */
		class NoToken(val contentId: UUID? = null) : RequestReason()
	}

	enum class TokenRequestTrigger {
		BOOK_DOWNLOAD,
		USER_RATINGS_POST,
		USER_RATINGS_GET,
		READING_LIST_SYNC,
		READING_POSITION_OPERATION,
		READ_BOOKS_LIST_SYNC,
		EDITION_DOWNLOAD,
		RECOMMENDATIONS,
		PLAYLISTS,
		PROTECTED_AUDIO,
	}

	fun token(reason: RequestReason, trigger: TokenRequestTrigger, callback: (String?) -> Unit)
}
