/*
 * Drives the update flow through real screens: the automatic check on the project list, the
 * long-press entries on the login hotspot and the project header logo, the update prompt, the
 * download into cache/ota, the PackageInstaller session and the installer's status broadcast.
 * Tests point the check at manifests on the local server, either through the hy_ota preference or
 * by typing a URL into the manual dialog that a long press opens. Install permission is granted in
 * setUp and withdrawn only by the test that needs it refused. The cache/ota folder is the shared
 * evidence: it holds the downloaded apk, and each test checks that it is gone once the flow ends,
 * whether by success, failure or refusal.
 */
package com.fenlerex.plugin.ota

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.ui.login.LoginActivity
import com.fenlerex.plugin.ui.project.ProjectListActivity
import com.fenlerex.plugin.utils.TextUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 28 (OTA) against the back-end's ota/ folder: the automatic check, the two manual entries, prompt, download, install hand-off and result. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val otaData = File("target/standin/server-data/ota")
    private lateinit var otaBase: String

    @Before
    fun setUp() {
        // Stopped before the server starts, so a loop left running from another test cannot check
        // against this test's server.
        OtaAutoUpdater.stop()
        otaBase = Host.startServer().baseUrl() + "ota/"
        // Granted by default; the settings-page test turns it off again.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /** The auto-check loop is process-wide: it must not outlive this test's activity. */
    @After
    fun tearDown() = OtaAutoUpdater.stop()

    @Test
    fun autoCheckOffersUpdateDownloadsAndHandsToInstaller() {
        // commit() writes synchronously, so the URL is stored before the activity's automatic
        // check reads it.
        app.getSharedPreferences("hy_ota", Context.MODE_PRIVATE).edit()
            .putString("manifest_url", otaBase + "manifest.json").commit()
        signIn()
        Robolectric.buildActivity(ProjectListActivity::class.java).setup()
        // The automatic check gets up to 20 seconds of looper time, and then the test polls for
        // its prompt.
        Host.idleFor(20_000)
        Host.waitFor { dialogWith("1.2.4.0 (77)") != null }
        // The prompt names the offered build as its version name followed by the version code in
        // parentheses.
        val prompt = dialogWith("1.2.4.0 (77)")!!
        assertTrue(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isShown) // not forced: "skip" offered
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The test waits for this toast before it inspects the downloaded file and the installer
        // session.
        Host.waitFor { ShadowToast.showedToast(app.getString(R.string.hy_ota_confirm_install)) }

        val apk = File(app.cacheDir, "ota/update.apk")
        // The cached file matches, byte for byte, the apk that the server published.
        assertTrue(apk.readBytes().contentEquals(File(otaData, "app-77.apk").readBytes()))
        val sessions = app.packageManager.packageInstaller.allSessions
        assertEquals(1, sessions.size)

        // The system asks the user to confirm, then reports success to OtaInstallReceiver.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // PENDING_USER_ACTION carries the system's confirm intent; the receiver has to start it,
        // and from a non-activity context that needs FLAG_ACTIVITY_NEW_TASK.
        sendStatus(sessions[0].sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        sendStatus(sessions[0].sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // Success removes the whole cache/ota folder, apk included.
        assertFalse(File(app.cacheDir, "ota").exists())
    }

    @Test
    fun hotspotOnLoginChecksEditedUrlAndIsUpToDate() {
        // Version 76 matches the installed build, so the check reports the app as up to date
        // instead of offering an update.
        File(otaData, "same.json").writeText("""{"channels":{"stable":{"version":76,"versionName":"1.2.3.0","apkUrl":"app-77.apk"}}}""")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(OtaAutoUpdater.manifestUrl(app).startsWith("https://")) // the default is fetched over TLS
        login.findViewById<View>(R.id.hot_ota).performLongClick()
        // The long press on the login hotspot opened the manual dialog; this fills in its URL and
        // starts the check.
        checkWithUrl(otaBase + "same.json")

        Host.waitFor { ShadowToast.showedToast(app.getString(R.string.hy_ota_up_to_date, "1.2.3.0", 76)) }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.hy_ota_checking)))
        // The URL typed into the dialog is saved and becomes the one that later checks use.
        assertEquals(otaBase + "same.json", OtaAutoUpdater.manifestUrl(app))
    }

    private fun badSha256Manifest() {
        val apk = File(otaData, "app-77.apk")
        // The size is the real file's, so only the digest can fail; the test expects this digest
        // not to match, and minVersion 77 makes the update forced.
        File(otaData, "bad.json").writeText("""{"channels":{"stable":{"version":77,"versionName":"1.2.4.0","apkUrl":"app-77.apk",
            "sizeBytes":${apk.length()},"sha256":"${"0".repeat(64)}","minVersion":77}}}""")
    }

    @Test
    fun headerLogoForcedUpdateWithWrongSha256Fails() {
        badSha256Manifest()
        signIn()
        val projects = Robolectric.buildActivity(ProjectListActivity::class.java).setup().get()
        projects.findViewById<View>(R.id.iv_logo).performLongClick()
        checkWithUrl(otaBase + "bad.json")

        Host.waitFor { dialogWith(app.getString(R.string.hy_ota_force_prefix)) != null }
        val prompt = dialogWith(app.getString(R.string.hy_ota_force_prefix))!!
        // A forced prompt cannot be cancelled by the back key or an outside tap, and it hides its
        // negative button.
        assertFalse(shadowOf(prompt).isCancelable)
        assertFalse(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isShown) // forced: no "skip"
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The digest mismatch is reported in a dialog that mentions SHA-256, after which no
        // session exists and the download is gone.
        Host.waitFor { dialogWith("SHA-256") != null }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        assertFalse(File(app.cacheDir, "ota").exists())
    }

    @Test
    fun aScreenClosedDuringTheDownloadIsShownNoFailure() {
        badSha256Manifest()
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.hot_ota).performLongClick()
        checkWithUrl(otaBase + "bad.json")
        Host.waitFor { dialogWith(app.getString(R.string.hy_ota_force_prefix)) != null }
        dialogWith(app.getString(R.string.hy_ota_force_prefix))!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Right after the tap, the latest dialog is the download progress dialog.
        val progress = ShadowDialog.getLatestDialog()
        // Destroying the screen mid-download must close the progress dialog and suppress the
        // failure dialog that would follow, while the cache is still cleaned.
        screen.pause().stop().destroy()
        Host.waitFor { !progress.isShowing }
        Host.idleFor(100)
        assertEquals(null, dialogWith("SHA-256"))
        assertFalse(File(app.cacheDir, "ota").exists())
    }

    @Test
    fun updateWithoutInstallPermissionLeadsToTheSettingsPage() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.hot_ota).performLongClick()
        checkWithUrl(otaBase + "manifest.json")
        Host.waitFor { dialogWith("1.2.4.0 (77)") != null }
        dialogWith("1.2.4.0 (77)")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        // Without the permission, accepting the update leads to a dialog explaining it instead of
        // a download; its positive button opens system settings.
        dialogWith(app.getString(R.string.hy_ota_perm_msg))!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        val settings = shadowOf(login).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings page is scoped to this app through a package: URI.
        assertEquals("package:" + app.packageName, settings.dataString)
        assertFalse(File(app.cacheDir, "ota").exists()) // nothing downloaded
    }

    /** Types [url] into the manual dialog's field and taps "check now". */
    private fun checkWithUrl(url: String) {
        Host.idleFor(100)
        val dialog = dialogWith(app.getString(R.string.hy_ota_manual_msg, "1.2.3.0", 76))!!
        // The field has no known id, so it is found by walking the dialog's view tree.
        findEdit(dialog.window!!.decorView)!!.setText(url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun signIn() {
        val repo = (app as PluginApplication).projectRepository
        // Logs in through the app's own repository with the encoded password, then saves the
        // session id so the signed-in screens open as they would for a real user.
        val r = runBlocking { repo.login(LoginRequest(Host.USER, TextUtils.encodePassword(Host.PASSWORD))) }
        TokenManager(app).saveToken(r.data!!.sessionId!!)
    }

    /** Delivers an installer status to the status receiver the app gave the session at commit. */
    private fun sendStatus(sessionId: Int, status: Intent) {
        // Robolectric's shadow of the session keeps the IntentSender passed at commit in a private
        // field, which is read here by reflection.
        val session = Shadow.extract<Any>(app.packageManager.packageInstaller.openSession(sessionId))
        val receiver = session.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(session) as IntentSender
        // Sending through that IntentSender reaches OtaInstallReceiver as the system's broadcast
        // would; idleFor lets the receiver run.
        receiver.sendIntent(app, 0, status, null, null)
        Host.idleFor(100)
    }

    /**
     * Returns the newest showing AlertDialog whose message contains text, or null when none does.
     */
    private fun dialogWith(text: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true }

    /**
     * Searches depth-first and returns the first EditText it meets.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }
}
