/*
 * Robolectric tests of UploadPickActivity against the local test server. The main path signs in,
 * imports one photo locally, and opens the picker from a task screen. It fills the near slot from
 * the aircraft and the medium slot from the local store, then checks the server's copies, the
 * job's title and status, and the uploaded marks on the media list. The other two tests cover
 * refusals: missing arguments, an empty aircraft list and no near photo. They also cover a job
 * that fails when the aircraft disconnects before submit. setUp connects the flight controller,
 * declines the payload and clears uploaded marks; tearDown reconnects, because the last test
 * disconnects.
 */
package com.fenlerex.plugin.upload

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.ui.upload.UploadPickActivity
import com.fenlerex.plugin.utils.TextUtils
import com.fenlerex.plugin.viewmodel.MediaViewModel
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.et.create
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.MediaDataCenter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The upload picker (job 19): near, medium and far photos from the media tab to an upload job on the server. */
@RunWith(RobolectricTestRunner::class)
class UploadPickTest {
    private val app = RuntimeEnvironment.getApplication() as PluginApplication
    private var controller: ActivityController<TaskActivity>? = null

    @Before
    fun setUp() {
        System.clearProperty("camera.card")
        KeyManager.getInstance().setValue(FlightControllerKey.KeyConnection.create(), true, null)
        // With the payload declined, the task screen opens with only its media tab, as the panel
        // tests show.
        PipelineObject.isUserCancelledPayload = true
        UploadedMarks.clear()
        Host.startServer()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        UploadedMarks.clear()
        KeyManager.getInstance().setValue(FlightControllerKey.KeyConnection.create(), true, null)
    }

    private fun signIn() {
        val r = runBlocking { app.projectRepository.login(LoginRequest(Host.USER, TextUtils.encodePassword(Host.PASSWORD))) }
        TokenManager(app).saveToken(r.data!!.sessionId!!)
    }

    /** Taps the slot's empty hint, picks the source (0 aircraft, 1 local), then the photo by name. */
    private fun fill(pick: UploadPickActivity, slotId: Int, source: Int, name: String) {
        // Each slot asks for a source first, then shows a second dialog listing that source's
        // photos; the final assert checks that the slot shows the chosen name.
        pick.findViewById<View>(slotId).findViewById<View>(R.id.empty_hint).performClick()
        choose(source)
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choose((0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == name })
        assertEquals(name, pick.findViewById<View>(slotId).findViewById<TextView>(R.id.tv_file).text.toString())
    }

    private fun choose(position: Int) {
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The row's real view is passed in so that any listener reading the clicked view gets a
        // built row, not null.
        lv.performItemClick(lv.adapter.getView(position, null, lv), position, lv.adapter.getItemId(position))
        Host.idleFor(100)
    }

    @Test
    fun pickedPhotosAreStoredByTheServerAndMarkedUploaded() {
        signIn()
        val card = File("stubs/camera-card")
        // Importing DJI_0001.JPG makes it appear under the local source at 609.
        LocalPhotoStore.import(app, listOf(Uri.fromFile(File(card, "DJI_0001.JPG"))))
        val intent = Intent(app, TaskActivity::class.java).putExtra("extra_project_id", 1)
            .putExtra("extra_task_id", 101).putExtra("extra_task_name", "北坡一号区")
        controller = Robolectric.buildActivity(TaskActivity::class.java, intent).setup()
        val task = controller!!.get()
        // The long idle gives the task screen time to load the aircraft's media list before the
        // picker opens.
        Host.idleFor(3000)

        task.findViewById<View>(R.id.btn_upload).performClick()
        // The picker is built from the intent the task screen started, so it gets the task's
        // extras.
        val pick = Robolectric.buildActivity(UploadPickActivity::class.java, shadowOf(task).nextStartedActivity).setup().get()
        // The far slot stays empty, so the job carries two photos.
        fill(pick, R.id.slot_near, 0, "DJI_0004.JPG")
        fill(pick, R.id.slot_medium, 1, "DJI_0001.JPG")
        pick.findViewById<View>(R.id.btn_submit).performClick()
        // The test waits for the first toast starting with "上传", which the submit path shows when
        // it finishes.
        Host.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("上传") == true }

