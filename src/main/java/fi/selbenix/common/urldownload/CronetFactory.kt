/*
 * Builds Cronet engines for downloads, preferring the Play Services provider and falling back to
 * the Java implementation when installing it fails. Only the first call tries the install; its
 * outcome is stored in a field that later calls reuse, and the method is synchronized so
 * concurrent callers share that one attempt. Each engine gets HTTP/2 and Brotli, public-key pins
 * unless disabled, and a disk cache when a config is given.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar

import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

object CronetFactory
{
  // Null until the first create call, then holds whether the Play provider installed, so later
  // calls skip the blocking install step.
  private var usePlayCronetEngine: Boolean? = null

  @JvmOverloads
  @Synchronized
  fun create(context: Context, disablePinning: Boolean, config: CacheConfig? = null): CronetEngine
  {
    // Tasks.await blocks until the provider install finishes, so this method must not run on the
    // main thread.
    Assertions.assertNotMainThread()

    // The Play Services provider is only tried once; the result is remembered for later engines
    val playCronet = usePlayCronetEngine ?: try
    {
      Tasks.await(CronetProviderInstaller.installProvider(context))
      true
    }
    catch (e: Throwable)
    {
      Log.warn(e)
      if (e.cause is GooglePlayServicesRepairableException) Log.debug { "Google Play Services repairable. Not doing anything for now." }
      false
    }
    usePlayCronetEngine = playCronet

    val engineBuilder = (if (playCronet) CronetEngine.Builder(context)
      else JavaCronetProvider(context).createBuilder())
        .enableHttp2(true)
        .enableBrotli(true)

    if (!disablePinning)
    {
      val publicKeys = certificatePublicKeysMatchingFingerprints()
      val expirationDate = GregorianCalendar(2100, Calendar.JANUARY, 1).time
      engineBuilder.addPublicKeyPins("mediahost.example", publicKeys, true, expirationDate)
      engineBuilder.addPublicKeyPins("mediaapp.example", publicKeys, true, expirationDate)
    }

    // The cache folder is created before its path is given to the builder, and cacheSize sets the
    // disk cache limit in bytes.
    config?.let {
      it.cacheDir.ensureDirExists()
      engineBuilder.setStoragePath(it.cacheDir.absolutePath)
      engineBuilder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, it.cacheSize)
    }

    return engineBuilder.build()
  }

  data class CacheConfig(val cacheDir: File, val cacheSize: Long)
}
