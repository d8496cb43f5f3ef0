/*
 * Shows a splash screen while the app initialises, then hands off to the library screen exactly
 * once. onCreate picks the layout, may finish at once when launched from the launcher onto an
 * existing task, registers for launch log events and builds the external-URL login handler. A
 * debug JWT intent or a missing SD card shows a dialog and blocks the handoff; otherwise the
 * activity listens for app state and starts unless a login is pending. startLibraryActivity is the
 * single gate, retried from onCreate, onResume, the OK state and the login callback, and its flags
 * keep the handoff to one attempt per instance.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.AppUtils;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity implements MaggioStandalone.AppStateListener, AppLaunchLogListener {
    /**
     * Fixed at false, so onLogChanged returns at once and launch log lines are never appended to
     * the screen.
     */
    private final boolean DISPLAY_LAUNCH_PROGRESS_ON_SCREEN = false;

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;
    private final UserProfile mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();
    /**
     * Set just before the library screen is started and never reset, so a second
     * startLibraryActivity call does nothing.
     */
    private boolean mLibraryActivityStarted = false;
    /**
     * Set when a blocking dialog is shown; from then on startLibraryActivity never proceeds in
     * this instance.
     */
    private boolean mShouldNotStartApp = false;
    /**
     * True while the login handler still has an intent login to finish; the login callback clears
     * it.
     */
    private boolean mWaitForLogin = false;
    private TextView mConnectionErrorLabel;
    private ProgressBar mLaunchProgressBar;
    private ExternalUrlLoginHandler mExternalUrlLoginHandler;

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLogChanged(String logMessage) {
        if (!DISPLAY_LAUNCH_PROGRESS_ON_SCREEN) return;

        // Only reached if on-screen display is enabled; the label is looked up in onCreate before
        // this activity registers as a log listener.
        Assertions.assertTrue(mConnectionErrorLabel != null);

        runOnUiThread(() -> appendLogLine(logMessage));
    }

    @Override
    public void onStepCompleted(int percent) {
        Assertions.assertTrue(mLaunchProgressBar != null);

        runOnUiThread(() -> {
            // Progress only moves forward: at 40, a late report of 30 is ignored and a report of
            // 60 animates to 60.
            if (mLaunchProgressBar.getProgress() < percent) {
                mLaunchProgressBar.setProgress(percent, true);
            }
        });
    }

    private void appendLogLine(String logMessage) {
        mConnectionErrorLabel.setText(mConnectionErrorLabel.getText() + "\n" + logMessage);
    }

    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inside ProcessPhoenix's restart process, nothing is set up and no listener is
        // registered.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }

        // getIdentifier returns 0 when the app supplies no such drawable, which selects the
        // default layout.
        int splashImage = this.getResources().getIdentifier("m_splash_screen_logo", "drawable", this.getPackageName());
        if (splashImage != 0) {
            setContentView(R.layout.m_custom_activity_launch);
            AppCompatImageView splashImageView = findViewById(R.id.m_splash_logo_image_view);
            View splashBackgroundView = findViewById(R.id.m_splash_background_view);

            // The background colour is optional; when it is absent, the layout's own background
            // stays.
            int customColor = this.getResources().getIdentifier("m_splash_screen_background_color", "color", this.getPackageName());
            if (customColor != 0) {
                splashBackgroundView.setBackgroundColor(ContextCompat.getColor(this, customColor));
            }

            splashImageView.setImageDrawable(ContextCompat.getDrawable(this, splashImage));

        } else {
            setContentView(R.layout.m_activity_launch);
        }

        // Runs after setContentView but before any listener is registered or handler created, so a
        // finishing instance leaves no registrations behind.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        this.mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);
        this.mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);
        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(this);
        hideActionBar();

        // On login completion, the wait flag is cleared and the start is retried with loggedIn
        // true; the null return is the callback's Kotlin result.
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(
                mUserProfile,
                isLoggedIn -> {
            mWaitForLogin = false;
            startLibraryActivity(true);
            Log.info("start from external login");
            return null;
        });

        boolean didReceiveJwtInsteadOfLogin = DebugMode.didReceiveJwt(
                AndroidVersionUtils.legacyPreferences(this),
                getIntent()
        );

        // Neither blocking branch adds the app state listener, and both set mShouldNotStartApp, so
        // this instance never opens the library screen.
        if (didReceiveJwtInsteadOfLogin) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
        } else if (mMaggioStandalone.getState() == AppState.SD_CARD_MISSING) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
        } else {
            mMaggioStandalone.addAppStateListener(this);
            // The listener is added before the login check, so a later OK state still reaches
            // onAppReadyToLaunch while a login is pending.
            mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
            if (!mWaitForLogin) {
                startLibraryActivity();
            }
        }
    }

    private boolean shouldPreventLibraryActivityStart() {
        // A task root is never blocked; only a non-root instance started with ACTION_MAIN plus
        // CATEGORY_LAUNCHER is.
        if (isTaskRoot()) return false;

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        boolean intentHasLaunchCategory = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
        return intentHasLaunchCategory && Intent.ACTION_MAIN.equals(intentAction);
    }

    /**
     * The button and the cancel path both restart the app, so the dialog offers no way to continue
     * this launch.
     */
    private static void showJwtReceivedAlert(final Activity activity, final LocaleContext localeContext) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(localeContext.getString(R.string.ui_jwt_received_alert_message));
        alertDialogBuilder.setPositiveButton(
                localeContext.getString(R.string.ui_jwt_received_alert_button),
                (dialog, id) -> AppUtils.INSTANCE.restartApp(activity));
        alertDialogBuilder.setOnCancelListener(d -> AppUtils.INSTANCE.restartApp(activity));
        alertDialogBuilder.create().show();
    }

    /**
     * The button and the cancel path both switch storage to internal through
     * SettingsPageInteractor.
     */
    private static void showStorageLocationChangeAlert(UserProfile userProfile, final Activity activity, final LocaleContext localeContext) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title));
        alertDialogBuilder.setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message));
        alertDialogBuilder.setPositiveButton(
                localeContext.getString(R.string.ui_neutral_button_title),
                (dialog, id) -> setStorageLocationToInternal(userProfile, activity));
        alertDialogBuilder.setOnCancelListener(d -> setStorageLocationToInternal(userProfile, activity));
        alertDialogBuilder.create().show();
    }

    public LaunchActivity() {
        super();
    }

    /**
     * A null description falls back to the UNKNOWN launch error code before it is formatted into
     * the label text.
     */
    public void onAppInitializationFailed(@Nullable String errorDescription) {
        Assertions.assertTrue(mConnectionErrorLabel != null);
        if (errorDescription == null) {
            errorDescription = LaunchError.UNKNOWN.getCode();
        }

        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data, errorDescription));
    }

    public void onAppReadyToLaunch() {
        // The login intent is checked again when the state turns OK; if a login is still pending,
        // the start call below does nothing.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also fires for an instance that called finish() in onCreate; skipping the start
        // keeps it from launching anything.
        if (isFinishing()) {
            return;
        }
        // Retry point for when the state is already OK by the time the activity resumes, with no
        // state change left to arrive.
        startLibraryActivity();
    }

    @Override
    public void onDestroy() {
        // Both listeners are removed even if onCreate returned early and never added them.
        mMaggioStandalone.removeAppStateListener(this);
        MaggioLaunchLogListenerHolder.INSTANCE.removeAppLaunchLogListener(this);
        super.onDestroy();
    }

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }

    private void startLibraryActivity(Boolean loggedIn) {
        // Example: state OK, no pending login, not yet started and not blocked, so it starts; any
        // later call sees mLibraryActivityStarted true and returns.
        if (!mWaitForLogin && !mLibraryActivityStarted && !mShouldNotStartApp && mMaggioStandalone.getState() == AppState.OK) {
            if (!ProcessPhoenix.isPhoenixProcess(this)) {
                // The flag is set and the listener removed before startActivity, so a state change
                // or resume during the handoff cannot start a second copy.
                mLibraryActivityStarted = true;
                mMaggioStandalone.removeAppStateListener(this);
                onLogChanged("Starting Library Activity");
                // The outgoing intent is built from the incoming intent, the user's app config and
                // the loggedIn flag.
                Intent intent = LaunchIntentHandlerKt.intentWithExtras(this, getIntent(), this.mUserProfile.getAppConfig(), loggedIn);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onAppStateChanged(AppState appState, String errorDescription) {
        switch (appState) {
            case OK -> onAppReadyToLaunch();
            case RECOVERABLE_ERROR -> onAppInitializationFailed(errorDescription);
            // Only OK and RECOVERABLE_ERROR act; every other state is just logged as a warning.
            case WAITING, SD_CARD_MISSING, UNINITIALIZED -> Log.warn("Unexpected state: " + appState);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
