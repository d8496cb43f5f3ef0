/*
 * Implements several unrelated callbacks in one class, with classId, fixed at construction,
 * choosing what get and getInstance return. The smaller methods are adapters: window insets are
 * added to a caller-supplied padding object and applied to the view, profile-installer result
 * codes become log lines, and client-report recording does nothing. The two module-version methods
 * are what SessionEndHint.selectModule calls, remote first. The remote lookup shares static state
 * on DynamiteModule, caching under a class lock which loading path to use, and holding an open
 * result cursor for later calls.
 */
package io.sentry.hints;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Path;
import android.os.Build;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.core.provider.FontsContractCompat$FontInfo;
import androidx.core.view.ViewCompat$Api17Impl;
import androidx.core.view.WindowInsetsCompat;
import androidx.profileinstaller.ProfileInstaller$DiagnosticsCallback;

import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager;
import com.google.android.datatransport.runtime.time.UptimeClock;
import com.google.android.gms.common.internal.zzag;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.dynamite.DynamiteModule$$ExternalSyntheticApiModelOutline0;
import com.google.android.gms.dynamite.DynamiteModule$DynamiteLoaderClassLoader;
import com.google.android.gms.dynamite.DynamiteModule$LoadingException;
import com.google.android.gms.dynamite.zzc;
import com.google.android.gms.dynamite.zzn;
import com.google.android.gms.dynamite.zzq;
import com.google.android.material.internal.ViewUtils$OnApplyWindowInsetsListener;
import com.google.android.material.internal.ViewUtils$RelativePadding;
import com.google.crypto.tink.subtle.EngineWrapper;

import fi.iki.elonen.NanoHTTPD$TempFileManagerFactory;

import io.sentry.DataCategory;
import io.sentry.SentryEnvelopeItem;
import io.sentry.TracesSampler;
import io.sentry.android.core.ContextUtils;
import io.sentry.clientreport.DiscardReason;
import io.sentry.clientreport.IClientReportRecorder;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Provider;

import kotlin.ExceptionsKt;

