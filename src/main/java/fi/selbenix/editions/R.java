package fi.selbenix.editions;

/**
 * Substitute for generated class R.
 */
public final class R {
    private R() {}

    /**
     * Substitute for generated class R.string
     */
    public static final class string {
        private string() {}

        /**
         * Generic error message for failed issue open
         */
        public static int ui_error_generic_issue_open_error = 0x7f1100fd;
    }
}
