/*
 * Tests the media tab's grid of aircraft photos: their order, the per-photo marks from
 * PhotoAttrStore, PayloadDetectionStore and UploadedMarks, failure handling, and the
 * internal-storage fallback. openMediaTab opens TaskActivity, switches to TAB_MEDIA, idles, and
 * returns the MediaFragment's view. names and item then read rows from that view's RecyclerView.
 * setUp and tearDown clear the camera properties and uploaded marks. tearDown also writes default
 * attributes for the two photos the first test marks and clears the detections.
 */
package com.fenlerex.plugin.task

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.PayloadBox
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.PhotoAttr
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.data.repository.PhotoRole
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ui.task.MediaFragment
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.upload.UploadedMarks
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.et.create
import dji.v5.manager.KeyManager
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The media tab of a task (job 17): the aircraft's photos paged into the grid with their marks. */
@RunWith(RobolectricTestRunner::class)
class MediaTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private var task: ActivityController<TaskActivity>? = null

    @Before
    fun setUp() {
        System.clearProperty("camera.card")
        System.clearProperty("camera.internal")
        KeyManager.getInstance().setValue(FlightControllerKey.KeyConnection.create(), true, null)
        // This class runs with isUserCancelledPayload false.
        PipelineObject.isUserCancelledPayload = false
        UploadedMarks.clear()
    }

    /** The task panel opened on its media tab (beside the suspect tab); the media tab's view. */
    private fun openMediaTab(): View {
        val intent = Intent(app, TaskActivity::class.java).putExtra("extra_project_id", 1)
            .putExtra("extra_task_id", 101).putExtra("extra_task_name", "北坡一号区")
        task = Robolectric.buildActivity(TaskActivity::class.java, intent).setup()
        val activity = task!!.get()
        activity.showTab(TaskActivity.TAB_MEDIA)
        Host.idleFor(2000)
        // Picks the first MediaFragment; requireView throws if its view has not been created.
        return activity.supportFragmentManager.fragments.first { it is MediaFragment }.requireView()
    }

    @After
    fun tearDown() {
        task?.pause()?.stop()?.destroy()
        System.clearProperty("camera.card")
        System.clearProperty("camera.internal")
        // A PhotoAttr with only a name overwrites the edited flag and AUX role the first test
        // stored.
        listOf("DJI_0004.JPG", "DJI_0003.JPG").forEach { PhotoAttrStore.put(app, PhotoAttr(it)) }
        PayloadDetectionStore.clear(0)
        UploadedMarks.clear()
    }

    private fun names(a: View): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        // Only laid-out rows exist as children, so the list is measured and laid out before
        // childCount is read; names lists just those rows in screen order.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 1200)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }
    }

    private fun item(a: View, name: String): View {
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        // first throws NoSuchElementException when no laid-out row has that name.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_name).text == name }
    }

    @Test
    fun aircraftPhotosShowNewestFirstWithTheirMarks() {
        PhotoAttrStore.ensureLoaded(app)
        // Four marks on four photos: 0004 edited, 0003 role AUX, 0001 two detection boxes, 0002
        // uploaded.
        PhotoAttrStore.put(app, PhotoAttr("DJI_0004.JPG", edited = true))
        PhotoAttrStore.put(app, PhotoAttr("DJI_0003.JPG", role = PhotoRole.AUX))
        PayloadDetectionStore.put(PayloadDetection(1, "DJI_0001.JPG", 2, listOf(PayloadBox(confidence = 0.9f), PayloadBox(confidence = 0.8f))))
        UploadedMarks.add(listOf("DJI_0002.JPG"))
        val a = openMediaTab()

        assertEquals("4", a.findViewById<TextView>(R.id.tv_count).text.toString())
        Host.waitFor { names(a).size == 4 } // the grid's list is diffed off the main thread
        // Newest first: DJI_0004 down to DJI_0001.
        assertEquals(listOf("DJI_0004.JPG", "DJI_0003.JPG", "DJI_0002.JPG", "DJI_0001.JPG"), names(a))
        assertEquals(app.getString(R.string.media_edited_mark), item(a, "DJI_0004.JPG").findViewById<TextView>(R.id.tv_mark).text.toString())
        assertEquals(app.getString(R.string.media_role_aux), item(a, "DJI_0003.JPG").findViewById<TextView>(R.id.tv_mark).text.toString())
        assertEquals(View.VISIBLE, item(a, "DJI_0002.JPG").findViewById<View>(R.id.tv_uploaded).visibility)
        assertEquals(View.GONE, item(a, "DJI_0001.JPG").findViewById<View>(R.id.tv_uploaded).visibility)
        // The AI badge is filled with the box count, 2 here.
        assertEquals(app.getString(R.string.activity_media_payload_badge, 2), item(a, "DJI_0001.JPG").findViewById<TextView>(R.id.tv_ai).text.toString())

        a.findViewById<View>(R.id.btn_sort).performClick()
        // The sort button reverses the order, so the oldest photo comes first.
        Host.waitFor { names(a).first() == "DJI_0001.JPG" }
    }

    @Test
    fun aPullThatFailsStopsLoadingAndOffersRetry() {
        // The path names no existing folder, so the pull fails.
        System.setProperty("camera.card", "target/standin/no-card-here")
        val a = openMediaTab()
        // The failure shows as a toast naming the missing SDCARD storage; loading stops and retry
        // is offered.
        assertEquals("获取飞机媒体库失败: no SDCARD storage", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.loading_indicator).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_retry).visibility)
    }

    @Test
    fun emptyCardFallsBackToInternalStorageOnRetryWithCaptureTimes() {
        System.setProperty("camera.card", File("target/standin/card-empty").apply { mkdirs() }.path)
        // A new folder each run, since copyTo without overwrite throws when the target file
        // already exists.
        val internal = File("target/standin/internal-${System.nanoTime()}").apply { mkdirs() }
        File("stubs/camera-card").listFiles()!!.forEach { it.copyTo(File(internal, it.name)) }
        // a photo whose EXIF capture time differs from its XMP create date and its file time
        val photo = File(internal, "DJI_0002.JPG")
        // ISO_8859_1 maps every byte to one char and back, so the JPEG's binary bytes survive the
        // text replace unchanged apart from the date.
        photo.writeBytes(String(photo.readBytes(), Charsets.ISO_8859_1)
            .replace("2026:05:12 10:21:11", "2026:11:03 09:14:30").toByteArray(Charsets.ISO_8859_1))
        System.setProperty("camera.internal", internal.path)
        val a = openMediaTab()

        // The empty card shows no rows at first, with retry offered.
        assertEquals(emptyList<String>(), names(a))
        val retry = a.findViewById<View>(R.id.btn_retry)
        assertEquals(View.VISIBLE, retry.visibility)
        retry.performClick()
        Host.waitFor { names(a).size == 4 }
        // The row shows the changed EXIF capture time, with dashes in the date.
        assertEquals("2026-11-03 09:14:30", item(a, "DJI_0002.JPG").findViewById<TextView>(R.id.tv_time).text.toString())
    }
}
