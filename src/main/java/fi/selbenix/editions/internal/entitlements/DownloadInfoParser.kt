/*
 * Turns an entitlement JSON response into a DownloadInfo. It keeps JSON that can't be read apart
 * from JSON that is missing required fields, and gives each its own result case.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONObject

internal object DownloadInfoParser {
    /**
     * InvalidEntitlement means the JSON parsed but required fields were absent or out of range;
     * ParsingFailed means an exception was thrown anywhere in parse.
     */
    internal sealed class Result {
        data class Ok(val downloadInfo: DownloadInfo) : Result()
        object InvalidEntitlement : Result()
        object ParsingFailed : Result()
    }

    fun parse(json: String): Result {
        try {
            // Malformed JSON throws here, so it ends up as ParsingFailed.
            val obj = JSONObject(json)

            val archiveUrlString = obj.optStringOrNull("archive_url")
            val metadataUrlString = obj.optStringOrNull("metadata_url")
            val variantName = obj.optStringOrNull("variant_name")
            // optInt yields 0 for a missing or non-numeric key, and the range check below rejects
            // 0.
            val metadataVersion = obj.optInt("metadata_version")
            // The JSON key package_version feeds archiveVersion, and source_iv below feeds dataIv.
            val archiveVersion = obj.optInt("package_version")
            val iv = obj.optStringOrNull("iv")
            val decryptKey = obj.optStringOrNull("key")
            val dataIv = obj.optStringOrNull("source_iv")

            // Both URLs, the key, at least one IV and positive versions are required
            if (archiveUrlString == null || metadataUrlString == null || decryptKey == null || (iv == null && dataIv == null) || metadataVersion < 1 || archiveVersion < 1) return Result.InvalidEntitlement

            // A URL string that passed the null check but is malformed throws in the URL
            // constructor, so it is reported as ParsingFailed and not as InvalidEntitlement.
            return Result.Ok(
                DownloadInfo(
                    archiveUrl = URL(archiveUrlString),
                    metadataUrl = URL(metadataUrlString),
                    variantName = variantName,
                    metadataVersion = metadataVersion,
                    archiveVersion = archiveVersion,
                    iv = iv,
                    decryptKey = decryptKey,
                    dataIv = dataIv,
                )
            )
        } catch (e: Exception) {
            Log.error(e)
            return Result.ParsingFailed
        }
    }
}
