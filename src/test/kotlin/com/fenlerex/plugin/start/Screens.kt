package com.fenlerex.plugin.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.data.model.LoginResponse
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.utils.NetworkResult
import com.fenlerex.plugin.utils.TextUtils
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the start and project-list tests share: a clean start, opening a screen as the user would, signing in. */
object Screens {
    val app: PluginApplication get() = RuntimeEnvironment.getApplication() as PluginApplication

    /** The back-end on fresh data; the aircraft connected; the payload link down and not declined; no navigation. */
    fun reset() {
        Host.startServer()
        System.clearProperty("pipeline.feed.file")
        aircraft(true)
        PipelineObject.stopInterface()
        PipelineObject.initParams()
        NavigateManager.getInstance().reset()
        Host.idleFor(100)
    }

    /** The aircraft links or drops, as the drone SDK reports it. */
    fun aircraft(on: Boolean) =
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyConnection), on, null)

    fun <T : Activity> open(cls: Class<T>): T {
        val a = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()
        Host.idleFor(100)
        return a
    }

    /** Signs in on the back-end through the app's repository and keeps the session as the login screen does. */
    fun signIn(): String {
        val r = runBlocking { app.projectRepository.login(LoginRequest(Host.USER, TextUtils.encodePassword(Host.PASSWORD))) }
        val token = (r as NetworkResult.Success<LoginResponse>).data!!.sessionId!!
        TokenManager(app).saveToken(token)
        return token
    }

    fun tap(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        Host.idleFor(100)
    }

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** The texts a dialog shows. */
    fun Dialog.texts(): List<String> {
        fun walk(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(window!!.decorView)
    }

    fun started(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className
}
