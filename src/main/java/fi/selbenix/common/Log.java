package fi.selbenix.common;


/**
 * Static logger. A lower number means more severe: a message is emitted only when its level is <=
 * Log.level. The default is WARN (3), which lets ERROR and WARN through.
 */
@SuppressWarnings("unused")
public class Log {

    /** Log level. */
    public static class Level {

        /** Debug log level. */
        @SuppressWarnings("unused")
        public static final int DEBUG = 5;

        /** Info log level. */
        public static final int INFO = 4;

        /** Warn log level. */
        public static final int WARN = 3;

        /** Error log level. */
        public static final int ERROR = 2;

        /** Verbose log level. */
        public static final int VERBOSE = 6;
    }

    /** Log message, which is evaluated only if logging is enabled. */
    public interface LogMessage {

        /** Message to log. */
        String message();
    }

    /** Log level. */
    public static int level = Level.WARN;

    /** True to redirect log through default Java logger. */
    @SuppressWarnings("WeakerAccess")
    public static boolean useDefaultJavaLogging = false;

    /** True if the current log level includes {@link Level#DEBUG}. */
    public static boolean isDebug() {
        // With the default level 3, both this and isVerbose return false.
        return level >= Level.DEBUG;
    }

    /** True if the current log level includes {@link Level#VERBOSE}. */
    @SuppressWarnings("WeakerAccess")
    public static boolean isVerbose() {
        // VERBOSE is 6, the highest number, so only level >= 6 enables it.
        return level >= Level.VERBOSE;
    }

    /**
     * Log at verbose level.
     *
     * @param message format string to log
     * @param args format string arguments
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void verbose(String message, Object... args) {
        // The level is checked before formatting so that String.format is not paid for when the
        // message would be dropped.
        if (isVerbose()) {
            log(Level.VERBOSE, String.format(message, args), null);
        }
    }

    /**
     * Log at verbose level.
     *
     * @param message message to log
     */
    @SuppressWarnings("unused")
    public static void verbose(String message) {
        // No early check here. The string is already built, and log() does the level filtering.
        log(Level.VERBOSE, message, null);
    }

    /**
     * Log at verbose level.
     *
     * @param logMessage callback which creates a message to log
     */
    @SuppressWarnings("unused")
    public static void verbose(LogMessage logMessage) {
        log(Level.VERBOSE, logMessage);
    }

    /**
     * Log at debug level.
     *
     * @param message format string to log
     * @param args format string arguments
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void debug(String message, Object... args) {
        if (isDebug()) {
            log(Level.DEBUG, String.format(message, args), null);
        }
    }

    /**
     * Log at debug level.
     *
     * @param message message to log
     */
    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    /**
     * Log at debug level.
     *
     * @param throwable throwable whose stack trace is logged
     */
    @SuppressWarnings("unused")
    public static void debug(Throwable throwable) {
        log(Level.DEBUG, null, throwable);
    }

    /**
     * Log at debug level.
     *
     * @param logMessage callback which creates a message to log
     */
    public static void debug(LogMessage logMessage) {
        log(Level.DEBUG, logMessage);
    }

    /**
     * Log at info level.
     *
     * @param message format string to log
     * @param args format string arguments
     */
    @SuppressWarnings("unused")
    public static void info(String message, Object... args) {
        if (level >= Level.INFO) {
            log(Level.INFO, String.format(message, args), null);
        }
    }

    /**
     * Log at info level.
     *
     * @param message message to log
     */
    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    /**
     * Log at info level.
     *
     * @param logMessage callback which creates a message to log
     */
    public static void info(LogMessage logMessage) {
        log(Level.INFO, logMessage);
    }

    /**
     * Log at warn level.
     *
     * @param message format string to log
     * @param args format string arguments
     */
    @SuppressWarnings("unused")
    public static void warn(String message, Object... args) {
        if (level >= Level.WARN) {
            log(Level.WARN, String.format(message, args), null);
        }
    }

    /**
     * Log at warn level.
     *
     * @param message message to log
     */
    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    /**
     * Log at warn level.
     *
     * @param throwable throwable whose stack trace is logged
     */
    public static void warn(Throwable throwable) {
        log(Level.WARN, null, throwable);
    }

    /**
     * Log at warn level.
     *
     * @param logMessage callback which creates a message to log
     */
    public static void warn(LogMessage logMessage) {
        log(Level.WARN, logMessage);
    }

