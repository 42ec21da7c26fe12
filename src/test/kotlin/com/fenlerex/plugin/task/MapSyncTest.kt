/*
 * Tests that review points reach the host's map widget manager as numbered markers and reach the
 * floating box as images, and that tapping an image adds or removes an AR point. Each test starts
 * from emptied detection, review and media-index stores, WGS84 coordinate mode and a rebuilt
 * floating box, which resets the singleton state earlier tests left behind. Points come in two
 * ways: through the stores (point) for the activity path, or as SuspectPoint objects (sp) passed
 * straight to PilotMapSync.sync. The sync callback's result is brought back to the test thread
 * through a one-slot queue. Markers are read back as "title:icon" strings to check numbering and
 * icon choice.
 */
package com.fenlerex.plugin.task

import android.content.Intent
import android.view.View
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.common.FloatingWindowOwner
import com.fenlerex.plugin.data.model.PayloadBox
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.data.model.ReviewState
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.remoteviewpage.WorkflowView
import com.fenlerex.plugin.remoteviewpage.armanager.ARManagerObject
import com.fenlerex.plugin.remoteviewpage.drawing.ListViewDrawer
import com.fenlerex.plugin.ui.task.MapCoordMode
import com.fenlerex.plugin.ui.task.MapCoordPrefs
import com.fenlerex.plugin.ui.task.PilotMapSync
import com.fenlerex.plugin.ui.task.TaskActivity
import dji.open.pilot.base.manager.map.MapWidget
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.client.manager.ui.ARManager
import dji.open.pilot.client.manager.ui.MapWidgetManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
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

