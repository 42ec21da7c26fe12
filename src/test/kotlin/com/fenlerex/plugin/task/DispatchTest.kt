/*
 * Runs TaskActivity for project 1 and task 101 against the Host server and checks how confirmed
 * review points are dispatched. Each dispatched photo becomes a WORK_ORDER job in UploadQueue, and
 * ReviewStore marks the point dispatched only once the upload has succeeded. setUp restarts the
 * server and clears the detection, review, finished-upload and media-index stores. Every
 * TaskActivity built is kept in `screens` so close() tears each one down. confirmed() seeds a
 * one-box detection marked CONFIRMED, and dispatch() taps the button and returns the confirmation
 * dialog.
 */
package com.fenlerex.plugin.task

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.data.model.PayloadBox
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.upload.UploadStatus
import com.fenlerex.plugin.upload.UploadType
import com.fenlerex.plugin.utils.NetworkResult
import com.fenlerex.plugin.utils.TextUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 14: confirmed points are dispatched as work orders through the upload queue and marked when the server has them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class DispatchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds every TaskActivity controller built in a test; startTask adds to it and close()
     * destroys each entry.
     */
    private val screens = ArrayList<ActivityController<TaskActivity>>()

    @Before
    fun setUp() {
        Host.startServer()
        PayloadDetectionStore.clear(0)
        ReviewStore.clear(app)
        UploadQueue.clearFinished()
        MediaIndexResolver.clear()
    }

    @After
    fun close() = screens.forEach { it.pause().stop().destroy() }

    @Test
    fun dispatchUploadsTheConfirmedPhotoAndMarksItsPoint() {
        // Signs in through the repository so the upload below is accepted. The second test
        // deliberately leaves this out.
        val r = runBlocking { (app as PluginApplication).projectRepository
            .login(LoginRequest(Host.USER, TextUtils.encodePassword(Host.PASSWORD))) }
        TokenManager(app).saveToken((r as NetworkResult.Success).data!!.sessionId!!)
        confirmed("DJI_0001.JPG")
        val activity = startTask()
        // Dispatch needs the source photo, so the test waits until the media list has loaded it
        // from the camera card.
        Host.waitFor { activity.mediaViewModel.mediaFileList.any { it.fileName == "DJI_0001.JPG" } }
        Host.idleFor(200)

        dispatch(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The mark is set only after the server has the photo, so polling on it also waits for the
        // upload to finish.
        Host.waitFor { ReviewStore.get("DJI_0001.JPG").dispatched }
        val job = UploadQueue.jobs.value.first()
        assertEquals(listOf(UploadType.WORK_ORDER, UploadStatus.DONE), listOf(job.type, job.status))
        // The title carries the position out of the total (1 of 1) and the file name.
        assertEquals("下发 1/1 · DJI_0001.JPG", job.title)
        // The server keeps the photo (downloaded from the camera) and its box in pixels of the 160x120 photo.
        val stored = File("target/standin/server-data/uploads/p1/t101")
        // Equal byte lengths show the whole file reached the server, not a thumbnail.
        assertEquals(File("stubs/camera-card/DJI_0001.JPG").length(), File(stored, "DJI_0001.JPG").length())
        val box = JSONObject(File(stored, "DJI_0001.JPG.json").readText()).getJSONArray("rect").getJSONObject(0).getJSONObject("coor")
        // The expected values match reading the seeded rect as a centre and size in
        // ten-thousandths: x = (5000 − 2000/2) / 10000 × 160 = 64, and the width is 2000 / 10000 ×
        // 160 = 32.
        assertEquals(listOf(64, 48, 32, 24), listOf("x", "y", "width", "height").map(box::getInt))
    }

    @Test
    fun unsourcedPointsAreSkippedAndAFailedUploadLeavesThePointUnmarked() {
        // No camera file or local import has this name, so the point has no source photo.
        confirmed("NOWHERE_1.JPG")
        val activity = startTask()
        activity.findViewById<Button>(R.id.btn_dispatch).performClick()
        Host.idleFor(100)
        // With only unsourced points, only a toast appears: no dialog opens and no job is queued.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已确认点位的原图都还没加载"))
        assertTrue(UploadQueue.jobs.value.isEmpty())

        // An imported local photo is a source; nobody is signed in, so the server refuses the upload.
        LocalPhotoStore.import(app, listOf(Uri.fromFile(File("stubs/camera-card/DJI_0002.JPG").absoluteFile)))
        // DJI_0002.JPG is now sourced through the import, while NOWHERE_1.JPG stays confirmed
        // without a source.
        confirmed("DJI_0002.JPG")
        Host.idleFor(200)
        val dialog = dispatch(activity)
        // The dialog's message must mention the one point that is skipped.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("另有 1 个点位原图未加载，本次跳过。"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Nobody signed in during this test, so the server refuses the upload and the job ends as
        // FAILED.
        Host.waitFor { UploadQueue.jobs.value.firstOrNull()?.status == UploadStatus.FAILED }
        // Only DJI_0002.JPG is queued; the unsourced point creates no job.
        assertEquals(1, UploadQueue.jobs.value.size)
        assertFalse(ReviewStore.get("DJI_0002.JPG").dispatched)
    }

    private fun confirmed(name: String) {
        // The box is placed as centre 5000,5000 with size 2000x2000, which the first test traces
        // to pixels.
        PayloadDetectionStore.put(PayloadDetection(1, name, 1, listOf(PayloadBox(confidence = 0.9f, rect = listOf(5000f, 5000f, 2000f, 2000f)))))
        // Observers of the store are told of the new detection only through this call.
        PayloadDetectionStore.notifyChanged()
        // Only CONFIRMED points are candidates for dispatch.
        ReviewStore.setStatus(app, name, ReviewStatus.CONFIRMED)
    }

    /**
     * The controller is added to `screens` before setup(), so close() reaches it even when setup
     * fails. The test then idles 500ms for the screen to load.
     */
    private fun startTask(): TaskActivity = Robolectric.buildActivity(TaskActivity::class.java,
        Intent(app, TaskActivity::class.java).putExtra("extra_project_id", 1).putExtra("extra_task_id", 101))
        .also { screens += it }.setup().get().also { Host.idleFor(500) }

    /** Taps the dispatch button where it shows on the screen, and answers the confirmation dialog it opens. */
    private fun dispatch(activity: TaskActivity): AlertDialog {
        Host.tapOnScreen(activity.findViewById(R.id.btn_dispatch))
        Host.idleFor(100)
        // The cast fails if the latest dialog is not an AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}
