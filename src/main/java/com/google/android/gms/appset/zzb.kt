/*
 * Rebuilds thirty kinds of objects from a Parcel, choosing one by the typeId fixed when the
 * creator is built, and also writes GetServiceRequest objects. Most branches use one tagged-field
 * reader: they get an end position from Trace.validateObjectHeader, read an int tag per field,
 * store the value in a local, pass unrecognised tags to Trace.skipUnknownField, call
 * Trace.ensureAtEnd, and then hand the collected values to a constructor. The remaining branches
 * either call a type's own Parcel constructor or read untagged values in a fixed order. newArray
 * switches on the same typeId to allocate arrays of the matching type. The companion function
 * writes GetServiceRequest fields in the numbered form that branch 25 reads back. No state is
 * shared between calls apart from the immutable typeId.
 */
package com.google.android.gms.appset

import android.accounts.Account
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.media.MediaDescription
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.ParcelableVolumeInfo
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.os.IResultReceiver

import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.tracing.Trace
import androidx.versionedparcelable.ParcelImpl

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration
import com.google.android.gms.common.internal.GetServiceRequest
import com.google.android.gms.common.internal.MethodInvocation
import com.google.android.gms.common.internal.RootTelemetryConfiguration
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.internal.zat
import com.google.android.gms.common.internal.zav
import com.google.android.gms.common.internal.zzj
import com.google.android.gms.signin.internal.zaa
import com.google.android.gms.signin.internal.zag

import java.util.ArrayList

import kotlin.ResultKt

/**
 * One instance serves exactly one type, because both createFromParcel and newArray switch on the
 * typeId passed here. The typeId must match the layout the parcel was written with, or fields are
 * read with the wrong meaning. Values 0 through 28 each select their own branch. Any other value,
 * including a negative one, reaches the else branches and produces zag.
 */
