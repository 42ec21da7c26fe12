/*
 * Checks OtaController's rules directly, with no screen involved: which manifest channel a check
 * returns and whether it is forced, how a check reports failure, what download-and-install
 * refuses, and how OtaInstallReceiver reacts to installer statuses. Each test writes its manifest
 * JSON into the folder that the local server publishes under "ota/", so the check reads it over
 * HTTP exactly as it would in use. The installed version these cases assume is 76.
 */
package com.fenlerex.plugin.ota

import android.content.Intent
import android.content.pm.PackageInstaller
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.ota.OtaController.CheckResult
import com.fenlerex.plugin.ota.OtaController.InstallResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules job 28 rests on: which channel is offered and when it is forced, the check's failures, the install refusals, the receiver's branches. */
@RunWith(RobolectricTestRunner::class)
class OtaRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Files written here are served at otaBase plus the same name, which is how manifest()
     * publishes a test's JSON.
     */
    private val otaData = File("target/standin/server-data/ota")
    private lateinit var otaBase: String

    @Before
    fun setUp() {
        // The server is started before each test and its base URL is taken fresh, so URLs never
        // carry over from an earlier test.
        otaBase = Host.startServer().baseUrl() + "ota/"
    }

    private fun manifest(name: String, json: String): String {
        File(otaData, name).writeText(json)
        return otaBase + name
    }

    @Test
    fun stableChannelIsPickedElseTheFirstAndForcedBelowMinVersion() {
        // Beta carries the higher version, 90, yet stable at 77 is the channel returned.
        val both = manifest("both.json", """{"channels":{"beta":{"version":90,"apkUrl":"b.apk"},
            "stable":{"version":77,"apkUrl":"sub/s.apk","minVersion":77}}}""")
        val r = OtaController(app).checkForUpdate(both) as CheckResult.Available
        assertEquals(77, r.channel.version)
        assertEquals(otaBase + "sub/s.apk", r.channel.apkUrl) // relative to the manifest
        assertTrue(r.force) // installed 76 < minVersion 77

        // Without a stable channel the first one, beta at 90, is offered; its minVersion 76 equals
        // the installed 76, so the update stays optional.
        val other = manifest("other.json", """{"channels":{"beta":{"version":90,"apkUrl":"b.apk","minVersion":76}}}""")
        val o = OtaController(app).checkForUpdate(other) as CheckResult.Available
        assertEquals(90, o.channel.version)
        assertFalse(o.force) // 76 is not below 76
    }

    @Test
    fun checkFailsWithoutThrowing() {
        val ctrl = OtaController(app)
        // Every failure comes back as CheckResult.Failed rather than a thrown exception: a 404, an
        // empty channel map, a channel without apkUrl, a body that is not JSON, and a port with no
        // listener.
        assertEquals("HTTP 404", (ctrl.checkForUpdate(otaBase + "missing.json") as CheckResult.Failed).message)
        assertTrue(ctrl.checkForUpdate(manifest("empty.json", """{"channels":{}}""")) is CheckResult.Failed)
        assertTrue(ctrl.checkForUpdate(manifest("nourl.json", """{"channels":{"stable":{"version":80}}}""")) is CheckResult.Failed)
        assertTrue(ctrl.checkForUpdate(manifest("text.json", "not json")) is CheckResult.Failed)
        assertTrue(ctrl.checkForUpdate("http://127.0.0.1:1/manifest.json") is CheckResult.Failed)
    }

    @Test
    fun installRefusals() {
        val ctrl = OtaController(app)
        val apk = File(otaData, "app-77.apk")
        val ch = OtaChannel(version = 77, apkUrl = otaBase + "app-77.apk", sizeBytes = apk.length())

        // Permission is checked before any download, and the refusal is the shared
        // NeedInstallPermission object, hence assertSame.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertSame(InstallResult.NeedInstallPermission, ctrl.downloadAndInstall(ch) {})

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A declared size one byte over the real file is refused, and the message names the size.
        val wrongSize = ctrl.downloadAndInstall(ch.copy(sizeBytes = apk.length() + 1)) {} as InstallResult.Failed
        assertTrue(wrongSize.message, wrongSize.message.contains("大小"))
        val missing = ctrl.downloadAndInstall(ch.copy(apkUrl = otaBase + "gone.apk")) {}
        assertTrue(missing is InstallResult.Failed)
        // None of these refusals leaves a PackageInstaller session open.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun receiverBranches() {
        val receiver = OtaInstallReceiver()
        // The cache folder exists before each delivery so the test can see whether the receiver
        // deletes it; it survives every case below.
        File(app.cacheDir, "ota").mkdirs()
        fun status(s: Int) = Intent(OtaInstallReceiver.ACTION_INSTALL_COMPLETE).putExtra(PackageInstaller.EXTRA_STATUS, s)

        receiver.onReceive(app, Intent("other.ACTION").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertTrue(File(app.cacheDir, "ota").exists()) // other actions are ignored

        // An aborted install is the user's cancel and shows nothing; idleFor first lets any posted
        // toast appear.
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_ABORTED))
        Host.idleFor(100)
        assertNull(ShadowToast.getTextOfLatestToast()) // the user cancelled: no toast

        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "签名不一致"))
        Host.idleFor(100)
        assertEquals("安装失败：签名不一致", ShadowToast.getTextOfLatestToast())
        // Without EXTRA_STATUS_MESSAGE the toast falls back to the numeric status code.
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_STORAGE))
        Host.idleFor(100)
        assertEquals("安装失败：错误码 ${PackageInstaller.STATUS_FAILURE_STORAGE}", ShadowToast.getTextOfLatestToast())
        assertTrue(File(app.cacheDir, "ota").exists())
    }
}
