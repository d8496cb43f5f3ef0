/*
 * Switches alpha-build behaviour and certificate pinning from a signed JWT. A deep link with host
 * "set" stores its token parameter in shared preferences without verifying it.
 * setDebugModeIfNeeded later verifies the token against an embedded EC public key. Debug mode is
 * enabled only when the signature holds, application_id equals this package, debug_mode is true
 * and the expiration is still ahead.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts

import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * This is a debugging feature used to set debug features on and off. Only signed debug mode JSON
 * web-tokens can enable debug mode.
 */
@SuppressLint("ApplySharedPref")
object DebugMode {
    init {
        // Registers SpongyCastle once when the object initialises; the "SC" provider lookup in
        // ecPubKeyFromString relies on this.
        Security.addProvider(BouncyCastleProvider())
    }

    data class DebugModeSettings(val expirationDate: Date,
                                 val debugModeEnabled: Boolean,
                                 val applicationId: String) {
        companion object {
            /**
             * A missing claim or a wrong type makes a cast or the non-null expiration parameter
             * throw, so the result is null after logging.
             */
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                return try {
                    DebugModeSettings(
                            jwt.payload.expiration,
                            jwt.payload["debug_mode"] as Boolean,
                            jwt.payload["application_id"] as String
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }
        }
    }

    /**
     * A bad signature, a malformed token or an unusable key is logged and gives null.
     */
    private fun decodeJwt(publicKeyBase64: String, jwt: String): Jws<Claims>? {
        return try {
            Jwts.parser().verifyWith(ecPubKeyFromString(publicKeyBase64)).build().parseSignedClaims(jwt)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    private fun ecPubKeyFromString(publicKeyBase64: String): ECPublicKey {
        val factory = KeyFactory.getInstance("ECDSA", "SC")

        val keySpecBase64 = publicKeyBase64
        val keySpecBytes = Base64.decode(keySpecBase64, Base64.DEFAULT)
        val keySpecx509 = X509EncodedKeySpec(keySpecBytes)

        return factory.generatePublic(keySpecx509) as ECPublicKey
    }

    @JvmStatic
    fun didReceiveJwt(sharedPrefs: SharedPreferences, openIntent: Intent): Boolean =
            saveDebugModeSettingsFromIntent(openIntent, sharedPrefs)

    private fun saveDebugModeSettingsFromIntent(intent: Intent, sharedPrefs: SharedPreferences): Boolean {
        val data = intent.data ?: return false

        val host = data.host ?: return false

        // We only care about certain intents
        if (host != "set") {
            return false
        }

        // This query parameter should always be present for the relevant tokens
        val token = data.getQueryParameter("token") ?: return false

        // Saving the token will allow us to load the configuration from it at next launch
        sharedPrefs.edit().putString("DebugMode.jwt", token).commit()

        return true
    }

    internal fun decodeDebugModeSettings(context: Context, jwt: String?): DebugModeSettings? {
        jwt ?: return null

        val drtsPublicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\n" +
                "MT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA=="

        val jwtCandidate = decodeJwt(drtsPublicKey, jwt) ?: return null

        val settings = DebugModeSettings.from(jwtCandidate)

        // Settings issued for another package id are rejected.
        return if (settings?.applicationId == context.packageName) settings else null
    }

    fun setDebugModeIfNeeded(context: Context, sharedPreferences: SharedPreferences) {
        val settings = decodeDebugModeSettings(context, sharedPreferences.getString("DebugMode.jwt", null))

        var isDebugMode = settings?.debugModeEnabled ?: false

        // Without settings the expiry is 0, which is never later than now, so debug mode stays
        // off. Example: debug_mode true with an expiry an hour ahead enables it; an expiry a
        // second ago does not.
        val expirationDate = settings?.expirationDate?.time ?: 0

        isDebugMode = isDebugMode && (expirationDate > Date().time)

        // Both switches are set on every call, so a missing, invalid or expired token turns them
        // off again.
        AlphaBuildSettings.setAlphaBuild(isDebugMode)
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(isDebugMode)
    }
}
