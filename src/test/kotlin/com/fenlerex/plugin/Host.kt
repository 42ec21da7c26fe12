package com.fenlerex.plugin

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.fenlerex.plugin.data.api.RetrofitClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendServer
import java.io.File
import java.time.Duration

/** What the host and the machine do for the tests: the back-end on a loopback port, and waiting on the main looper. */
object Host {
    const val USER = "pilot"
    const val PASSWORD = "pilot123"

    private var server: BackendServer? = null

    /** Starts the replacement back-end on a copy of its data and points the app's base URL at it. */
    fun startServer(): BackendServer {
        val data = File("target/standin/server-data")
        data.deleteRecursively()
        File("stubs/server/data").copyRecursively(data)
        val s = server ?: BackendServer.start(0, data).also { server = it }
        RuntimeEnvironment.getApplication().getSharedPreferences(RetrofitClient.PREFS, Context.MODE_PRIVATE)
            .edit().putString(RetrofitClient.KEY_BASE_URL, s.baseUrl()).commit()
        return s
    }

    /** Runs the main looper (and its clock) until [done], for work that ends on other threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A tap where [view] shows in its window, as a finger gives it: whatever is drawn over it there takes the tap. */
    fun tapOnScreen(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            view.rootView.dispatchTouchEvent(e)
            e.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
