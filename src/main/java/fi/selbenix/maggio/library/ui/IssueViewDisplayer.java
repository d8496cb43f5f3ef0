/*
 * Declares one request: scroll to an issue id, given a no-argument complete callback.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.jvm.functions.Function0;

public interface IssueViewDisplayer {
    void scrollToDisplayIssue(String issueId, Function0 complete);
}