public class SessionStartHint
    implements  ProfileInstaller$DiagnosticsCallback, Provider, ViewUtils$OnApplyWindowInsetsListener, EngineWrapper, NanoHTTPD$TempFileManagerFactory, IClientReportRecorder {
    public final int classId;

    public SessionStartHint(int n) {
        this.classId = n;
    }

    /**
     * classId 17 matches no case, so get returns a new UptimeClock and getInstance returns a
     * MessageDigest.
     */
    public SessionStartHint(char[] chars) {
        this.classId = 17;
    }

    /**
     * Builds a single straight segment from (f, f2) to (f3, f4) in a new Path on each call.
     */
    public  static Path getPath(float f, float f2, float f3, float f4) {
        Path path = new Path();
        path.moveTo(f, f2);
        path.lineTo(f3, f4);
        return path;
    }

    @Override
    public TracesSampler attachReportToEnvelope(final TracesSampler clientReport) {
        return clientReport;
    }

    /**
     * classId 8 returns SchemaManager.SCHEMA_VERSION; every other value builds a fresh
     * UptimeClock(0), so callers never share a clock instance.
     */
    @Override
    public Object get() {
        switch (this.classId) {
            case 8:
                return SchemaManager.SCHEMA_VERSION;
            default:
                return new UptimeClock(0);
        }
    }
    /**
     * classId 13 yields a KeyFactory and any other value a MessageDigest; a null provider falls
     * back to the lookup across installed providers.
     */
    @Override
    public Object getInstance(final String str, final java.security.Provider provider)
            throws NoSuchAlgorithmException {
        switch (this.classId) {
            case 13:
                return provider == null ? KeyFactory.getInstance(str) : KeyFactory.getInstance(str, provider);
            default:
                return provider == null ? MessageDigest.getInstance(str) : MessageDigest.getInstance(str, provider);
        }
    }
    /**
     * Throws NameNotFoundException when the package is not installed; the GET_SIGNATURES flag asks
     * the package manager to fill the signatures field that is returned.
     */
    public Signature[] getSigningSignatures(
            final PackageManager packageManager, final String packageName)
            throws PackageManager.NameNotFoundException {
        return packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                .signatures;
    }
    /**
     * The argument must be a FontsContractCompat$FontInfo or the cast throws ClassCastException;
     * isItalic below has the same precondition.
     */
    public int getWeight(final Object object) {
        return ((FontsContractCompat$FontInfo) object).mWeight;
    }
    public boolean isItalic(final Object object) {
            return ((FontsContractCompat$FontInfo) object).mItalic;
    }
    /**
     * Reports false for any input, including null.
     */
    public boolean isPrecomputedText(final CharSequence charSequence) {
        return false;
    }
    /**
     * Mutates relativePadding in place, so each call adds the insets again on top of earlier ones.
     * In right-to-left layout (direction 1), the right inset goes to start and the left inset to
     * end. Example: insets left 10, right 20, bottom 30 on a right-to-left view with zero padding
     * give start 20, end 10, bottom 30, with top unchanged. The insets object is returned as
     * received.
     */
    @Override
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(
            View view,
            androidx.core.view.WindowInsetsCompat windowInsetsCompat,
            ViewUtils$RelativePadding relativePadding
    ) {

        relativePadding.bottom += windowInsetsCompat.getSystemWindowInsetBottom();
        boolean z = ViewCompat$Api17Impl.getLayoutDirection(view) == 1;
        int systemWindowInsetLeft = windowInsetsCompat.getSystemWindowInsetLeft();
        int systemWindowInsetRight = windowInsetsCompat.getSystemWindowInsetRight();
        relativePadding.start += z ? systemWindowInsetRight : systemWindowInsetLeft;
        relativePadding.end += z ? systemWindowInsetLeft : systemWindowInsetRight;
        int bottom = relativePadding.bottom;
        ViewCompat$Api17Impl.setPaddingRelative(view, relativePadding.start, relativePadding.top, relativePadding.end, bottom);
        return windowInsetsCompat;
    }
    @Override
    public void onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Codes outside the ten listed are logged at debug level with no reason text. Codes 6, 7 and 8
     * are logged as errors with resultValue cast to Throwable, so for those codes resultValue must
     * be a Throwable or null, or a ClassCastException follows. Example: n 2 logs
     * RESULT_ALREADY_INSTALLED at debug level.
     */
    @Override
    public void onResultReceived(int n, Serializable resultValue) {
        String reason = "";
        switch (n) {
            case 1: reason = "RESULT_INSTALL_SUCCESS"; break;
            case 2: reason = "RESULT_ALREADY_INSTALLED"; break;
            case 5: reason = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
            case 6: reason = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
            case 4: reason = "RESULT_NOT_WRITABLE"; break;
            case 10: reason = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
            case 11: reason = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
            case 8: reason = "RESULT_PARSE_EXCEPTION"; break;
            case 3: reason = "RESULT_UNSUPPORTED_ART_VERSION"; break;
            case 7: reason = "RESULT_IO_EXCEPTION"; break;
        }

        if (n == 6 || n == 7 || n == 8) {
            ContextUtils.e("ProfileInstaller", reason,
                    (Throwable) resultValue);
        } else {
            android.util.Log.d("ProfileInstaller", reason);
        }
    }

    @Override
    public void recordLostEvent(final DiscardReason reason, final DataCategory category) {
             // No-op
    }

    @Override
    public void recordLostEnvelopeItem(final DiscardReason reason, final SentryEnvelopeItem envelopeItem) {
            // No-op
    }

    @Override
    public void recordLostEnvelope(final DiscardReason reason, final TracesSampler envelope) {
                 // No-op
    }
    /**
     * Loads the descriptor class through the application context's class loader and reads its
     * static MODULE_ID and MODULE_VERSION fields. The version is returned only when the id equals
     * the module name. A mismatched id, a missing class, or any other failure leaves the result at
     * 0 after logging. Both fields are looked up before the id is compared, so a descriptor
     * lacking MODULE_VERSION gives 0 even with a matching id.
     */
    public int getLocalModuleVersion(final Context context) {
        int version = 0;
        try {
            Class<?> cls =
                    context.getApplicationContext()
                            .getClassLoader()
                            .loadClass("com.google.android.gms.dynamite.descriptors.com.google.android.gms.cronet_dynamite.ModuleDescriptor");
            Field field =
                    cls.getDeclaredField("MODULE_ID");
            Field field2 =
                    cls.getDeclaredField("MODULE_VERSION");
            if (!zzag.equal(field.get(null), "com.google.android.gms.cronet_dynamite")) {
                ContextUtils.e("DynamiteModule",
                        "Module descriptor id '" + field.get(null)
                        + "' didn't match expected id 'com.google.android.gms.cronet_dynamite'");
            } else {
                version = field2.getInt(null);
            }
        } catch (ClassNotFoundException unused) {
            ContextUtils.w("DynamiteModule",
                    "Local module descriptor class for com.google.android.gms.cronet_dynamite not found.");
        } catch (Exception e) {
            ContextUtils.e("DynamiteModule",
                    "Failed to load module descriptor class: ".concat(String.valueOf(e.getMessage())));
        }
        return version;
    }
    /**
     * Returns the remote module version, with 0 meaning none was found or the query failed. Under
     * a lock on DynamiteModule.class it first settles the static Boolean DynamiteModule.zzb by
     * inspecting the static sClassLoader of the loader class. A true value queries
     * DynamiteModule.zzb with last argument false; a false value queries the loader from zzg over
     * Parcel transactions.
     */
    public int getRemoteModuleVersion(final Context context, final boolean z) {
        try {
            Boolean useV2;
            synchronized (DynamiteModule.class) {
                useV2 = DynamiteModule.zzb;
                // Only a null value triggers the loader inspection; once the result is stored at
                // the end of this block, later calls go straight to the chosen path.
                if (useV2 == null) {
                    try {
                        Field loaderField =
                                context.getApplicationContext()
                                        .getClassLoader()
                                        .loadClass(DynamiteModule$DynamiteLoaderClassLoader.class.getName())
                                        .getDeclaredField("sClassLoader");
                        // The nested lock on the loader class guards the read and writes of
                        // sClassLoader.
                        synchronized (loaderField.getDeclaringClass()) {
                            ClassLoader classLoader = (ClassLoader) loaderField.get(null);
                            // The system class loader turns the V2 path off. Any other non-null
                            // loader turns it on after a zzd call whose LoadingException is
                            // dropped. Null leads to building a loader below.
                            if (classLoader == ClassLoader.getSystemClassLoader()) {
                                useV2 = Boolean.FALSE;
                            } else if (classLoader != null) {
                                try {
                                    DynamiteModule.zzd(classLoader);
                                } catch (DynamiteModule$LoadingException ignored) {
                                }
                                useV2 = Boolean.TRUE;
                            } else {
                                // Returning 0 here exits before DynamiteModule.zzb is assigned, so
                                // the next call inspects the loader field again.
                                if (!DynamiteModule.zzf(context)) {
                                    return 0;
                                }
                                if (!DynamiteModule.zzd && !Boolean.TRUE.equals(null)) {
                                    try {
                                        // The version is fetched before any loader is built. When
                                        // DynamiteModule.zzc is null or empty, no loader is set up
                                        // and zzb stays null, but the version is still returned.
                                        int version = DynamiteModule.zzb(context, z, true);
                                        String loaderPath = DynamiteModule.zzc;
                                        if (loaderPath != null && !loaderPath.isEmpty()) {
                                            ClassLoader newLoader = ExceptionsKt.zza();
                                            if (newLoader == null) {
                                                // On API 29 and above the loader comes from the
                                                // outline helper; below that a zzc instance is
                                                // built. Both take the system class loader as parent
                                                // and the path in DynamiteModule.zzc.
                                                if (Build.VERSION.SDK_INT >= 29) {
                                                    DynamiteModule$$ExternalSyntheticApiModelOutline0.m();
                                                    String path = DynamiteModule.zzc;
                                                    zzag.checkNotNull(path);
                                                    newLoader = DynamiteModule$$ExternalSyntheticApiModelOutline0.m(
                                                            ClassLoader.getSystemClassLoader(), path);
                                                } else {
                                                    String path = DynamiteModule.zzc;
                                                    zzag.checkNotNull(path);
                                                    newLoader = new zzc(path, ClassLoader.getSystemClassLoader());
                                                }
                                            }
                                            // Storing the new loader in sClassLoader and setting
                                            // zzb to TRUE lets later calls take the V2 path at
                                            // once.
                                            DynamiteModule.zzd(newLoader);
                                            loaderField.set(null, newLoader);
                                            DynamiteModule.zzb = Boolean.TRUE;
                                        }
                                        return version;
                                    } catch (DynamiteModule$LoadingException e) {
                                        // A LoadingException pins sClassLoader to the system
                                        // loader, so a later inspection takes the first branch and
                                        // reports false.
                                        loaderField.set(null, ClassLoader.getSystemClassLoader());
                                        useV2 = Boolean.FALSE;
                                    }
                                } else {
                                    loaderField.set(null, ClassLoader.getSystemClassLoader());
                                    useV2 = Boolean.FALSE;
                                }
                            }
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
                        // Reflection failures fall back to false, which is then cached like any
                        // other result.
                        ContextUtils.w("DynamiteModule", "Failed to load module via V2: " + e.toString());
                        useV2 = Boolean.FALSE;
                    }
                    DynamiteModule.zzb = useV2;
                }
            }

            // useV2 is non-null here: it was either read non-null or assigned on every path that
            // reaches this line.
            if (useV2) {
                try {
                    return DynamiteModule.zzb(context, z, false);
                } catch (DynamiteModule$LoadingException e) {
                    ContextUtils.w("DynamiteModule", "Failed to retrieve remote module version: " + e.getMessage());
                    return 0;
                }
            }
            // Without the V2 path, the version comes from the loader that zzg returns; when there
            // is none, the result is 0.
            zzq dynamiteLoader = DynamiteModule.zzg(context);
            if (dynamiteLoader == null) {
                return 0;
            }

            Cursor cursor = null;
            try {
                // Transaction code 6 reports the loader's interface version. Below 3, the older
                // calls with codes 5 or 3 are used, each sending the context wrapper, the module
                // name, and z as 1 or 0.
                Parcel versionReply = dynamiteLoader.zzB(dynamiteLoader.zza(), 6);
                int loaderVersion = versionReply.readInt();
                versionReply.recycle();
                if (loaderVersion < 3) {
                    int version;
                    if (loaderVersion == 2) {
                        ContextUtils.w("DynamiteModule", "IDynamite loader version = 2, no high precision latency measurement.");
                        ObjectWrapper objectWrapper = new ObjectWrapper(context);
                        Parcel data = dynamiteLoader.zza();
                        com.google.android.gms.internal.common.zzc.zzf(data, objectWrapper);
                        data.writeString("com.google.android.gms.cronet_dynamite");
                        data.writeInt(z ? 1 : 0);
                        Parcel reply = dynamiteLoader.zzB(data, 5);
                        version = reply.readInt();
                        reply.recycle();
                    } else {
                        ContextUtils.w("DynamiteModule", "IDynamite loader version < 2, falling back to getModuleVersion2");
                        ObjectWrapper objectWrapper = new ObjectWrapper(context);
                        Parcel data = dynamiteLoader.zza();
                        com.google.android.gms.internal.common.zzc.zzf(data, objectWrapper);
                        data.writeString("com.google.android.gms.cronet_dynamite");
                        data.writeInt(z ? 1 : 0);
                        Parcel reply = dynamiteLoader.zzB(data, 3);
                        version = reply.readInt();
                        reply.recycle();
                    }
                    return version;
                }
                // For loader version 3 and above, a cursor already held by the zzn object in
                // DynamiteModule.zzg answers from column 0 without a new remote query.
                zzn cached = (zzn) DynamiteModule.zzg.get();
                if (cached != null) {
                    Cursor cachedCursor = cached.zza;
                    if (cachedCursor != null) {
                        return cachedCursor.getInt(0);
                    }
                }
                // The query passes the Long held by DynamiteModule.zzh; a null or empty cursor
                // logs a warning and gives 0.
                cursor = (Cursor) ObjectWrapper.unwrap(dynamiteLoader.zzk(new ObjectWrapper(context),
                        z, (Long) DynamiteModule.zzh.get()));
                if (cursor == null || !cursor.moveToFirst()) {
                    ContextUtils.w("DynamiteModule", "Failed to retrieve remote module version.");
                    return 0;
                }
                int version = cursor.getInt(0);
                if (version > 0) {
                    cached = (zzn) DynamiteModule.zzg.get();
                    if (cached != null && cached.zza == null) {
                        // The cursor is kept open for later lookups.
                        cached.zza = cursor;
                        // Clearing the local reference keeps the finally block from closing the
                        // cursor now owned by the cached holder. A version of 0, or a holder that
                        // already has a cursor, leaves the cursor to be closed.
                        cursor = null;
                    }
                }
                return version;
            } catch (RemoteException e) {
                ContextUtils.w("DynamiteModule", "Failed to retrieve remote module version: " + e.getMessage());
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable t) {
            // Any Throwable reaching here, including those from the locked block, is rethrown
            // unchanged after checkNotNull on context; an exception from that check is only
            // logged.
            try {
                zzag.checkNotNull(context);
            } catch (Exception e) {
                ContextUtils.e("CrashUtils", "Error adding exception to DropBox!", e);
            }
            throw t;
        }
    }
}
