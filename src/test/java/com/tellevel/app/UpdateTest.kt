/*
 * Tests the update path: the manifest parser and its signature check, the size, checksum and
 * signer checks on a download before any installer session, checks started by hand, by
 * UpdateWorker and at MainActivity start, and InstallReceiver's handling of installer results.
 * Manifests are signed with an EC key pair made for each test instance and checked against its
 * public key; called without one, verifyManifest uses a pinned key that this pair never matches.
 */
package com.tellevel.app

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.tellevel.app.data.Prefs
import com.tellevel.app.update.AppUpdate
import com.tellevel.app.update.AvailableUpdate
import com.tellevel.app.update.InstallReceiver
import com.tellevel.app.update.UpdateWorker
import com.tellevel.app.update.newerThan
import com.tellevel.app.update.parseManifest
import com.tellevel.app.update.signedMessage
import com.tellevel.app.update.verify
import com.tellevel.app.update.verifyManifest
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** App updates: the manifest and download checks, and the checks a user or the app starts. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val origin = Site.origin
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 256-bit EC keys, matching the SHA256withECDSA signatures made in signed().
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val apk = "package bytes".toByteArray()
    /**
     * Lowercase hex of the SHA-256 of the 13 bytes in apk.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * The size is apk's true length; sig stays empty until signed() fills it.
     */
    private val update = AvailableUpdate(6, "0.2.4", "https://example.test/app.apk", sha, apk.size.toLong(), "")
    private val refusedSig = "The update manifest's signature does not verify, so it was refused."

    /**
     * Signs signedMessage of the given update, so an update changed afterwards, such as
     * versionCode 6 to 7 below, no longer verifies.
     */
    private fun signed(u: AvailableUpdate) = u.copy(
        sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(signedMessage(u).toByteArray())
            Base64.getEncoder().encodeToString(sign())
        },
    )

    /**
     * Runs the block, requires an IOException and returns its message for comparison.
     */
    private fun refusal(block: () -> Unit) = assertThrows(IOException::class.java, block).message

    @Test
    fun onlyAnHttpsManifestSignedByTheTrustedKeyPasses() {
        val good = signed(update)
        verifyManifest(good, publicKey)
        // The same checksum in capitals still passes, so its case does not matter.
        verifyManifest(good.copy(sha256 = sha.uppercase()), publicKey)
        assertEquals(refusedSig, refusal { verifyManifest(good.copy(versionCode = 7), publicKey) })
        assertEquals(refusedSig, refusal { verifyManifest(good) }) // the pinned key never trusts ours
        // Never signed: the empty sig gets its own message.
        assertEquals("The update manifest is not signed, so it was refused.", refusal { verifyManifest(update, publicKey) })
        // An http download is refused even when the signature is good.
        assertEquals(
            "The update manifest points at an insecure download, so it was refused.",
            refusal { verifyManifest(signed(update.copy(url = "http://example.test/app.apk")), publicKey) },
        )
    }

    @Test
    fun parseManifestNeedsVersionDownloadAndChecksumAndOnlyNewerIsOffered() {
        val u = parseManifest("""{"version_code":6,"url":"https://x/a.apk","sha256":"ab"}""")
        // A missing version name and size come back as an empty string and -1, and sig as empty.
        assertEquals(AvailableUpdate(6, "", "https://x/a.apk", "ab", -1, ""), u)
        assertEquals("The update manifest names no version.", refusal { parseManifest("""{"url":"u","sha256":"ab"}""") })
        assertEquals("The update manifest names no download.", refusal { parseManifest("""{"version_code":6,"sha256":"ab"}""") })
        assertEquals("The update manifest has no checksum.", refusal { parseManifest("""{"version_code":6,"url":"u"}""") })
        // An update is offered only when its code is above the installed one: 6 over 5 is, 6 over
        // 6 is not.
        assertEquals(u, newerThan(u, 5))
        assertNull(newerThan(u, 6))
    }

    @Test
    fun theDownloadIsRefusedOnSizeChecksumOrSignerBeforeAnyInstallerSession() {
        verify(apk, update)
        // A size of -1, as parseManifest gives when none is published, skips the length check.
        verify(apk, update.copy(size = -1))
        // apk is 13 bytes, so expecting 14 reports a short download.
        assertEquals("The download is 13 bytes, expected 14: it was cut short.", refusal { verify(apk, update.copy(size = 14)) })
        assertEquals(
            "The download does not match the published checksum, so it was not installed.",
            refusal { verify(apk, update.copy(sha256 = sha.reversed())) },
        )
        assertEquals(
            "The download is not a valid app package, so it was not installed.",
            refusal { AppUpdate.verifySigner(ctx, apk, update) },
        )
        // The site's address is http, so downloadAndInstall refuses it as insecure and no
        // installer session may exist afterwards.
        val fromSite = update.copy(url = "$origin/app/tellevel-0.2.4.apk", size = -1, sha256 = "00")
        assertTrue(refusal { runBlocking { AppUpdate.downloadAndInstall(ctx, fromSite) } }!!.contains("insecure"))
        assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun checksAgainstTheSiteGiveTheCodesMessagesAndTheWorkerNotifiesNothing() {
        // The site's manifest is signed with its own generated key, so checkForNewer refuses it,
        // the worker asks for a retry and notifiedUpdateCode stays 0.
        assertEquals(refusedSig, refusal { runBlocking { AppUpdate.checkForNewer(ctx) } })
        assertEquals(Result.retry(), runBlocking { TestListenableWorkerBuilder<UpdateWorker>(ctx).build().doWork() })
        assertEquals(0, Prefs(ctx).notifiedUpdateCode)
        // A path under the origin that the site does not serve turns the site's 404 into the
        // message.
        System.setProperty("tellevel.origin", "$origin/nowhere")
        try {
            assertEquals("Could not check for updates (HTTP 404).", refusal { runBlocking { AppUpdate.checkForNewer(ctx) } })
        } finally {
            System.setProperty("tellevel.origin", origin)
        }
    }

    @Test
    fun theStartChecksOnlyWithAutoUpdateOnAndSixHoursGone() {
        // The start check needs autoUpdate on and an old enough last check: one hour ago leaves
        // the time alone, seven hours ago renews it, and with autoUpdate off even a time of 0
        // stays.
        val prefs = Prefs(ctx)
        val hour = 60 * 60 * 1000L
        val recent = System.currentTimeMillis() - hour
        prefs.lastUpdateCheck = recent
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(recent, prefs.lastUpdateCheck)
        prefs.lastUpdateCheck = recent - 6 * hour
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(prefs.lastUpdateCheck > recent)
        prefs.autoUpdate = false
        prefs.lastUpdateCheck = 0
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, prefs.lastUpdateCheck)
    }

    @Test
    fun anInstallUpdateIntentChecksAtOnceAndShowsTheRefusal() {
        // A fresh check time rules out the start check, so only the extra can start one; the loop
        // waits up to 100 × 50 ms for its toast.
        Prefs(ctx).lastUpdateCheck = System.currentTimeMillis()
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("install_update", true)).setup()
        repeat(100) {
            if (ShadowToast.getTextOfLatestToast() == null) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(refusedSig, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theInstallerResultAsksTheUserToConfirmOrReportsTheFailure() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun deliver(status: Int, extras: Intent.() -> Unit) {
            InstallReceiver.pendingIntent(ctx).send(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Pending user action must start the confirm intent carried in EXTRA_INTENT; a failure
        // shows a toast with the installer's status message.
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(ctx).nextStartedActivity.action)
        deliver(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE") }
        assertEquals("Update failed: INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast())
    }
}
