/*
 * Notifies when a rendering context for an issue ID begins and ends.
 */
package fi.selbenix.maggio.reader.rendering

interface IssueRenderingLifecycleListener {
    fun issueRenderingContextDidBeginForIssue(issueID: String)
    fun issueRenderingContextDidEndForIssue(issueID: String)
}