class zzb(@JvmField val typeId: Int) : Parcelable.Creator<Any?> {
    /**
     * The return type is Any?, so callers must cast the result themselves. In the shown branches,
     * null is returned only by branch 2, when the framework MediaDescription creator yields null.
     * Every other branch returns a newly constructed object.
     */
    override fun createFromParcel(parcel: Parcel): Any? {
        when (typeId) {
            0 -> {
                // Only the low 16 bits of each tag are matched, because Int.toChar keeps just
                // those bits. For example, a tag of 0x00080002 selects field 2. The full tag is
                // still passed to the Trace helpers. Fields may arrive in any order, and an absent
                // field leaves its local default untouched.
                val start = Trace.validateObjectHeader(parcel)
                // Both strings stay null when their fields are missing from the parcel.
                var firstString: String? = null
                var secondString: String? = null

                while (parcel.dataPosition() < start) {
                    val fieldTag = parcel.readInt()
                    when (fieldTag.toChar()) {
                        '\u0001' -> firstString = Trace.createString(parcel, fieldTag)
                        '\u0002' -> secondString = Trace.createString(parcel, fieldTag)
                        else -> Trace.skipUnknownField(parcel, fieldTag)
                    }
                }

                Trace.ensureAtEnd(parcel, start)
                // Field 1 always becomes the first constructor argument and field 2 the second,
                // whatever order they appeared in the parcel.
                return com.google.android.gms.appset.zza(firstString, secondString)
            }

            1 -> {
                // The whole layout is left to MediaItem's Parcel constructor, so no tag loop runs
                // for this type.
                return MediaBrowserCompat.MediaItem(parcel)
            }

            2 -> {
                // A framework MediaDescription is read first and then converted into the compat
                // type. If the framework creator returns null, this branch returns null.
                val mediaDesc = MediaDescription.CREATOR.createFromParcel(parcel)
                if (mediaDesc != null) {

                    // Each public field of the framework description is copied into the compat
                    // object. The media URI is the exception, because it can also travel inside
                    // the extras bundle under the MEDIA_URI key.
                    val descriptionCompat = run {
                        val id = mediaDesc.mediaId
                        val title = mediaDesc.title
                        val subtitle = mediaDesc.subtitle
                        val desc = mediaDesc.description
                        val icon = mediaDesc.iconBitmap
                        val iconUri = mediaDesc.iconUri
                        val extras = mediaDesc.extras

                        var extras2 = extras
                        var mediaUri: Uri? = null
                        if (extras2 != null) {
                            // The class loader is set before the lookup, so parcelable values
                            // inside the bundle are unparcelled with the compat library's loader.
                            extras2.classLoader = MediaDescriptionCompat::class.java.classLoader
                            mediaUri =
                                extras2.getParcelable("android.support.v4.media.description.MEDIA_URI")
                        }

                        // The extras are rewritten only when a URI was found in them. The !!
                        // relies on mediaUri being non-null only when extras2 was non-null.
                        // Example: extras holding exactly MEDIA_URI and NULL_BUNDLE_FLAG (size 2)
                        // are replaced by null. Extras holding those two keys plus one more keep
                        // the extra key and lose both marker keys.
                        if (mediaUri != null) {
                            if (extras2!!.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                                && extras2.size() == 2
                            ) {
                                extras2 = null
                            } else {
                                extras2.remove("android.support.v4.media.description.MEDIA_URI")
                                extras2.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                            }
                        }

                        // The last argument prefers the URI taken from the extras. It falls back
                        // to the framework description's own mediaUri when the extras held none.
                        MediaDescriptionCompat(
                            id,
                            title,
                            subtitle,
                            desc,
                            icon,
                            iconUri,
                            extras2,
                            mediaUri ?: mediaDesc.mediaUri
                        ).apply {
                            // The framework object is kept on the compat description alongside the
                            // copied fields.
                            mDescriptionObj = mediaDesc
                        }
                    }

                    return descriptionCompat
                }

                return null
            }

            3 -> {
                return MediaMetadataCompat(parcel)
            }

            4 -> {
                // This layout has no tags, so the style int must be read before the float, in the
                // same order the two were written.
                val ratingStyle: Int = parcel.readInt()
                val rating: Float = parcel.readFloat()
                return RatingCompat(ratingStyle, rating)
            }

            5 -> {
                return MediaSessionCompat.QueueItem(parcel)
            }

            6 -> {
                // The framework ResultReceiver is read first and then stored in a wrapper created
                // with its no-argument constructor.
                val resultReceiver = ResultReceiver.CREATOR.createFromParcel(parcel)
                return MediaSessionCompat.ResultReceiverWrapper().apply {
                    mResultReceiver = resultReceiver
                }
            }

            7 -> {
                // A null class loader is passed, so Parcel uses its default loader for the nested
                // parcelable. Whatever Parcelable was written here is handed to Token unchanged.
                val binder = parcel.readParcelable<Parcelable>(null)
                return MediaSessionCompat.Token(binder)
            }

            8 -> {
                // Five untagged ints are read in a fixed order. apply runs these assignments top
                // to bottom, so reordering them changes which value lands in which field.
                return ParcelableVolumeInfo().apply {
                    volumeType = parcel.readInt()
                    controlType = parcel.readInt()
                    maxVolume = parcel.readInt()
                    currentVolume = parcel.readInt()
                    audioStream = parcel.readInt()
                }
            }

            9 -> {
                return PlaybackStateCompat(parcel)
            }

            10 -> {
                val resultReceiver = android.support.v4.os.ResultReceiver()
                run {
                    // A null binder leaves mReceiver null. When the binder belongs to this
                    // process, queryLocalInterface returns the local IResultReceiver and calls
                    // reach it directly. Otherwise a Stub.Proxy wraps the binder so that calls go
                    // through it.
                    val readStrongBinder = parcel.readStrongBinder()
                    if (readStrongBinder != null) {
                        val queryLocalInterface =
                            readStrongBinder.queryLocalInterface(IResultReceiver.DESCRIPTOR)
                        resultReceiver.mReceiver =
                            if (queryLocalInterface != null && queryLocalInterface is IResultReceiver) {
                                queryLocalInterface as IResultReceiver
                            } else {
                                val proxy = IResultReceiver.Stub.Proxy()
                                proxy.mRemote = readStrongBinder
                                proxy
                            }
                    } else {
                        resultReceiver.mReceiver = null
                    }
                }

                return resultReceiver
            }

            11 -> {
                // ActivityResult reads its own fields from the parcel.
                return ActivityResult(parcel)
            }

            12 -> {
                // Four values are read in a fixed order. First comes the IntentSender, where the
                // !! throws NullPointerException if it was written as null. Next is an Intent that
                // may be null, and then two ints fill the last two constructor arguments.
                return IntentSenderRequest(
                    parcel.readParcelable<IntentSender>(
                        IntentSender::class.java.classLoader
                    )!!,
                    parcel.readParcelable<Intent>(Intent::class.java.classLoader),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            13 -> {
                // ParcelImpl consumes its own content from the parcel.
                return ParcelImpl(parcel)
            }

            14 -> {
                val start = Trace.validateObjectHeader(parcel)
                var stringValue: String? = null
                // intValue defaults to 0 when field 2 is absent.
                var intValue = 0

                while (parcel.dataPosition() < start) {
                    val fieldTag = parcel.readInt()
                    when (fieldTag.toChar()) {
                        '\u0001' -> stringValue = Trace.createString(parcel, fieldTag)
                        '\u0002' -> intValue = Trace.readInt(parcel, fieldTag)
                        else -> Trace.skipUnknownField(parcel, fieldTag)
                    }
                }

                Trace.ensureAtEnd(parcel, start)
                return zzc(stringValue, intValue)
            }

            15 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                var id: String? = null
                var idToken: String? = null
                var email: String? = null
                var displayName: String? = null
                var photoUrl: Uri? = null
                var serverAuthCode: String? = null
                // expirationTime stays 0 when field 8 is missing. Every string, the Uri and the
                // scope list stay null when their fields are missing.
                var expirationTime: Long = 0
                var obfuscatedIdentifier: String? = null
                var scopes: ArrayList<Scope>? = null
                var givenName: String? = null
                var familyName: String? = null

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            id = Trace.createString(parcel, tag)
                        }

                        '\u0003' -> {
                            idToken = Trace.createString(parcel, tag)
                        }

                        '\u0004' -> {
                            email = Trace.createString(parcel, tag)
                        }

                        '\u0005' -> {
                            displayName = Trace.createString(parcel, tag)
                        }

                        '\u0006' -> {
                            photoUrl = Trace.createParcelable(parcel, tag, Uri.CREATOR) as Uri?
                        }

                        '\u0007' -> {
                            serverAuthCode = Trace.createString(parcel, tag)
                        }

                        '\b' -> {
                            // Field 8 is read with a plain readLong right after Trace.zzb is
                            // called with the tag and 8. Every long field in this class is read
                            // this way.
                            Trace.zzb(parcel, tag, 8)
                            expirationTime = parcel.readLong()
                        }

                        '\t' -> {
                            obfuscatedIdentifier = Trace.createString(parcel, tag)
                        }

                        '\n' -> {
                            val creator = Scope.CREATOR
                            // The field's byte size is read and the payload's start position is
                            // recorded. After createTypedArrayList, the position is set to start
                            // plus size, so the next tag is read exactly at the field's end even
                            // if the list consumed a different number of bytes. Example: a payload
                            // starting at 200 with size 48 leaves the position at 248.
                            val readSize = Trace.readSize(parcel, tag)
                            val dataPosition = parcel.dataPosition()
                            // A zero-size field stands for a null list
                            if (readSize == 0) {
                                scopes = null
                            } else {
                                scopes = parcel.createTypedArrayList(creator)
                                parcel.setDataPosition(dataPosition + readSize)
                            }
                        }

                        '\u000b' -> {
                            givenName = Trace.createString(parcel, tag)
                        }

                        '\u000c' -> {
                            familyName = Trace.createString(parcel, tag)
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // Field n maps to the nth constructor argument for n from 1 to 12, so new fields
                // must be added to both the when and this call.
                return GoogleSignInAccount(
                    versionCode,
                    id,
                    idToken,
                    email,
                    displayName,
                    photoUrl,
                    serverAuthCode,
                    expirationTime,
                    obfuscatedIdentifier,
                    scopes,
                    givenName,
                    familyName
                )
            }

            16 -> {
                val start = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                // scopeUri stays null if field 2 is absent, and Scope receives it as is.
                var scopeUri: String? = null

                while (parcel.dataPosition() < start) {
                    val fieldTag = parcel.readInt()
                    when (fieldTag.toChar()) {
                        '\u0001' -> versionCode = Trace.readInt(parcel, fieldTag)
                        '\u0002' -> scopeUri = Trace.createString(parcel, fieldTag)
                        else -> Trace.skipUnknownField(parcel, fieldTag)
                    }
                }

                Trace.ensureAtEnd(parcel, start)
                return Scope(versionCode, scopeUri)
            }

            17 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                var statusCode = 0
                var statusMessage: String? = null
                var pendingIntent: PendingIntent? = null
                var connectionResult: ConnectionResult? = null

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    // In this type, field numbers do not follow constructor order: field 1 fills
                    // statusCode rather than versionCode.
                    when (tag.toChar()) {
                        '\u0001' -> {
                            statusCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            statusMessage = Trace.createString(parcel, tag)
                        }

                        '\u0003' -> {
                            pendingIntent =
                                Trace.createParcelable(parcel, tag, PendingIntent.CREATOR) as PendingIntent?
                        }

                        '\u0004' -> {
                            connectionResult =
                                Trace.createParcelable(parcel, tag, ConnectionResult.CREATOR) as ConnectionResult?
                        }

                        '\u03e8' -> {
                            // This branch matches when the tag's low 16 bits equal 1000, so
                            // versionCode travels in field 1000.
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // versionCode comes first here even though it was read from the highest field
                // number.
                return Status(
                    versionCode,
                    statusCode,
                    statusMessage,
                    pendingIntent,
                    connectionResult
                )
            }

            18 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                // methodInvocations stays null when field 2 is absent or has zero size.
                var methodInvocations: ArrayList<MethodInvocation>? = null

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            val creator = MethodInvocation.CREATOR
                            val readSize = Trace.readSize(parcel, tag)
                            val dataPosition = parcel.dataPosition()
                            // A zero-size field stands for a null list
                            if (readSize == 0) {
                                methodInvocations = null
                            } else {
                                methodInvocations = parcel.createTypedArrayList(creator)
                                // The position is moved to the field's declared end, the same
                                // realignment used for lists elsewhere in this class.
                                parcel.setDataPosition(dataPosition + readSize)
                            }
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                return TelemetryData(versionCode, methodInvocations)
            }

            19 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                var clientId = 0
                var displayArmResult = 0
                var beginArmStartTime: Long = 0
                var beginArmEndTime: Long = 0
                var methodName: String? = null
                var className: String? = null
                var processId = 0
                // frameworkId starts at -1 rather than 0, so a parcel without field 9 yields -1
                // for it. Every other int field here defaults to 0.
                var frameworkId = -1

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            clientId = Trace.readInt(parcel, tag)
                        }

                        '\u0003' -> {
                            displayArmResult = Trace.readInt(parcel, tag)
                        }

                        '\u0004' -> {
                            Trace.zzb(parcel, tag, 8)
                            beginArmStartTime = parcel.readLong()
                        }

                        '\u0005' -> {
                            Trace.zzb(parcel, tag, 8)
                            beginArmEndTime = parcel.readLong()
                        }

                        '\u0006' -> {
                            methodName = Trace.createString(parcel, tag)
                        }

                        '\u0007' -> {
                            className = Trace.createString(parcel, tag)
                        }

                        '\b' -> {
                            processId = Trace.readInt(parcel, tag)
                        }

                        '\t' -> {
                            frameworkId = Trace.readInt(parcel, tag)
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // Fields 1 to 9 map to the constructor arguments in order.
                return MethodInvocation(
                    versionCode,
                    clientId,
                    displayArmResult,
                    beginArmStartTime,
                    beginArmEndTime,
                    methodName,
                    className,
                    processId,
                    frameworkId
                )
            }

            20 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                var account: Account? = null
                var signInAccountHint: GoogleSignInAccount? = null
                var shouldBindToBroker = 0

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            account = Trace.createParcelable(parcel, tag, Account.CREATOR) as Account?
                        }

                        '\u0003' -> {
                            shouldBindToBroker = Trace.readInt(parcel, tag)
                        }

                        '\u0004' -> {
                            signInAccountHint =
                                Trace.createParcelable(parcel, tag, GoogleSignInAccount.CREATOR) as GoogleSignInAccount?
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // Constructor order matches field order 1 to 4: the version, the account, the
                // field-3 int, and the field-4 account hint.
                return zat(
                    versionCode,
                    account,
                    shouldBindToBroker,
                    signInAccountHint
                )
            }

            21 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                var binder: IBinder? = null
                var connectionResult: ConnectionResult? = null
                var isSuccess = false
                var isResolutionPending = false

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            // A binder field uses the same size-then-seek steps as a list.
                            // readStrongBinder reads the reference, and the position is then set
                            // to the field's end using the recorded size.
                            val readSize = Trace.readSize(parcel, tag)
                            val dataPosition = parcel.dataPosition()
                            // A zero-size field stands for a null binder
                            if (readSize == 0) {
                                binder = null
                            } else {
                                binder = parcel.readStrongBinder()
                                parcel.setDataPosition(dataPosition + readSize)
                            }
                        }

