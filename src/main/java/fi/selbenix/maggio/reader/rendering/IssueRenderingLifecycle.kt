// Stand-in for the native page renderer's per-issue lifecycle. The renderer's native libraries
// are not part of this project; loadNativeLibraries loads none, and the lifecycle only records
// whether the rule engine has a rendering context open for its issue. Page images are decoded
// with the platform's bitmap decoding (ImageRenderQueue).
package fi.selbenix.maggio.reader.rendering

/**
 * Follows the begin and end events for its own issue only. Events for other issue IDs leave the
 * flag unchanged.
 */
class IssueRenderingLifecycle private constructor(val issueID: String) : IssueRenderingLifecycleListener {

    /**
     * False until a begin event for this issue arrives, and false again after its end event.
     */
    var isRenderingContextActive = false
        private set

    override fun issueRenderingContextDidBeginForIssue(issueID: String) {
        if (issueID == this.issueID) {
            isRenderingContextActive = true
        }
    }

    override fun issueRenderingContextDidEndForIssue(issueID: String) {
        if (issueID == this.issueID) {
            isRenderingContextActive = false
        }
    }

    companion object {
        /**
         * Never returns null.
         */
        @JvmStatic
        fun create(issueID: String): IssueRenderingLifecycle? = IssueRenderingLifecycle(issueID)

        @JvmStatic
        fun loadNativeLibraries() {
        }
    }
}
