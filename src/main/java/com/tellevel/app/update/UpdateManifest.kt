/*
 * Parses the update manifest JSON into AvailableUpdate and rebuilds the exact text its signature
 * covers. It verifies that signature with a pinned EC public key and checks a downloaded APK's
 * size and SHA-256. parseManifest runs first and verifyManifest after it, because the signature is
 * checked over the parsed fields, not the raw JSON.
 */
package com.tellevel.app.update

import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * The public key update manifests are verified against. It can check
 * signatures but never make them.
 */
const val MANIFEST_PUBLIC_KEY =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+/7A/0aSjxo7w8QBX4HjJHiFehHBLgnQ5zyBRfSbaBgdXbUOGh/oVDwwhMuDqhCpE9iA8HcqYm6PmFSgBhxuAg=="

/**
 * Reads the manifest JSON; a missing version, download URL or checksum is
 * refused.
 */
@Throws(IOException::class, JSONException::class)
fun parseManifest(json: String): AvailableUpdate {
    val obj = JSONObject(json)
    // A missing or non-integer version_code becomes -1 and is refused, while 0 is accepted.
    val versionCode = obj.optInt("version_code", -1)
    if (versionCode < 0) {
        throw IOException("The update manifest names no version.")
    }
    val url = obj.optString("url")
    if (url.isBlank()) {
        throw IOException("The update manifest names no download.")
    }
    val sha256 = obj.optString("sha256")
    if (sha256.isBlank()) {
        throw IOException("The update manifest has no checksum.")
    }
    // version_name and sig may be empty at this point. size defaults to -1, meaning unknown;
    // verify then skips the length check and signedMessage signs it as -1.
    return AvailableUpdate(
        versionCode,
        obj.optString("version_name"),
        url,
        sha256,
        obj.optLong("size", -1L),
        obj.optString("sig"),
    )
}

/**
 * The message the manifest signature covers, one field per line.
 */
fun signedMessage(u: AvailableUpdate): String = listOf(
    "swn-android-update-v1",
    u.versionCode,
    u.versionName,
    u.url,
    u.sha256.lowercase(),
    u.size,
).joinToString("\n")

/**
 * Refuses any manifest that does not point at an HTTPS download or is not
 * signed by the pinned key.
 */
@Throws(IOException::class)
fun verifyManifest(
    u: AvailableUpdate,
    publicKeyB64: String = MANIFEST_PUBLIC_KEY,
) {
    // No reason to parse a key to refuse a manifest pointing at http://.
    if (!u.url.startsWith("https://")) {
        throw IOException("The update manifest points at an insecure download, so it was refused.")
    }
    // A blank sig fails here with its own message instead of reaching the generic signature
    // failure below.
    if (u.sig.isBlank()) {
        throw IOException("The update manifest is not signed, so it was refused.")
    }
    val verified = try {
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(publicKeyB64.decodeB64()))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            // The message is encoded as UTF-8, and its checksum line is lowercased, so an
            // uppercase sha256 in the manifest still verifies against a signature made over
            // lowercase.
            update(signedMessage(u).toByteArray())
            // decodeB64 trims whitespace first; an invalid Base64 signature throws and is caught
            // as false.
            verify(u.sig.decodeB64())
        }
    } catch (_: Exception) {
        // A wrong key, a truncated signature, or a malformed key are the same
        // event: the manifest is not something we know to be ours. Say so, once.
        false
    }
    if (!verified) throw IOException("The update manifest's signature does not verify, so it was refused.")
}

/** Standard Base64 alphabet. */
private fun String.decodeB64(): ByteArray = Base64.getDecoder().decode(trim())

/**
 * Whether [u] should be offered to a device running versionCode [installed].
 * Strictly newer, never equal.
 */
fun newerThan(u: AvailableUpdate, installed: Int): AvailableUpdate? =
    if (u.versionCode > installed) u else null

/**
 * Checks the downloaded APK's size and SHA-256 against the manifest before
 * it is committed for install.
 */
@Throws(IOException::class)
fun verify(apk: ByteArray, u: AvailableUpdate) {
    // A negative size skips the length check, so a manifest with size -1 is judged on the hash
    // alone.
    if (u.size >= 0 && apk.size.toLong() != u.size) {
        throw IOException("The download is ${apk.size} bytes, expected ${u.size}: it was cut short.")
    }
    val got = MessageDigest.getInstance("SHA-256").digest(apk)
        .joinToString("") { "%02x".format(it) }
    // The hex comparison ignores case, matching the lowercasing in signedMessage.
    if (!got.equals(u.sha256, ignoreCase = true)) {
        throw IOException("The download does not match the published checksum, so it was not installed.")
    }
}
