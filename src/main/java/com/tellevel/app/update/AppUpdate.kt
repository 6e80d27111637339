/*
 * Checks a signed update manifest and installs the APK it names through PackageInstaller.
 * checkForNewer fetches the manifest, parses it, verifies its signature and compares its
 * versionCode with the installed one. downloadAndInstall then fetches the APK into memory and runs
 * three checks in order: the manifest, then the checksum, then the signer. No install session is
 * opened until all three pass. The APK stays in one byte array from download to commit, and every
 * failure surfaces as an IOException with a readable message.
 */
package com.tellevel.app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.tellevel.app.BuildConfig
import com.tellevel.app.data.Api
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks for and installs an app update.
 */
object AppUpdate {

    /** The manifest describing the latest release. */
    val manifestUrl: String get() = Api.origin + "/app/latest.json"

    /** The versionCode of the APK installed on this device, or this build's own if it cannot be read. */
    fun installedVersionCode(ctx: Context): Int = try {
        // The long versionCode is cut to Int so it is compared on the same scale as the manifest's
        // Int version_code.
        @Suppress("DEPRECATION")
        PackageInfoCompat.getLongVersionCode(
            ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        ).toInt()
    } catch (_: Exception) {
        BuildConfig.VERSION_CODE
    }

    /**
     * Fetches and verifies the published manifest, and returns the update if
     * it is newer than what is installed, else null.
     *
     * Throws on network failure and on a manifest that is unsigned, badly
     * signed, or pointing at a download that is not HTTPS.
     */
    suspend fun checkForNewer(ctx: Context): AvailableUpdate? = withContext(Dispatchers.IO) {
        val conn = URL(manifestUrl).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", Api.userAgent)
            val code = conn.responseCode
            // Non-2xx statuses throw before the body is read; for example, 503 gives the busy-site
            // message and 404 gives "HTTP 404".
            if (code !in 200..299) throw refusal(code, "check for updates")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val update = parseManifest(body)
            // Verification runs before the version comparison, so a badly signed manifest throws
            // even when it is not newer.
            verifyManifest(update)
            // Only a strictly greater versionCode is returned, so 12 against installed 11 yields
            // the update and 11 against 11 yields null.
            newerThan(update, installedVersionCode(ctx))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Downloads the update, verifies the manifest signature, the checksum and
     * the APK's signer, and commits the install through [InstallReceiver].
     * Every byte is checked before the session is committed.
     */
    suspend fun downloadAndInstall(ctx: Context, u: AvailableUpdate) {
        withContext(Dispatchers.IO) {
            val conn = URL(u.url).openConnection() as HttpURLConnection
            val apk = try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 60_000
                val code = conn.responseCode
                if (code !in 200..299) throw refusal(code, "download the update")
                // The buffer is presized to the announced size, or 8 MiB when size is -1
                // (unknown); it still grows if the body is larger.
                val sink = ByteArrayOutputStream(
                    (if (u.size > 0) u.size else 8L * 1024 * 1024).toInt()
                )
                conn.inputStream.use { it.copyTo(sink) }
                sink.toByteArray()
            } finally {
                conn.disconnect()
            }

            // The manifest is checked again because this method accepts any AvailableUpdate, not
            // only one returned by checkForNewer.
            verifyManifest(u)
            // A throw from any of these three checks stops before a session is created, so a
            // rejected APK never reaches the installer.
            verify(apk, u)
            verifySigner(ctx, apk, u)

            val pi = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // This flag exists only from API 31, so older releases keep the default
                // user-action behaviour.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // The install result is delivered asynchronously to InstallReceiver's IntentSender,
            // and use closes the session after commit.
            pi.openSession(pi.createSession(params)).use { session ->
                session.openWrite("tellevel", 0, apk.size.toLong()).use { out ->
                    out.write(apk)
                    session.fsync(out)
                }
                session.commit(InstallReceiver.pendingIntent(ctx).intentSender)
            }
        }
    }

    /**
     * The candidate APK is parsed before install and its package, version
     * and signing certificates are compared with the running app's.
     */
    @Suppress("DEPRECATION")
    internal fun verifySigner(ctx: Context, apk: ByteArray, u: AvailableUpdate) {
        // PackageManager reads the APK by path, and the update is held in
        // memory until commit, so it has to be staged on disk first.
        val staged = File(ctx.cacheDir, "update-check.apk")
        try {
            staged.writeBytes(apk)
            val pm = ctx.packageManager
            val candidate = pm.getPackageArchiveInfo(staged.path, signingFlags())
                ?: throw IOException("The download is not a valid app package, so it was not installed.")
            if (candidate.packageName != ctx.packageName) {
                throw IOException("The download is a different app (${candidate.packageName}), so it was not installed.")
            }
            // The parsed versionCode must equal the manifest's exactly, so a signed manifest
            // cannot announce one version and deliver another.
            if (PackageInfoCompat.getLongVersionCode(candidate).toInt() != u.versionCode) {
                throw IOException("The download is not the version the update announced, so it was not installed.")
            }
            // Compared against the installed app's own certificates.
            val ours = pm.getPackageInfo(ctx.packageName, signingFlags()).certDigests()
            val theirs = candidate.certDigests()
            // The sets are compared whole: an empty set on our side refuses, and any extra or
            // missing digest in the candidate refuses too.
            if (ours.isEmpty() || theirs != ours) {
                throw IOException("The download is not signed by Super Weapon News, so it was not installed.")
            }
        } finally {
            staged.delete()
        }
    }

    /**
     * Turns a package's signing certificates into a set of lowercase hex SHA-256 digests. From API
     * 28 it reads apkContentsSigners when there are several signers, and otherwise the certificate
     * history. Earlier releases use signatures. A missing field yields an empty set.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.certDigests(): Set<String> {
        val sigs: Array<Signature> = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                val si = signingInfo ?: return emptySet()
                if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
            }
            else -> signatures ?: return emptySet()
        }
        val sha = MessageDigest.getInstance("SHA-256")
        return sigs.map { s ->
            sha.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    @Suppress("DEPRECATION")
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    /**
     * A 5xx status reads as a busy or restarting site; anything else
     * reports the status code.
     */
    private fun refusal(code: Int, what: String) = when {
        // Every code from 500 upward takes this message, so a 502 and a 503 read the same.
        code >= 500 -> IOException("Could not $what: the site is busy or restarting. Try again in a minute.")
        else -> IOException("Could not $what (HTTP $code).")
    }
}
