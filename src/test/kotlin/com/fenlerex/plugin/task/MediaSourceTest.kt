/*
 * Tests where the task screen's media tab takes its photos from: which camera storage is chosen,
 * how the connection key gates loading, and how scrolling pages the list. Photos are served from
 * the folders named by the camera.card and camera.internal system properties. folder() builds such
 * folders from the four stub photos. setUp and tearDown both set the connection key to true, and
 * tearDown clears both properties, so a test that changes them leaves the defaults for the next.
 * PipelineObject.isUserCancelledPayload is set true before each test here.
 */
package com.fenlerex.plugin.task

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ui.task.TaskActivity
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.camera.CameraStorageLocation
import dji.v5.et.create
import dji.v5.manager.KeyManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Where the media tab's photos come from: the aircraft's connection, its storages, the pages of its card. */
@RunWith(RobolectricTestRunner::class)
class MediaSourceTest {
    /**
     * One key object, used for every setValue on the aircraft connection in this class.
     */
    private val connection = FlightControllerKey.KeyConnection.create()
    private var controller: ActivityController<TaskActivity>? = null

    @Before
    fun setUp() {
        // Connected by default; tests that need a disconnected aircraft set false after this.
        KeyManager.getInstance().setValue(connection, true, null)
        PipelineObject.isUserCancelledPayload = true
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        KeyManager.getInstance().setValue(connection, true, null)
        System.clearProperty("camera.card")
        System.clearProperty("camera.internal")
    }

    /**
     * Opens TaskActivity with a project, task and task name. It then idles for 3000 ms so the
     * first media pull has time to run before assertions.
     */
    private fun openMediaTab(): TaskActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TaskActivity::class.java)
            .putExtra("extra_project_id", 1).putExtra("extra_task_id", 101).putExtra("extra_task_name", "北坡一号区")
        controller = Robolectric.buildActivity(TaskActivity::class.java, intent).setup()
        Host.idleFor(3000)
        return controller!!.get()
    }

    /**
     * Reads the photo count shown on screen as text, such as "4".
     */
    private fun count(a: TaskActivity) = a.findViewById<TextView>(R.id.tv_count).text.toString()

    private fun pullToRefresh(a: TaskActivity) {
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The refresh listener is the private field mListener; calling its onRefresh directly runs
        // the same callback a pull gesture would, with no touch input.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Host.idleFor(2000)
    }

    /**
     * Deletes and remakes the folder, so its contents are exactly the photos copied below.
     */
    private fun folder(name: String, photos: Int) = File("target/standin/$name").apply {
        deleteRecursively()
        mkdirs()
        // Cycles the four stubs: photo 5 copies DJI_0001 again. Targets are named by i, so 24
        // photos give DJI_0001.JPG through DJI_0024.JPG.
        for (i in 1..photos) File("stubs/camera-card/DJI_000${(i - 1) % 4 + 1}.JPG").copyTo(File(this, "DJI_%04d.JPG".format(i)))
    }

    @Test
    fun anEmptySdCardFallsBackToInternalStorageShownOnRefresh() {
        // The card folder exists but holds no photos, while internal storage points at the four
        // stub photos.
        System.setProperty("camera.card", folder("empty-card", 0).path)
        System.setProperty("camera.internal", "stubs/camera-card")
        val a = openMediaTab()
        // With the card empty, the view model has already switched to INTERNAL storage when the
        // tab opens.
        assertEquals(CameraStorageLocation.INTERNAL, a.mediaViewModel.location)
        pullToRefresh(a)
        // The four internal photos appear after the refresh.
        assertEquals("4", count(a))
    }

    @Test
    fun retryLoadsThePhotosOnceTheAircraftConnects() {
        // Disconnected before opening, so the first load shows nothing.
        KeyManager.getInstance().setValue(connection, false, null)
        val a = openMediaTab()
        assertEquals("0", count(a))
        assertFalse(a.mediaViewModel.isAircraftConnected.value)
        KeyManager.getInstance().setValue(connection, true, null)
        Host.idleFor(100)
        assertTrue(a.mediaViewModel.isAircraftConnected.value)
        // Reconnecting also fills in the aircraft's serial number.
        assertEquals("STANDIN0000000001", a.mediaViewModel.aircraftSerialNumber.value)
        a.findViewById<View>(R.id.btn_retry).performClick()
        Host.idleFor(2000)
        // Retry loads the four photos once the aircraft is connected.
        assertEquals("4", count(a))
    }

    @Test
    fun scrollingTheLocalPhotosAsksTheAircraftForNoPage() {
        KeyManager.getInstance().setValue(connection, false, null)   // an aircraft page would be refused
        val local = RuntimeEnvironment.getApplication().getExternalFilesDir("local_photos")!!
        // 24 photos go into the app's local_photos folder, which the local segment lists.
        folder("t17-local", 24).listFiles()!!.forEach { it.copyTo(File(local, it.name), overwrite = true) }
        val a = openMediaTab()
        a.findViewById<View>(R.id.seg_local).performClick()
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        Host.waitFor { rv.adapter!!.itemCount == 24 }
        // Clears the toasts from opening, so the count below only covers the scroll.
        ShadowToast.reset()
        // Measured and laid out at 800x400 so 24 items overflow and the list can scroll, as the
        // next assertion checks.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 400)
        assertTrue(rv.canScrollVertically(1))
        rv.scrollBy(0, 2000)   // to the end of the list
        Host.idleFor(100)
        // No toast and a hidden retry button: reaching the end of the local list started no
        // aircraft page pull that could fail.
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_retry).visibility)
    }

    @Test
    fun scrollingOntoAnEmptyPageKeepsTheGrid() {
        val card = folder("big-card", 24)
        System.setProperty("camera.card", card.path)
        val a = openMediaTab()
        // 24 photos on the card, but the first page shows 20.
        assertEquals("20", count(a))
        // Emptying the card makes the next page request come back with nothing.
        card.listFiles()!!.forEach { it.delete() }
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 400)
        assertTrue(rv.canScrollVertically(1))
        rv.scrollBy(0, 300)
        Host.idleFor(100)
        // The last log line from MediaFragment reports a list of 0 files for the page just
        // requested.
        assertEquals("获取媒体库文件列表：0", ShadowLog.getLogsForTag("MediaFragment").last().msg)
        // The grid keeps its 20 photos instead of being cleared by the empty page.
        assertEquals("20", count(a))
        // The tab goes on: photos put back on the card show on the next refresh.
        folder("big-card", 4)
        pullToRefresh(a)
        assertEquals("4", count(a))
    }
}
