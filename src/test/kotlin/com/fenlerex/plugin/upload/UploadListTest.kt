/*
 * A Robolectric test of the upload queue panel against the local test server. It signs in for
 * real, opens the panel from the project list, then swaps in an expired token so that a photo
 * upload fails. It restores the token, retries from the failed row, and clears the finished job.
 * The queue and the update loop are process-wide, so setUp finishes and clears every job and stops
 * the loop before starting the server.
 */
package com.fenlerex.plugin.upload

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.ota.OtaAutoUpdater
import com.fenlerex.plugin.ui.project.ProjectListActivity
import com.fenlerex.plugin.ui.upload.UploadListDialog
import com.fenlerex.plugin.utils.TextUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Job 27, the upload queue panel, on the back-end: a job the server refuses, retried from its row, then cleared. */
@RunWith(RobolectricTestRunner::class)
class UploadListTest {
    private val app = RuntimeEnvironment.getApplication() as PluginApplication

    @Before
    fun setUp() {
        // Marking every job done and then clearing finished jobs empties the queue, which the
        // empty-hint check at 470 relies on.
        OtaAutoUpdater.stop()
        UploadQueue.jobs.value.forEach { UploadQueue.done(it.id) }
        UploadQueue.clearFinished()
        Host.startServer()
    }

    /** The auto-check loop is process-wide: it must not outlive this test's activity. */
    @After
    fun tearDown() = OtaAutoUpdater.stop()

    @Test
    fun refusedJobIsRetriedFromItsRowThenCleared() {
        // The real session id is kept so it can be restored at 487 before the retry.
        val r = runBlocking { app.projectRepository.login(LoginRequest(Host.USER, TextUtils.encodePassword(Host.PASSWORD))) }
        val token = r.data!!.sessionId!!
        TokenManager(app).saveToken(token)
        val projects = Robolectric.buildActivity(ProjectListActivity::class.java).setup().get()
        projects.findViewById<View>(R.id.btn_upload_tasks).performClick()
        Host.idleFor(100)
        val panel = (projects.supportFragmentManager.findFragmentByTag(UploadListDialog.TAG) as UploadListDialog).requireView()
        val rv = panel.findViewById<RecyclerView>(R.id.rv_jobs)
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.tv_empty).visibility)

        // The session has expired on the server, so it refuses the upload.
        TokenManager(app).saveToken("expired")
        // 3000 bytes counting 0 to 255 and wrapping; the server copy is compared against them at
        // 500.
        val photo = File(app.filesDir, "DJI_0001.JPG").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val results = mutableListOf<Boolean>()
        // The job is for project 1, task 101, with one photo; each run of the job adds its result
        // to results.
        PhotoUploader.enqueue(app, app.projectRepository, 1, 101, listOf(PhotoUploader.Item(photo.name, null, photo)),
            "近景 ${photo.name}") { ok, _ -> results += ok }
        // The test waits for the callback, then idles so the panel and button pick up the failed
        // state.
        Host.waitFor { results.size == 1 }
        Host.idleFor(100)
        assertEquals(listOf(false), results)
        // The button counts the failed job as well.
        assertEquals(getString(R.string.hy_upload_tasks_n, 1), projects.findViewById<Button>(R.id.btn_upload_tasks).text)
        var row = rv.getChildAt(0)
        assertEquals("失败", row.findViewById<TextView>(R.id.tv_status).text)
        assertEquals("上传中 0 · 已完成 0 · 失败 1", panel.findViewById<TextView>(R.id.tv_summary).text)

        // Signed in again, the user taps retry on the row.
        TokenManager(app).saveToken(token)
        // Retry runs the same job again, so it stays in row 0 and adds a second result.
        row.findViewById<View>(R.id.btn_retry).performClick()
        Host.waitFor { results.size == 2 }
        Host.idleFor(100)
        assertEquals(listOf(false, true), results)
        // The row is looked up again after the update instead of reusing the earlier reference.
        row = rv.getChildAt(0)
        assertEquals("已完成", row.findViewById<TextView>(R.id.tv_status).text)
        assertEquals(100, row.findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals(View.GONE, row.findViewById<View>(R.id.btn_retry).visibility)
        // Byte counts come from UploadProgressInterceptor.
        assertTrue(row.findViewById<TextView>(R.id.tv_detail).text.toString(), row.findViewById<TextView>(R.id.tv_detail).text.contains(" MB / "))
        assertEquals("上传中 0 · 已完成 1 · 失败 0", panel.findViewById<TextView>(R.id.tv_summary).text)
        // The server stores uploads by project and task, p1/t101, matching the ids given at 476.
        val stored = File("target/standin/server-data/uploads/p1/t101/DJI_0001.JPG")
        assertTrue(stored.readBytes().contentEquals(photo.readBytes()))
        assertTrue(UploadedMarks.has(photo.name))

        // Clearing removes the finished job, leaving the list empty and the hint showing again.
        panel.findViewById<View>(R.id.btn_clear).performClick()
        Host.idleFor(100)
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.tv_empty).visibility)
    }

    private fun getString(id: Int, vararg args: Any) = app.getString(id, *args)
}
