/*
 * Sends this app's error reports and breadcrumbs to Sentry. setUpCrashReportSystem initialises the
 * Sentry Android SDK through an options configurer and tags every event with the package name and
 * storage location. It also attaches storage details to the global scope and registers
 * LibrarianErrorReporter with RichieErrorReporting, which routes that reporter's errors into
 * reportError. Each report is logged locally, then checked against the static
 * sRemoteReportingConfig rules. If accepted, it is captured inside its own Sentry scope with a
 * fingerprint and optional custom context.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.RemoteReportingKt;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.standalone.R;

import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class Librarian {
    /**
     * Rules checked by shouldAcceptRemoteReportingEvent on every reportError call. It starts as an
     * empty list and is replaced as a whole by setRemoteReportingConfig.
     */
    private static Collection<RemoteReporting> sRemoteReportingConfig = new ArrayList<>();

    /**
     * Passed to SentryAndroid.init so that option setup runs through configureSentryOptions, using
     * the application and release string captured when setup starts.
     */
    private static class LibrarianOptionsConfigurer implements Sentry.OptionsConfiguration<SentryAndroidOptions> {
        private final Application mApplication;
        private final String mRelease;

        LibrarianOptionsConfigurer(final Application application, final String release) {
            mApplication = application;
            mRelease = release;
        }

        @Override
        public void configure(@NonNull final SentryAndroidOptions options) {
            Librarian.configureSentryOptions(mApplication, mRelease, options);
        }
    }

    /* package */ static void configureSentryOptions(final Application application,
                                                     final String release,
                                                     final SentryAndroidOptions options) {
        // The DSN is looked up per application from LibraryDeployment.
        options.setDsn(LibraryDeployment.getSentryId(application));
        options.setEnableAutoSessionTracking(true);
        // The release is built in setUpCrashReportSystem; for example, a versionName of "3.2"
        // gives "standalone-android-3.2".
        options.setRelease(release);
    }

    /**
     * Applied once through Sentry.configureScope, so the storage map is set on the global scope
     * rather than on a single event.
     */
    private static class LibrarianLogScope implements ScopeCallback {
        private final Map<String, String> mStorageContext;

        LibrarianLogScope(final Map<String, String> storageContext) {
            mStorageContext = storageContext;
        }

        @Override
        public void run(@NonNull final IScope scope) {
            Librarian.setStorageContexts(mStorageContext, scope);
        }
    }

    /* package */ static void setStorageContexts(final Map<String, String> storageContext, final IScope scope) {
        // All storage entries go under the one context name "Storage info".
        scope.setContexts("Storage info", storageContext);
    }

    /**
     * Carries one report's data into Sentry.withScope, so its custom context is set on a scope
     * used only for that capture.
     */
    private static class LibrarianScopeCallback implements ScopeCallback {
        private final String mMessage;
        private final Throwable mThrowable;
        private final String mCustomContextKey;
        private final Object mCustomContextValue;

        LibrarianScopeCallback(
                final String message,
                @Nullable final Throwable throwable,
                @Nullable final String customContextKey,
                @Nullable final Object customContextValue) {

            mMessage = message;
            mThrowable = throwable;
            mCustomContextKey = customContextKey;
            mCustomContextValue = customContextValue;
        }

        @Override
        public void run(@NonNull final IScope scope) {
            applyErrorScope(mMessage, mCustomContextKey, mCustomContextValue, mThrowable, scope);
        }
    }

    /* package */ static void applyErrorScope(final String message,
                                              @Nullable final String customContextKey,
                                              @Nullable final Object customContextValue,
                                              @Nullable final Throwable throwable,
                                              final IScope scope) {
        // Fingerprint to ensure that we always get one entry in Sentry for every one of these
        String appVersion = "202406.18";
        // The fingerprint is the message plus the fixed appVersion string, so the stack trace
        // plays no part in grouping. For example, two "could not get package info" reports with
        // different exceptions share the fingerprint [message, appVersion].
        Sentry.setFingerprint(new ArrayList<>(Arrays.asList(message, appVersion)));

        // A custom context is added only when both the key and the value are non-null; a key
        // without a value is ignored.
        if (customContextKey != null && customContextValue != null) {
            scope.setContexts(customContextKey, customContextValue);
        }

        // When a throwable is given, the exception is captured and the message only feeds the
        // fingerprint. Otherwise the message itself is sent at INFO level.
        if (throwable != null) {
            Sentry.captureException(throwable);
        }
        else {
            Sentry.captureMessage(message, SentryLevel.INFO);
        }
    }

    private Librarian() {
    }

    public static void reportError(final String message, final Throwable throwable) {
        reportError(message, throwable, null, null);
    }

    public static void reportError(
            final String message, final Throwable throwable,
            final String customContextKey, final Object customContextValue
    ) {
        // The local log happens first, so the error is logged even when the filter rejects it or
        // Sentry throws.
        Log.error(message, throwable);
        // The filter receives the "sentry" channel name, the message and the custom value, but not
        // the custom key.
        if (!RemoteReportingKt.shouldAcceptRemoteReportingEvent(sRemoteReportingConfig, "sentry", message, customContextValue)) {
            Log.debug("Not sending message: " + message);
            return;
        }
        try {
            // Any Exception thrown while capturing is caught and dropped, so reporting does not
            // interrupt the caller.
            Sentry.withScope(new LibrarianScopeCallback(message, throwable, customContextKey, customContextValue));
        }
        catch (final Exception e) {
        }
    }

    /**
     * Breadcrumbs skip the remote reporting filter. Any Exception from Sentry is dropped here as
     * well.
     */
    public static void addBreadcrumb(@NonNull final String breadcrumb) {
        try {
            Sentry.addBreadcrumb(breadcrumb);
        }
        catch (final Exception e) {
        }
    }

    public static String getAuthorizationIdentifier(final Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }

    /**
     * Returns versionCode as a decimal string. If the package info cannot be found, the failure is
     * reported and "1" is returned instead.
     */
    public static String getBuildVersion(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        }
        catch (final PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
            return "1";
        }
    }

    /**
     * Same lookup as getBuildVersion, but returns versionName and falls back to "1.0".
     */
    public static String getClientVersion(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (final PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
            return "1.0";
        }
    }

    public static void setUpCrashReportSystem(final Application application, final StorageOption storageOption) {
        // getClientVersion runs before Sentry is initialised, so a lookup failure inside it is
        // reported before init.
        final String release = "standalone-android-" + getClientVersion(application);

        final AndroidLogger logger = new AndroidLogger();

        final LibrarianOptionsConfigurer librarianOptionsConfigurer = new LibrarianOptionsConfigurer(application, release);
        // Tags and scope contexts are set only after init, so they apply to the SDK that this call
        // sets up.
        SentryAndroid.init(application, logger, librarianOptionsConfigurer);

        Sentry.setTag("packageName", application.getPackageName());
        Sentry.setTag("storageLocation", storageOption.toString());

        Map<String, String> storageContext = new HashMap<>();
        List<String> availableStorageOptions = new ArrayList<>();
        // The option names are joined with ", "; for example, two options give "A, B" in the
        // context map.
        for (StorageOption availableOption : StorageOption.availableStorageOptions(application)) {
            availableStorageOptions.add(availableOption.toString());
        }

        storageContext.put("Available storage options", String.join(", ", availableStorageOptions));
        File sdCardFilesDir = StorageOption.sdCardFilesDir(application);
        // The SD card entry is added only when a directory is returned, so the map may hold just
        // the available options.
        if (sdCardFilesDir != null) {
            storageContext.put("SD card files dir", sdCardFilesDir.getAbsolutePath());
        }

        final LibrarianLogScope librarianLogScope = new LibrarianLogScope(storageContext);
        Sentry.configureScope(librarianLogScope);

        // After this call, errors sent through RichieErrorReporting reach reportError through a
        // LibrarianErrorReporter.
        RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter());
    }

    /**
     * Maps each ErrorReporting call onto reportError or addBreadcrumb. Its private constructor
     * means only Librarian creates instances.
     */
    public static class LibrarianErrorReporter implements ErrorReporting {
        private LibrarianErrorReporter() {
        }

        @Override
        public void sendErrorReport(final Throwable error) {
            // The throwable's own message becomes both the logged text and the fingerprint text.
            Librarian.reportError(error.getMessage(), error, null, null);
        }

        @Override
        public void sendErrorReport(final Throwable error, final String customContextKey, final Object customContextValue) {
            Librarian.reportError(error.getMessage(), error, customContextKey, customContextValue);
        }

        @Override
        public void sendErrorReport(final String message) {
            // Message-only reports pass a null throwable, so applyErrorScope sends them as INFO
            // messages.
            Librarian.reportError(message, null, null, null);
        }

        @Override
        public void sendErrorReport(final String message, final String customContextKey, final Object customContextValue) {
            Librarian.reportError(message, null, customContextKey, customContextValue);
        }

        @Override
        public void addBreadcrumb(final String message) {
            Librarian.addBreadcrumb(message);
        }
    }

    /**
     * Stores the given collection itself rather than a copy, and every later reportError call
     * checks against it.
     */
    public static void setRemoteReportingConfig(Collection<RemoteReporting> remoteReportingConfig) {
        sRemoteReportingConfig = remoteReportingConfig;
    }
}