/** Job 15: review points go to the host's map as markers, to the floating box's gallery, and from there into AR. */
@RunWith(RobolectricTestRunner::class)
class MapSyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the controller so close can take the activity through pause, stop and destroy; it
     * stays null when a test never opens the activity, and the safe-call chain then does nothing.
     */
    private var screen: ActivityController<TaskActivity>? = null
    /**
     * A getter, so every use calls getInstance afresh rather than keeping one reference.
     */
    private val map get() = MapWidgetManager.getInstance()

    @Before
    fun setUp() {
        PayloadDetectionStore.clear(0)
        ReviewStore.clear(app)
        MediaIndexResolver.clear()
        // Pins the coordinate mode; the first test then expects the marker latitude to equal the
        // stored 25.0401 with zero tolerance.
        MapCoordPrefs.set(app, MapCoordMode.WGS84)
        // Runs last, after the stores are emptied, so the workflow view it builds sees no leftover
        // points.
        freshFloatingBox()
    }

    @After
    fun close() { screen?.pause()?.stop()?.destroy() }

    @Test
    fun reviewPointsReachTheHostsMapGalleryAndAr() {
        // Two located points, one REVIEW and one CONFIRMED; only the REVIEW one is later expected
        // on the map.
        point("MS_0001.JPG", 0.9f, ReviewStatus.REVIEW, 25.0401, 102.7101)
        point("MS_0002.JPG", 0.9f, ReviewStatus.CONFIRMED, 25.0402, 102.7102)
        val activity = Robolectric.buildActivity(TaskActivity::class.java, Intent(app, TaskActivity::class.java)
            .putExtra("extra_project_id", 1).putExtra("extra_task_id", 101)).also { screen = it }.setup().get()
        Host.idleFor(500)

        // The marker arrives after the click rather than at once, so the test waits until a widget
        // exists before reading it.
        activity.findViewById<View>(R.id.chip_points).performClick()
        Host.waitFor { map.widgets.isNotEmpty() }
        // single() fails if the CONFIRMED point also became a marker, so this line checks that
        // only MS_0001 was placed.
        val marker = map.widgets.single().markerOptions
        assertEquals("hy_marker_review.png", marker.normalIConFileName)
        assertEquals(25.0401, marker.point.latitude, 0.0)
        // The marker's layerId equals the only layer's id: the sync made exactly one layer and put
        // the marker in it.
        assertEquals(map.layers.single().id, map.widgets.single().layerId)

        val boxes = RemoteViewPageManager.getInstance()
        val image = boxes.getViews(ViewPageType.FLOATING_BOX)
            .single { it.getProperty(RemoteViewProperty.IMAGE_FILE_NAME) == "MS_0001.JPG" }
        // The first tap on the image adds exactly one AR point at the photo's stored latitude.
        assertTrue(boxes.click(ViewPageType.FLOATING_BOX, image.id))
        val ar = ARManager.getInstance().points.values.single()
        assertEquals(25.0401, ar.location.latitude, 0.0)
        assertTrue(boxes.click(ViewPageType.FLOATING_BOX, image.id))
        assertTrue("a second tap takes the AR point away", ARManager.getInstance().points.isEmpty())
    }

    @Test
    fun onlyLocatedPointsAreNumberedAndALostLayerIsMadeAgain() {
        val pts = listOf(
            sp("A.JPG", 0.9f, ReviewStatus.PENDING, 25.05, 102.71),
            sp("B.JPG", 0.9f, ReviewStatus.REVIEW, 0.0, 0.0),
            sp("C.JPG", 0.9f, ReviewStatus.CANCELLED, 25.06, 102.72),
        )
        // B sits at 0.0, 0.0 and counts as unlocated, so only A and C are synced and the success
        // message reports 2.
        assertEquals(true to "已同步 2 个点位到 Pilot 地图", sync(pts))
        // Titles number located points only: A is 1 and C is 2, with B skipped; PENDING at 0.9
        // gets the high icon and CANCELLED gets the cancelled icon.
        assertEquals(listOf("1:hy_marker_high.png", "2:hy_marker_cancelled.png"), markers())
        // A second sync clears the layer it made before; a layer the host lost is made again.
        sync(pts)
        assertEquals(2, markers().size)
        // Wipes the host's layers and widgets, as if the host had lost the layer the sync made.
        map.reset()
        sync(pts.take(1))
        assertEquals(listOf("1:hy_marker_high.png"), markers())
        // Still one layer after the loss: the sync made a new one instead of adding to the lost
        // one.
        assertEquals(1, map.layers.size)
        // A list holding only B has nothing located, so the callback reports false with the
        // no-location message.
        assertEquals(false to "没有带经纬度的点位可同步", sync(pts.subList(1, 2)))
    }

    @Test
    fun markerIconsThatFailedToReachTheHostArePushedAgain() {
        // Sets PilotMapSync's private iconsPushed flag back to false so this sync tries to push
        // the icons again.
        PilotMapSync.javaClass.getDeclaredField("iconsPushed").apply { isAccessible = true }.set(PilotMapSync, false)
        // The icon is deleted first, so a file here afterwards can only come from a new push.
        val icon = File("target/standin/host-storage/hy_marker_high.png").apply { delete() }
        val pts = listOf(sp("A.JPG", 0.9f, ReviewStatus.PENDING, 25.05, 102.71))
        System.setProperty("server.state", "DISCONNECTED")
        // Runs with the host reported DISCONNECTED. The callback must still fire within 20 seconds
        // or sync() throws. The finally clears the property even if sync throws.
        try { sync(pts) } finally { System.clearProperty("server.state") }
        assertFalse(icon.exists())
        // Once connected, the next sync pushes the icon that failed before.
        assertEquals(true to "已同步 1 个点位到 Pilot 地图", sync(pts))
        assertTrue(icon.exists())
    }

    private fun markers() = map.widgets.map(MapWidget::getMarkerOptions).map { "${it.title}:${it.normalIConFileName}" }

    private fun sync(points: List<SuspectPoint>): Pair<Boolean, String> {
        // Capacity one; the callback may run on another thread, and the test blocks on poll until
        // it does.
        val result = ArrayBlockingQueue<Pair<Boolean, String>>(1)
        PilotMapSync.sync(app, points) { ok, msg -> result.put(ok to msg) }
        // poll returns null after 20 seconds with no callback, and !! then throws, failing the
        // test.
        return result.poll(20, TimeUnit.SECONDS)!!
    }

    /**
     * Builds a SuspectPoint directly, with no store involved; used for calls to PilotMapSync.sync.
     */
    private fun sp(name: String, conf: Float, status: ReviewStatus, lat: Double, lon: Double) = SuspectPoint(
        PayloadDetection(1, name, 1, listOf(PayloadBox(confidence = conf))),
        ReviewState(name, status = status, lat = lat, lon = lon), null)

    /**
     * Writes the detection, status and location to the stores the activity reads, unlike sp.
     */
    private fun point(name: String, conf: Float, status: ReviewStatus, lat: Double, lon: Double) {
        PayloadDetectionStore.put(PayloadDetection(1, name, 1, listOf(PayloadBox(confidence = conf))))
        ReviewStore.setStatus(app, name, status)
        ReviewStore.setLocation(app, name, lat, lon)
    }

    /** The host's floating box, map and AR view start empty, and the app's floating box is built again on them. */
    private fun freshFloatingBox() {
        RemoteViewPageManager.getInstance().reset()
        ARManager.getInstance().reset()
        map.reset()
        // Nulls the cached views and config ids held by ListViewDrawer and ARManagerObject, so
        // they are created again against the managers just reset.
        for ((owner, field) in listOf(ListViewDrawer to "imagesContainerView", ListViewDrawer to "cachedImagesCard",
                ARManagerObject to "configId40", ARManagerObject to "configId80")) {
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
        }
        // Clears the flag so the drawer adds its action row again on the rebuilt view.
        ListViewDrawer.javaClass.getDeclaredField("hasAddedActionRow").apply { isAccessible = true }.set(ListViewDrawer, false)
        // The floating window is claimed before the workflow view is built on it.
        FloatingWindowOwner.claim("test")
        WorkflowView.mainWorkFlowView()
    }
}
