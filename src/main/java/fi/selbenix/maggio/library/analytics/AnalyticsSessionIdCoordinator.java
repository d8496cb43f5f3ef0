/*
 * Each time a session starts or resumes, a new random UUID is generated and registered as the
 * "SessionId" external attribute on the shared LibraryAnalytics instance.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AnalyticsSessionIdCoordinator {
	private void updateAnalyticsSessionId() {
		LibraryAnalytics analytics = LibraryAnalytics.INSTANCE;
		String sessionId = UUID.randomUUID().toString();
		analytics.addExternalAttributes(MapsKt.mapOf(new Pair("SessionId", sessionId)));
	}

	public final void onResumeSession() {
		updateAnalyticsSessionId();
	}

	public final void onStartSession() {
		updateAnalyticsSessionId();
	}
}