    /**
     * Log at warn level.
     *
     * @param message message to log
     * @param throwable throwable whose stack trace is logged
     */
    public static void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    /**
     * Log at error level.
     *
     * @param message message to log
     */
    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    /**
     * Log at error level.
     *
     * @param throwable throwable whose stack trace is logged
     */
    public static void error(Throwable throwable) {
        log(Level.ERROR, null, throwable);
    }

    /**
     * Log at error level.
     *
     * @param logMessage callback which creates a message to log
     */
    public static void error(LogMessage logMessage) {
        log(Level.ERROR, logMessage);
    }

    /**
     * Log at error level.
     *
     * @param message message to log
     * @param throwable throwable whose stack trace is logged
     */
    public static void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    /**
     * The callback runs only after the level check passes, so the cost of building the message is
     * skipped for filtered levels. A null callback is ignored silently rather than logged as
     * "(null)".
     */
    private static void log(int level, LogMessage logMessage) {
        if (logMessage == null) {
            return;
        }
        if (level > Log.level) {
            return;
        }
        performLog(level, logMessage.message(), null, 0);
    }

    public static void log(int level, String message, Throwable throwable) {
        // When both the message and the throwable are null, the literal "(null)" is logged instead
        // of an empty line.
        if ((message == null) && (throwable == null)) {
            message = "(null)";
        }
        if (level > Log.level) {
            return;
        }
        performLog(level, message, throwable, 0);
    }

    /**
     * depth moves the reported caller further up the stack. Wrappers around Log pass 1 for each
     * frame they add.
     */
    public static void log(int level, String message, Throwable throwable, int depth) {
        if ((message == null) && (throwable == null)) {
            message = "(null)";
        }
        if (level > Log.level) {
            return;
        }
        performLog(level, message, throwable, depth);
    }

    /**
     * Used only for the System.out path. Levels that match no constant print as UNKNOWN.
     */
    private static String getLevelDescription(int level) {
        String levelDesc;
        switch (level) {
            case Level.DEBUG:
                levelDesc = "DEBUG";
                break;
            case Level.WARN:
                levelDesc = "WARN";
                break;
            case Level.ERROR:
                levelDesc = "ERROR";
                break;
            case Level.INFO:
                levelDesc = "INFO";
                break;
            case Level.VERBOSE:
                levelDesc = "VERBOSE";
                break;
            default:
                levelDesc = "UNKNOWN";
                break;
        }
        return levelDesc;
    }

    private static void performLog(int level, String message, Throwable throwable, int depth) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 5 + depth picks the caller's frame, which assumes a fixed number of frames between
        // the caller and here. Routes of a different length, such as the varargs overloads or the
        // LogMessage overload, can report a neighbouring frame. Adding or removing a call layer
        // shifts the reported location.
        final StackTraceElement element = stackTrace[5 + depth];
        final String className = element.getClassName();
        final String methodName = element.getMethodName();
        final int lineNumber = element.getLineNumber();
        final String threadName = Thread.currentThread().getName();
        final String prefix = "[" + className + "." + methodName + ":" + lineNumber + " ("
            + threadName + ")]";
        if (throwable != null) {
            String stackTraceText;
            try {
                // The catch covers environments where the android.util call throws instead of
                // returning, such as local JVM unit tests. In that case only throwable.toString()
                // is logged, with no stack trace.
                stackTraceText = android.util.Log.getStackTraceString(throwable);
            } catch (RuntimeException e) {
                stackTraceText = throwable.toString();
            }
            if (message == null) {
                message = stackTraceText;
            } else {
                message += ", " + stackTraceText;
            }
        }
        final String logMessage = prefix + " " + message;
        if (useDefaultJavaLogging) {
            // Plain stdout, with the level written out as text.
            System.out.println(getLevelDescription(level) + " " + logMessage);
        } else {
            // WARN and ERROR go through android.util.Log.w and e, while the other levels go
            // straight to android.util.Log. A level that matches no case writes nothing.
            switch (level) {
                case Level.DEBUG:
                    android.util.Log.d("RICHIE", logMessage);
                    break;
                case Level.WARN:
                    android.util.Log.w("RICHIE", logMessage);
                    break;
                case Level.ERROR:
                    android.util.Log.e("RICHIE", logMessage);
                    break;
                case Level.INFO:
                    android.util.Log.i("RICHIE", logMessage);
                    break;
                case Level.VERBOSE:
                    android.util.Log.v("RICHIE", logMessage);
                    break;
            }
        }
    }
}