                        '\u0003' -> {
                            connectionResult =
                                Trace.createParcelable(parcel, tag, ConnectionResult.CREATOR) as ConnectionResult?
                        }

                        '\u0004' -> {
                            // The two booleans default to false when their fields are absent.
                            isSuccess = Trace.readBoolean(parcel, tag)
                        }

                        '\u0005' -> {
                            isResolutionPending = Trace.readBoolean(parcel, tag)
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                return zav(
                    versionCode,
                    binder,
                    connectionResult,
                    isSuccess,
                    isResolutionPending
                )
            }

            22 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                var isVolatile = false
                var manifestHasPermission = false
                var maxExtraLoggingExecutionTimeMillis = 0
                var attributionTagsExclusionMaxDepth = 0

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            isVolatile = Trace.readBoolean(parcel, tag)
                        }

                        '\u0003' -> {
                            manifestHasPermission = Trace.readBoolean(parcel, tag)
                        }

                        '\u0004' -> {
                            maxExtraLoggingExecutionTimeMillis = Trace.readInt(parcel, tag)
                        }

                        '\u0005' -> {
                            attributionTagsExclusionMaxDepth = Trace.readInt(parcel, tag)
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // Fields 1 to 5 map to the constructor arguments in order, so the two booleans
                // come second and third.
                return RootTelemetryConfiguration(
                    versionCode,
                    isVolatile,
                    manifestHasPermission,
                    maxExtraLoggingExecutionTimeMillis,
                    attributionTagsExclusionMaxDepth
                )
            }

            23 -> {
                val end = Trace.validateObjectHeader(parcel)
                // Without their fields, extras and features stay null and restrictedScopes stays
                // 0.
                var extras: Bundle? = null
                var features: Array<Feature>? = null
                var restrictedScopes = 0
                var telemetryConfiguration: ConnectionTelemetryConfiguration? = null

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            extras = Trace.createBundle(parcel, tag)
                        }

                        '\u0002' -> {
                            // Field 2 is read as a typed array through Feature.CREATOR, and the
                            // result is cast to Array<Feature>?.
                            features = Trace.createTypedArray(parcel, tag, Feature.CREATOR) as Array<Feature>?
                        }

                        '\u0003' -> {
                            restrictedScopes = Trace.readInt(parcel, tag)
                        }

                        '\u0004' -> {
                            telemetryConfiguration = Trace.createParcelable(
                                parcel,
                                tag,
                                ConnectionTelemetryConfiguration.CREATOR
                            ) as ConnectionTelemetryConfiguration?
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)

                // zzj is built with its no-argument constructor and its four fields are assigned
                // afterwards, unlike the other tagged branches, which pass their values to a
                // constructor.
                return zzj().apply {
                    this.zza = extras
                    this.zzb = features
                    this.zzc = restrictedScopes
                    this.zzd = telemetryConfiguration
                }
            }

            24 -> {
                val end = Trace.validateObjectHeader(parcel)
                // Field 1 nests a complete RootTelemetryConfiguration object inside this one.
                var rootConfig: RootTelemetryConfiguration? = null
                var logUponNetworkUsage = false
                var logPowerMetrics = false
                var methodsPackageNameExclusions: IntArray? = null
                var methodsInvocationsLimit = 0
                var methodsInvocationsExclusions: IntArray? = null

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            rootConfig = Trace.createParcelable(
                                parcel,
                                tag,
                                RootTelemetryConfiguration.CREATOR
                            ) as RootTelemetryConfiguration?
                        }

                        '\u0002' -> {
                            logUponNetworkUsage = Trace.readBoolean(parcel, tag)
                        }

                        '\u0003' -> {
                            logPowerMetrics = Trace.readBoolean(parcel, tag)
                        }

                        '\u0004' -> {
                            val readSize = Trace.readSize(parcel, tag)
                            val dataPosition = parcel.dataPosition()
                            // A zero-size field stands for a null array
                            if (readSize == 0) {
                                methodsPackageNameExclusions = null
                            } else {
                                // createIntArray reads the array's own length prefix. The seek
                                // afterwards still realigns the position to the field end given by
                                // the size.
                                methodsPackageNameExclusions = parcel.createIntArray()
                                parcel.setDataPosition(dataPosition + readSize)
                            }
                        }

                        '\u0005' -> {
                            methodsInvocationsLimit = Trace.readInt(parcel, tag)
                        }

                        '\u0006' -> {
                            val readSize = Trace.readSize(parcel, tag)
                            val dataPosition = parcel.dataPosition()
                            // Field 6 follows the same rule as field 4: a zero size gives a null
                            // array. Otherwise the array is read and the position is moved to the
                            // field's end.
                            if (readSize == 0) {
                                methodsInvocationsExclusions = null
                            } else {
                                methodsInvocationsExclusions = parcel.createIntArray()
                                parcel.setDataPosition(dataPosition + readSize)
                            }
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                return ConnectionTelemetryConfiguration(
                    rootConfig,
                    logUponNetworkUsage,
                    logPowerMetrics,
                    methodsPackageNameExclusions,
                    methodsInvocationsLimit,
                    methodsInvocationsExclusions
                )
            }

            25 -> {
                val end = Trace.validateObjectHeader(parcel)
                var version = 0
                var callingPid = 0
                var callingUid = 0
                var packageName: String? = null
                var callback: IBinder? = null
                // Unlike the other branches, several locals start from non-null defaults. scopes
                // starts from GetServiceRequest.zza, extras from a new empty Bundle, and both
                // feature arrays from GetServiceRequest.zzb_2. A parcel that omits these fields
                // keeps those defaults.
                var scopes: Array<Scope>? = GetServiceRequest.zza
                var extras: Bundle? = Bundle()
                var account: Account? = null
                var apiFeatures: Array<Feature>? = GetServiceRequest.zzb_2
                // features starts as the same array reference as apiFeatures until field 11
                // replaces it.
                var features: Array<Feature>? = apiFeatures
                var forced = false
                var limit = 0
                var allowNonSdk = false
                var attributionTag: String? = null

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            version = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            callingPid = Trace.readInt(parcel, tag)
                        }

                        '\u0003' -> {
                            callingUid = Trace.readInt(parcel, tag)
                        }

                        '\u0004' -> {
                            packageName = Trace.createString(parcel, tag)
                        }

                        '\u0005' -> {
                            val readSize = Trace.readSize(parcel, tag)
                            val dataPosition = parcel.dataPosition()
                            // A zero-size field stands for a null binder
                            if (readSize == 0) {
                                callback = null
                            } else {
                                // readStrongBinder reads only the reference. The position is then
                                // moved to the end of the field using the recorded size.
                                callback = parcel.readStrongBinder()
                                parcel.setDataPosition(dataPosition + readSize)
                            }
                        }

                        '\u0006' -> {
                            scopes = Trace.createTypedArray(parcel, tag, Scope.CREATOR) as Array<Scope>?
                        }

                        '\u0007' -> {
                            extras = Trace.createBundle(parcel, tag)
                        }

                        '\b' -> {
                            account = Trace.createParcelable(parcel, tag, Account.CREATOR) as Account?
                        }

                        '\n' -> {
                            // Field numbering jumps from 8 to 10, so a tag with low bits 9 goes to
                            // skipUnknownField. The companion writer never emits field 9.
                            apiFeatures = Trace.createTypedArray(parcel, tag, Feature.CREATOR) as Array<Feature>?
                        }

                        '\u000b' -> {
                            features = Trace.createTypedArray(parcel, tag, Feature.CREATOR) as Array<Feature>?
                        }

                        '\u000c' -> {
                            forced = Trace.readBoolean(parcel, tag)
                        }

                        '\r' -> {
                            limit = Trace.readInt(parcel, tag)
                        }

                        '\u000e' -> {
                            allowNonSdk = Trace.readBoolean(parcel, tag)
                        }

                        '\u000f' -> {
                            attributionTag = Trace.createString(parcel, tag)
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // Arguments follow reading order. limit holds field 13 and allowNonSdk holds field
                // 14.
                return GetServiceRequest(
                    version,
                    callingPid,
                    callingUid,
                    packageName,
                    callback,
                    scopes,
                    extras,
                    account,
                    apiFeatures,
                    features,
                    forced,
                    limit,
                    allowNonSdk,
                    attributionTag
                )
            }

            26 -> {
                val end = Trace.validateObjectHeader(parcel)
                var versionCode = 0
                var statusCode = 0
                var pendingIntent: PendingIntent? = null
                var errorMessage: String? = null

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            versionCode = Trace.readInt(parcel, tag)
                        }

                        '\u0002' -> {
                            statusCode = Trace.readInt(parcel, tag)
                        }

                        '\u0003' -> {
                            pendingIntent =
                                Trace.createParcelable(parcel, tag, PendingIntent.CREATOR) as PendingIntent?
                        }

                        '\u0004' -> {
                            errorMessage = Trace.createString(parcel, tag)
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // Fields 1 to 4 map to version, status code, pending intent and error message, in
                // constructor order.
                return ConnectionResult(versionCode, statusCode, pendingIntent, errorMessage)
            }

            27 -> {
                val end = Trace.validateObjectHeader(parcel)
                var featureName: String? = null
                var featureId = 0
                // featureVersion starts at -1, so a parcel without field 3 gives -1 rather than 0.
                var featureVersion: Long = -1

                while (parcel.dataPosition() < end) {
                    val tag = parcel.readInt()
                    when (tag.toChar()) {
                        '\u0001' -> {
                            featureName = Trace.createString(parcel, tag)
                        }

                        '\u0002' -> {
                            featureId = Trace.readInt(parcel, tag)
                        }

                        '\u0003' -> {
                            Trace.zzb(parcel, tag, 8)
                            featureVersion = parcel.readLong()
                        }

                        else -> {
                            Trace.skipUnknownField(parcel, tag)
                        }
                    }
                }

                Trace.ensureAtEnd(parcel, end)
                // The constructor takes featureId before featureName, the reverse of their field
                // numbers 2 and 1.
                return Feature(featureId, featureName, featureVersion)
            }

            28 -> {
                val start = Trace.validateObjectHeader(parcel)
                var statusCode = 0
                var subResolveCode = 0
                var intent: Intent? = null

                while (parcel.dataPosition() < start) {
                    val fieldTag = parcel.readInt()
                    when (fieldTag.toChar()) {
                        '\u0001' -> statusCode = Trace.readInt(parcel, fieldTag)
                        '\u0002' -> subResolveCode = Trace.readInt(parcel, fieldTag)
                        '\u0003' -> intent = Trace.createParcelable(parcel, fieldTag, Intent.CREATOR) as Intent?
                        else -> Trace.skipUnknownField(parcel, fieldTag)
                    }
                }

                Trace.ensureAtEnd(parcel, start)
                // Fields 1 to 3 map to the constructor arguments in order. intent stays null if
                // field 3 is absent.
                return zaa(statusCode, subResolveCode, intent)
            }

            else -> {
                // This branch is reached for any typeId outside 0 to 28. Field 1 is a string list
                // read with the size-then-seek steps, and field 2 is a single string.
                val start = Trace.validateObjectHeader(parcel)
                var stringList: ArrayList<String>? = null
                var strings: String? = null

                while (parcel.dataPosition() < start) {
                    val fieldTag = parcel.readInt()
                    when (fieldTag.toChar()) {
                        '\u0001' -> {
                            val readSize = Trace.readSize(parcel, fieldTag)
                            val dataPosition = parcel.dataPosition()
                            // A zero-size field stands for a null list
                            if (readSize == 0) {
                                stringList = null
                            } else {
                                stringList = parcel.createStringArrayList()
                                parcel.setDataPosition(dataPosition + readSize)
                            }
                        }
                        '\u0002' -> strings = Trace.createString(parcel, fieldTag)
                        else -> Trace.skipUnknownField(parcel, fieldTag)
                    }
                }

                Trace.ensureAtEnd(parcel, start)
                // Both values may be null: the list when field 1 is absent or has zero size, the
                // string when field 2 is absent.
                return zag(stringList, strings)
            }
        }
    }

    /**
     * Returns a null-filled array whose element type matches what createFromParcel builds for the
     * same typeId. This mapping must stay in step with createFromParcel, including the else case,
     * which maps to zag.
     */
    override fun newArray(size: Int): Array<out Any?>? {
        when (typeId) {
            0 -> return (arrayOfNulls<zza>(size))
            1 -> return (arrayOfNulls<MediaBrowserCompat.MediaItem>(size))
            2 -> return (arrayOfNulls<MediaDescriptionCompat>(size))
            3 -> return (arrayOfNulls<MediaMetadataCompat>(size))
            4 -> return (arrayOfNulls<RatingCompat>(size))
            5 -> return (arrayOfNulls<MediaSessionCompat.QueueItem>(size))
            6 -> return (arrayOfNulls<MediaSessionCompat.ResultReceiverWrapper>(size))
            7 -> return (arrayOfNulls<MediaSessionCompat.Token>(size))
            8 -> return (arrayOfNulls<ParcelableVolumeInfo>(size))
            9 -> return (arrayOfNulls<PlaybackStateCompat>(size))
            10 -> return (arrayOfNulls<android.support.v4.os.ResultReceiver>(size))
            11 -> return (arrayOfNulls<ActivityResult>(size))
            12 -> return (arrayOfNulls<IntentSenderRequest>(size))
            13 -> return (arrayOfNulls<ParcelImpl>(size))
            14 -> return (arrayOfNulls<zzc>(size))
            15 -> return (arrayOfNulls<GoogleSignInAccount>(size))
            16 -> return (arrayOfNulls<Scope>(size))
            17 -> return (arrayOfNulls<Status>(size))
            18 -> return (arrayOfNulls<TelemetryData>(size))
            19 -> return (arrayOfNulls<MethodInvocation>(size))
            20 -> return (arrayOfNulls<zat>(size))
            21 -> return (arrayOfNulls<zav>(size))
            22 -> return (arrayOfNulls<RootTelemetryConfiguration>(size))
            23 -> return (arrayOfNulls<zzj>(size))
            24 -> return (arrayOfNulls<ConnectionTelemetryConfiguration>(size))
            25 -> return (arrayOfNulls<GetServiceRequest>(size))
            26 -> return (arrayOfNulls<ConnectionResult>(size))
            27 -> return (arrayOfNulls<Feature>(size))
            28 -> return (arrayOfNulls<zaa>(size))

            else -> {
                return arrayOfNulls<zag>(size)
            }
        }
    }

    companion object {
        /**
         * Writes a GetServiceRequest in the tagged layout that branch 25 of createFromParcel
         * reads: fields 1 through 15 in ascending order, with no field 9. The value returned by
         * ResultKt.zza(parcel, 20293) is passed to ResultKt.zzb at the end, so every field write
         * must happen between those two calls.
         */
        @JvmStatic
        fun zza(data: GetServiceRequest, parcel: Parcel, flags: Int) {
            val start = ResultKt.zza(parcel, 20293)

            val version = data.zzc_2
            // Each int field writes its header through ResultKt.zzc with its field number and 4,
            // followed by the raw int, so a header and its value must stay adjacent.
            ResultKt.zzc(parcel, 1, 4)
            parcel.writeInt(version)

            val callingPid = data.zzd
            ResultKt.zzc(parcel, 2, 4)
            parcel.writeInt(callingPid)

            val callingUid = data.zze
            ResultKt.zzc(parcel, 3, 4)
            parcel.writeInt(callingUid)

            val packageName = data.zzf
            ResultKt.writeString(parcel, 4, packageName)


            val callback = data.zzg
            // A null callback writes nothing for field 5, so the reader keeps its null default. A
            // non-null callback is wrapped in its own ResultKt.zza and ResultKt.zzb pair, like the
            // object as a whole.
            if (callback != null) {
                val header = ResultKt.zza(parcel, 5)
                parcel.writeStrongBinder(callback)
                ResultKt.zzb(parcel, header)
            }


            val scopes = data.zzh
            // The caller's flags are forwarded to the typed-array and parcelable writers.
            ResultKt.writeTypedArray(parcel, 6, scopes, flags)

            val extras = data.zzi
            ResultKt.writeBundle(parcel, 7, extras)

            val account = data.zzj
            ResultKt.writeParcelable(parcel, 8, account, flags)

            val apiFeatures = data.zzk
            // Field 10 carries apiFeatures and field 11 carries features, matching the reader's
            // assignments.
            ResultKt.writeTypedArray(parcel, 10, apiFeatures, flags)

            val features = data.zzl
            ResultKt.writeTypedArray(parcel, 11, features, flags)


            val forced = data.zzm
            ResultKt.zzc(parcel, 12, 4)
            // Booleans are written as int 1 or 0 after the same header form used for the int
            // fields around them.
            parcel.writeInt(if (forced) 1 else 0)

            // The reader stores field 13 in its limit variable.
            val maxAutoSigninLimit = data.zzn
            ResultKt.zzc(parcel, 13, 4)
            parcel.writeInt(maxAutoSigninLimit)

            val isAndroidAuthClientEnabled = data.zzo
            ResultKt.zzc(parcel, 14, 4)
            // The reader stores field 14 in its allowNonSdk variable.
            parcel.writeInt(if (isAndroidAuthClientEnabled) 1 else 0)


            val attributionTag = data.zzp
            ResultKt.writeString(parcel, 15, attributionTag)

            // This must run after the last field, because it closes the object using the value
            // from the opening call.
            ResultKt.zzb(parcel, start)
        }
    }
}