        // The toast names only the near photo.
        assertEquals("上传完成：DJI_0004.JPG", ShadowToast.getTextOfLatestToast())
        val stored = File("target/standin/server-data/uploads/p1/t101")
        for (name in listOf("DJI_0004.JPG", "DJI_0001.JPG")) {
            assertArrayEquals(name, File(card, name).readBytes(), File(stored, name).readBytes())
        }
        // A json file is written next to the near photo, and its fileType field is 1.
        assertTrue(File(stored, "DJI_0004.JPG.json").readText().contains("\"fileType\":1"))
        val job = UploadQueue.jobs.value.first()
        // The title is the near photo's name plus the total count, 2.
        assertEquals("近景 DJI_0004.JPG 等 2 张" to UploadStatus.DONE, job.title to job.status)

        val rv = task.findViewById<RecyclerView>(R.id.rv)
        val marked = {
            (0 until rv.childCount).map { rv.getChildAt(it) }
                .filter { it.findViewById<View>(R.id.tv_uploaded).visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.tv_name).text.toString() }
        }
        // Marks show up after the job ends, so the test waits until both rows show the uploaded
        // tag.
        Host.waitFor { marked().size == 2 }
        assertEquals(listOf("DJI_0004.JPG", "DJI_0001.JPG"), marked())
    }

    private fun openPicker(): UploadPickActivity {
        val intent = Intent(app, UploadPickActivity::class.java).putExtra("extra_project_id", 1)
            .putExtra("extra_task_id", 101).putExtra("extra_task_name", "北坡一号区")
        return Robolectric.buildActivity(UploadPickActivity::class.java, intent).setup().get()
    }

    @Test
    fun missingArgumentsAnEmptyAircraftListAndNoNearPhotoAreRefused() {
        val bad = Intent(app, UploadPickActivity::class.java).putExtra("extra_project_id", 1)
        // Without a task id the picker finishes at once with the bad-arguments toast.
        assertTrue(Robolectric.buildActivity(UploadPickActivity::class.java, bad).setup().get().isFinishing)
        assertEquals(app.getString(R.string.upload_pick_bad_args), ShadowToast.getTextOfLatestToast())

        // With the media manager disabled, the aircraft source has nothing to list.
        MediaDataCenter.getInstance().mediaManager.disable(null)
        val pick = openPicker()
        pick.findViewById<View>(R.id.slot_near).findViewById<View>(R.id.empty_hint).performClick()
        choose(0)
        assertEquals(app.getString(R.string.upload_pick_aircraft_empty), ShadowToast.getTextOfLatestToast())
        val jobs = UploadQueue.jobs.value.size
        // A submit without a near photo is refused before any job is made; the job count stays the
        // same.
        pick.findViewById<View>(R.id.btn_submit).performClick()
        Host.idleFor(100)
        assertEquals(app.getString(R.string.upload_pick_need_near), ShadowToast.getTextOfLatestToast())
        assertEquals(jobs, UploadQueue.jobs.value.size)
    }

    @Test
    fun anOriginalTheAircraftCannotSendFailsTheJob() {
        // The media model is built and initialised directly, so the aircraft list holds
        // DJI_0003.JPG before the picker opens.
        val media = MediaViewModel(app.projectRepository).apply { init() }
        Host.idleFor(100) // the camera answers enable later
        media.pullMediaFileListFromCamera(-1, 20, {}, {})
        val pick = openPicker()
        fill(pick, R.id.slot_near, 0, "DJI_0003.JPG")
        // The aircraft is disconnected after the pick, so the original can't be fetched when the
        // job runs.
        KeyManager.getInstance().setValue(FlightControllerKey.KeyConnection.create(), false, null)
        pick.findViewById<View>(R.id.btn_submit).performClick()
        Host.waitFor { UploadQueue.jobs.value.first().status == UploadStatus.FAILED }

        assertEquals("DJI_0003.JPG 原图不可用：请先在飞机媒体库加载或本地导入", ShadowToast.getTextOfLatestToast())
        // The failed job can still be retried, and nothing reached the server.
        assertTrue(PhotoUploader.canRetry(UploadQueue.jobs.value.first().id))
        assertFalse(File("target/standin/server-data/uploads/p1/t101/DJI_0003.JPG").exists())
        // The model was built by hand, so the test destroys it itself.
        media.destroy()
    }
}
