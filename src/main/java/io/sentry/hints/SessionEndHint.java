/*
 * Bundles several unrelated callback implementations in one class, with the int classId, fixed at
 * construction, choosing what getInstance creates. It also offers static checks that a package's
 * single signing certificate matches an entry of a known signature list. A module selection asks a
 * SessionStartHint for the remote version first, and asks for the local version only when the
 * remote one is zero.
 */
package io.sentry.hints;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.ActionBarDrawerToggle$Delegate;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider$Factory;
import androidx.loader.app.LoaderManagerImpl$LoaderViewModel;

import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_EventStoreConfig;
import com.google.android.gms.common.zzj;
import com.google.android.gms.common.zzk;
import com.google.android.gms.common.zzm;
import com.google.android.gms.dynamite.DynamiteModule$VersionPolicy$SelectionResult;
import com.google.android.material.carousel.KeylineState$Keyline;
import com.google.crypto.tink.subtle.EngineWrapper;

import io.sentry.android.core.ContextUtils;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.inject.Provider;

/** Hint for {@link SessionEnd} */
public final class SessionEndHint implements ActionBarDrawerToggle$Delegate, ViewModelProvider$Factory,
    Provider, EngineWrapper, SessionEnd {
  public static SessionEndHint DEFAULT;
  public static SessionEndHint INSTANCE;
  /**
   * Read only by getInstance: 15 picks KeyPairGenerator, 14 picks Cipher, and any other value,
   * including the 13 set by the keyline constructor, picks Signature.
   */
  public final int classId;

  public SessionEndHint(final int classId) {
    this.classId = classId;
  }

  /**
   * Calling getClass on both keylines throws NullPointerException when either is null, so both
   * arguments must be non-null.
   */
  public SessionEndHint(final KeylineState$Keyline keyline, final KeylineState$Keyline keyline1) {
    this.classId = 13;
    keyline.getClass();
    keyline1.getClass();
    if (!(0.0F <= 0.0F)) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Ignores modelClass and returns a new LoaderManagerImpl$LoaderViewModel on every call.
   */
  @Override
  public ViewModel create(final Class modelClass) {
    return new LoaderManagerImpl$LoaderViewModel();
  }

  @Override
  public Object get() {
    return AutoValue_EventStoreConfig.DEFAULT;
  }

  /**
   * A null provider uses the JCA lookup across all installed providers; otherwise only the given
   * provider is asked. Either path throws NoSuchAlgorithmException for an unknown algorithm name.
   */
  @Override
  public Object getInstance(final String str, final java.security.Provider provider)
      throws NoSuchAlgorithmException, NoSuchPaddingException {
    switch (this.classId) {
          case 15:
            return provider == null ? KeyPairGenerator.getInstance(str) : KeyPairGenerator.getInstance(str, provider);
          case 14:
            return provider == null ? Cipher.getInstance(str) : Cipher.getInstance(str, provider);
          default:
            return provider == null ? java.security.Signature.getInstance(str)
                : java.security.Signature.getInstance(str, provider);
        }
  }
        /**
         * The int i decides how many known signatures count. For the two listed package names with
         * none of the flag bits in 129 set, i is 0 and only zzm.zza[0] is tried. In every other
         * case i is 1 and all of zzm.zza is tried. Example: another package name whose one
         * signature equals any entry returns true. A null packageInfo or a null signatures array
         * returns false.
         */
        public static final boolean isGoogleSignedPackage(PackageInfo packageInfo) {
            int i;
            if (packageInfo != null
                    && ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName))) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // A Play Store or Play services package that is not a system app is checked against the first signature only.
                if (applicationInfo != null && (applicationInfo.flags & 129) != 0) {
                    i = 1;
                } else {
                    i = 0;
                }
            } else {
                i = 1;
            }
            return packageInfo != null && packageInfo.signatures != null
                    && ((i != 0) ? getMatchingSignature(packageInfo, zzm.zza) : getMatchingSignature(packageInfo, zzm.zza[0])) != null;
        }
        /**
         * Returns null, with a warning, unless the package has exactly one signature. The
         * signature bytes are wrapped once, and the first entry of knownSignatures whose equals
         * accepts the wrapper is returned, so array order decides which of two matching entries
         * comes back.
         */
        public static final zzj getMatchingSignature(PackageInfo packageInfo, zzj... knownSignatures) {
            zzk packageSignature;
            if (packageInfo.signatures == null)
                return null;
            if (packageInfo.signatures.length != 1) {
                ContextUtils.w("GoogleSignatureVerifier", "Package has more than one signature.");
                return null;
            }
            packageSignature = new zzk(packageInfo.signatures[0].toByteArray());
            for (int i = 0; ; i++) {
                if (i >= knownSignatures.length) {
                    return null;
                }
                if (knownSignatures[i].equals(packageSignature))
                    return knownSignatures[i];
            }

        }
  /**
   * Example: remote 0 and local 5 give selection -1 with localVersion 5. Remote 7 gives selection
   * 1, and localVersion is never queried or set. When both are zero, selection keeps whatever
   * value the new result object holds.
   */
  public DynamiteModule$VersionPolicy$SelectionResult selectModule(
      final Context context,
      final SessionStartHint selector) {
    DynamiteModule$VersionPolicy$SelectionResult selectionResult = new DynamiteModule$VersionPolicy$SelectionResult();

    // We first look to see what version is available remotely ...
    selectionResult.remoteVersion = selector.getRemoteModuleVersion(context, true);

    // As a fall back, we allow whatever local version is present ...
    if (selectionResult.remoteVersion != 0) {
      selectionResult.selection = 1;
    } else {
      selectionResult.localVersion = selector.getLocalModuleVersion(context);
      if (selectionResult.localVersion != 0) {
        selectionResult.selection = -1;
      }
    }
    return selectionResult;
    }
}
