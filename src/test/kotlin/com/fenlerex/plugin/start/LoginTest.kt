/*
 * Runs the login screen, its device line, logout and session expiry under Robolectric against the
 * server that Host starts, in a landscape 1024x600 configuration. Each test starts from
 * Screens.reset(). Each test ends by reconnecting the aircraft and stopping the payload interface,
 * so a dropped aircraft or a running pipeline does not leak into the next test. Steps go through
 * the Screens helpers, which wait with Host.idleFor(100) after opening or tapping. Results are
 * read from toasts, the next started activity and the token in TokenManager.
 */
package com.fenlerex.plugin.start

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.start.Screens.aircraft
import com.fenlerex.plugin.start.Screens.app
import com.fenlerex.plugin.start.Screens.open
import com.fenlerex.plugin.start.Screens.started
import com.fenlerex.plugin.start.Screens.tap
import com.fenlerex.plugin.start.Screens.text
import com.fenlerex.plugin.start.Screens.texts
import com.fenlerex.plugin.ui.login.LoginActivity
import com.fenlerex.plugin.ui.project.ProjectListActivity
import com.fenlerex.plugin.utils.TextUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3 (login), 4 (device line) and 5 (logout and session expiry), against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class LoginTest {
    @Before fun setUp() = Screens.reset()

    @After fun tearDown() {
        // Reconnects the aircraft, because deviceLineShowsControllerAndAircraft drops it partway
        // through.
        aircraft(true)
        PipelineObject.stopInterface()
    }

    /**
     * Sets both fields directly, without key events, and passes the password in plain text as the
     * user would type it.
     */
    private fun fill(a: LoginActivity, user: String, password: String) {
        a.findViewById<EditText>(R.id.et_username).setText(user)
        a.findViewById<EditText>(R.id.et_password).setText(password)
    }

    @Test fun signInOpensProjectListAndRemembersAccount() {
        val a = open(LoginActivity::class.java)
        fill(a, Host.USER, Host.PASSWORD)
        // Ticks remember-me so that the second LoginActivity opened below has stored values to
        // prefill.
        a.findViewById<CheckBox>(R.id.cb_remember_me).isChecked = true
        tap(a, R.id.btn_login)
        // Login is asynchronous, so this polls. peekNextStartedActivity does not consume the
        // intent, which lets started(a) still read it below.
        Host.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        Host.idleFor(100)
        assertEquals(ProjectListActivity::class.java.name, started(a))
        assertTrue(a.isFinishing)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        // The !! makes the test fail outright if no token was stored at all.
        assertTrue(TokenManager(app).getToken()!!.isNotEmpty())

        // A fresh LoginActivity instance, so the prefilled fields can only come from what the
        // first sign-in stored.
        val again = open(LoginActivity::class.java)
        assertTrue(again.findViewById<CheckBox>(R.id.cb_remember_me).isChecked)
        assertEquals(Host.USER, text(again, R.id.et_username))
        assertEquals(Host.PASSWORD, text(again, R.id.et_password))
    }

    @Test fun emptyFieldOrWrongPasswordStaysOnLogin() {
        val a = open(LoginActivity::class.java)
        // A password of only spaces is rejected like an empty one. The toast is checked right
        // after the tap, without waiting on the server.
        fill(a, Host.USER, "  ")
        tap(a, R.id.btn_login)
        assertEquals("请输入账号或密码", ShadowToast.getTextOfLatestToast())

        fill(a, Host.USER, "wrong")
        tap(a, R.id.btn_login)
        // Unlike the blank case, this one needs the server's reply, so it polls for that exact
        // toast text.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }
        assertNull(TokenManager(app).getToken())
        assertNull(started(a))
        // Nothing is remembered here because the checkbox was never ticked in this test.
        assertTrue(TokenManager(app).savedUsername == null) // remember me was off
    }

    @Test fun passwordIsSha1Base64WithoutPadding() {
        // A SHA-1 digest is 20 bytes, whose Base64 form is 28 characters ending in one '='. Both
        // expected strings are 27 characters, so the padding must be dropped.
        assertEquals("h0UneRw0Jwx4dIxaU+q40xpSnSD", TextUtils.encodePassword(Host.PASSWORD))
        assertEquals("2jzi7a5bPj4rQo/luVQFkR/UBsp", TextUtils.encodePassword(""))
    }

    @Test fun eyeShowsPasswordAndHotspotOpensUpdateCheck() {
        val a = open(LoginActivity::class.java)
        val pwd = a.findViewById<EditText>(R.id.et_password)
        // Raw inputType values are compared, so any change in the field's flag combination breaks
        // these checks. Each tap on the eye flips between the two values.
        assertEquals(129, pwd.inputType)
        tap(a, R.id.iv_eye)
        assertEquals(145, pwd.inputType)
        assertEquals(1.0f, a.findViewById<View>(R.id.iv_eye).alpha)
        tap(a, R.id.iv_eye)
        assertEquals(129, pwd.inputType)

        // A long press, not a click, on the hotspot opens the manual update dialog. Its title is
        // searched among every text the dialog shows.
        a.findViewById<View>(R.id.hot_ota).performLongClick()
        Host.idleFor(100)
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing && a.getString(R.string.hy_ota_manual_title) in d.texts())
    }

    @Test fun deviceLineShowsControllerAndAircraft() {
        val a = open(LoginActivity::class.java)
        assertEquals(a.getString(R.string.hy_login_device_model, "DJI RC Plus 2", "DJI Matrice 4T"), text(a, R.id.tv_device))
        // When the aircraft drops, the line switches to the format that names only the controller.
        aircraft(false)
        Host.idleFor(100)
        assertEquals(a.getString(R.string.hy_login_device, "DJI RC Plus 2"), text(a, R.id.tv_device))
    }

    @Test fun logoutClearsSessionAndReturnsToLogin() {
        Screens.signIn()
        // Built directly rather than through open(), so the controller can be destroyed below
        // before the login screen is opened.
        val list = Robolectric.buildActivity(ProjectListActivity::class.java).setup()
        val a = list.get()
        Host.idleFor(100)
        // Logout asks first, and only the positive button of that dialog clears the session.
        tap(a, R.id.btn_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        assertNull(TokenManager(app).getToken())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The flags must equal exactly NEW_TASK|CLEAR_TASK; any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(a.isFinishing)
        list.pause().stop().destroy()
        val login = open(LoginActivity::class.java) // still shows the connected aircraft
        assertEquals(login.getString(R.string.hy_login_device_model, "DJI RC Plus 2", "DJI Matrice 4T"), text(login, R.id.tv_device))
    }

    @Test fun expiredSessionReturnsToLogin() {
        // The token is stored locally, but the server never issued it, so the project list's first
        // request is refused.
        TokenManager(app).saveToken("session-the-server-forgot")
        val a = open(ProjectListActivity::class.java)
        // Polls because the refusal arrives asynchronously and only then does the list screen
        // finish.
        Host.waitFor { a.isFinishing }
        Host.idleFor(100)
        assertNull(TokenManager(app).getToken())
        assertEquals(LoginActivity::class.java.name, started(a))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"))
    }
}
