/*
 * Exercises the floating box that the app draws inside the host when it connects, and the payload
 * pipeline behind it, by clicking host-side views and reading their properties as the host would.
 * The payload computer is played through two files: lines appended to the feed reach the pipeline
 * as messages, and the commands the app sends land in the sent file, one per line. setUp rebuilds
 * the box and resets the static managers, the pipeline and the log drawer's counter, so each test
 * starts on the panel's first page. Timing mixes looper idling with real sleeps, because pipeline
 * reads are bounded in real time by pipeline.read.timeout.ms.
 */
package com.fenlerex.plugin.remote

import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.common.FloatingWindowOwner
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.main.MainViewModel
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.remoteviewpage.drawing.ListViewDrawer
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.VisibilityType
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.open.pilot.client.manager.ui.RemoteDialogManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager.HostView
import dji.v5.manager.mop.PipelineManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The floating box in the host (job 29) and the payload pipeline (job 30): the work panel the app draws when the host
 * connects, clicked through as the host's user would, with the payload computer played through its feed file.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingBoxTest {
    private val app = RuntimeEnvironment.getApplication()
    private val box = RemoteViewPageManager.getInstance()
    private val page = ViewPageType.FLOATING_BOX
    /**
     * Each line is one message from the payload; tests append to it to make the payload speak.
     */
    private val feed = File("target/standin/t7-feed.jsonl")
    /**
     * Holds the app's commands to the payload, one per line, such as open and close.
     */
    private val sent = File("target/standin/t7-sent.txt")

    @Before
    fun setUp() {
        feed.parentFile!!.mkdirs()
        // The feed is emptied rather than deleted, because a missing feed makes the next read
        // fail, as the link-loss test relies on.
        feed.writeText("")
        sent.delete()
        // Cleared so that values set elsewhere for the server state and the host's dialog choice
        // do not carry into this test.
        System.clearProperty("server.state")
        System.clearProperty("host.dialog.choice")
        System.setProperty("pipeline.feed.file", feed.path)
        System.setProperty("pipeline.sent.file", sent.path)
        // Each read gives up after 100 ms, which keeps a quiet link from holding up the sleep
        // below for long.
        System.setProperty("pipeline.read.timeout.ms", "100")
        // A link left by an earlier test ends on its next read; the feed is then handed out from its start.
        PipelineManager.getInstance().reset()
        // Real time past the 100 ms timeout lets a leftover read end, and idleFor then runs
        // whatever that read posted.
        Thread.sleep(150)
        Host.idleFor(100)
        PipelineObject.initParams()
        RemoteDialogManager.getInstance().dismiss()
        NavigateManager.getInstance().reset()
        // A fresh floating box, built as the app builds it when the host reports CONNECTED. Static state outlives a
        // test here, so the panel is rebuilt: another owner takes the box first, and the drawer's count of log items
        // starts again with the new list.
        FloatingWindowOwner.claim("test")
        box.reset()
        // The drawer counts log items in a static field; zeroing it keeps the count in line with
        // the new, empty list.
        ListViewDrawer::class.java.getDeclaredField("logCount").apply { isAccessible = true }.setInt(null, 0)
        // initSDK builds the panel the same way a CONNECTED report from the host does.
        MainViewModel().initSDK(app)
        Host.idleFor(100)
    }

    @After
    fun tearDown() {
        for (key in listOf("pipeline.feed.file", "pipeline.sent.file", "pipeline.read.timeout.ms")) System.clearProperty(key)
        PipelineManager.getInstance().reset()
    }

    /**
     * Each line gets its own newline, so the reader sees complete messages.
     */
    private fun send(vararg lines: String) = feed.appendText(lines.joinToString("") { "$it\n" })

    /**
     * Fails with a NullPointerException when no view shows that text.
     */
    private fun view(resId: Int): HostView = box.findByText(page, app.getString(resId))!!

    private fun click(resId: Int) {
        // box.click returns false for a view that takes no click, and the assertion message then
        // names its text.
        assertTrue("can't click ${app.getString(resId)}", box.click(page, view(resId).id))
        Host.idleFor(50)
    }

    /** Shown when it and every view above it are VISIBLE, as the host draws it. */
    private fun shown(v: HostView?): Boolean {
        // A view without a visibility property counts as visible, and the walk returns true at the
        // root, whose parentId is null.
        var at = v ?: return false
        while (true) {
            val vis = at.getProperty(RemoteViewProperty.VISIBILITY)
            if (vis != null && vis != VisibilityType.VISIBLE.value.toString()) return false
            at = box.getView(page, at.parentId ?: return true)
        }
    }

    private fun shown(resId: Int) = shown(view(resId))

    /**
     * The log is the first vertical list on the page.
     */
    private fun logList() = box.getViews(page).first { it.view.type == ViewType.VERTICAL_LIST_VIEW }

    private fun logLines(): List<String> {
        Host.idleFor(50)
        return logList().listItems.map { it.title }
    }

    @Test
    fun autoModeConnectsThePayloadStopsItsCameraAndGoesBackToTheApp() {
        // Before any mode is chosen, the box shows its start page with the payload notice, and the
        // log stays hidden.
        assertTrue(shown(R.string.remote_view_init_title))
        assertTrue(shown(box.findByText(page, "自动飞行模式需开启妙算设备！")))
        assertFalse(shown(logList()))

        click(R.string.remote_view_init_btn_start)
        val dialog = RemoteDialogManager.getInstance().shownDialog
        assertEquals(app.getString(R.string.remote_view_dialog_title), dialog.title)
        // The mode dialog offers manual and auto, with auto checked by default.
        assertEquals(listOf("手动飞行模式", "自动飞行模式"), dialog.elementConfigs.map { it.text })
        assertTrue(dialog.elementConfigs[1].isChecked)
        RemoteDialogManager.getInstance().choose(1)
        Host.idleFor(50)

        assertFalse(shown(R.string.remote_view_init_title))
        assertEquals(listOf("巡检进入自动飞行模式", "请开启妙算设备", "开启后请点击下方已开启按钮"), logLines())
        assertTrue(shown(R.string.remote_view_start))
        assertFalse(shown(R.string.remote_view_restart))

        // The payload is ready and reports its camera open before the app links.
        send("""{"type":"log","level":"I","message":"payload computer ready"}""", """{"type":"camera","level":"I","message":"open"}""")
        assertTrue(box.click(page, view(R.string.remote_view_start).id))
        // Right after the tap the box shows the connecting state, and the stop button once the
        // link is up.
        assertTrue(shown(R.string.remote_view_connecting))
        Host.waitFor { shown(R.string.remote_view_stop) }
        // Linking sends a single command, open, and the camera is then reported as in use.
        Host.waitFor { sent.isFile && sent.readLines() == listOf("open") }
        assertTrue(PipelineObject.isCameraUsed.value)
        assertTrue(logLines().contains("payload computer ready"))

        // Stop sends close and shows the release state until the payload confirms that its camera
        // is closed.
        click(R.string.remote_view_stop)
        assertTrue(shown(R.string.remote_view_release))
        Host.waitFor { sent.readLines() == listOf("open", "close") }
        send("""{"type":"camera","level":"I","message":"close"}""")
        Host.waitFor { shown(R.string.remote_view_restart) }
        assertFalse(shown(R.string.remote_view_release))
        assertTrue(logLines().contains("妙算设备已释放权限，APP可以获取媒体库数据。"))

        // The log button folds the list away with one tap, and opens it with the next.
        click(R.string.remote_view_logcat)
        assertFalse(shown(logList()))
        click(R.string.remote_view_logcat)
        assertTrue(shown(logList()))

        // Back asks the host, through NavigateManager, for a self-defined navigation to the app's
        // MainActivity.
        click(R.string.btn_back_to_plugin_app)
        val asked = NavigateManager.getInstance().lastRequest
        assertEquals(NavigateAction.Value.SELF_DEFINE, asked.value)
        assertEquals("com.fenlerex.plugin.main.MainActivity", asked.param)

        // Restart returns the box to the start page and drops the link.
        click(R.string.remote_view_restart)
        assertTrue(shown(R.string.remote_view_init_title))
        assertFalse(shown(R.string.remote_view_stop))
        assertFalse(PipelineObject.isConnected.value)
    }

    @Test
    fun manualModeSkipsThePayload() {
        click(R.string.remote_view_init_btn_start)
        // Index 0 is manual mode.
        RemoteDialogManager.getInstance().choose(0)
        Host.idleFor(50)

        assertEquals(listOf("巡检进入手动飞行模式", "点击按钮下方按钮可进入慧眼识株APP处理素材"), logLines())
        assertTrue(shown(R.string.remote_view_restart))
        assertFalse(shown(R.string.remote_view_start))
        assertTrue(PipelineObject.isUserCancelledPayload)
        // With the payload declined the app's own connect does nothing.
        PipelineObject.connectChannel()
        Host.idleFor(300)
        assertFalse(PipelineObject.isConnected.value)
    }

    @Test
    fun payloadDetectionsLogsAndCameraStateReachTheApp() {
        PayloadDetectionStore.clear(0)
        // The count is sampled before any message is sent, so the increase of one checked below
        // belongs to this detection.
        val synced = PipelineObject.syncedCount.value
        send(
            """{"type":"log","level":"I","message":"payload computer ready"}""",
            """{"type":"camera","level":"I","message":"open"}""",
            """{"type":"json","level":"I","message":"DJI_0002.JPG","detection":{"index":2,"filename":"DJI_0002.JPG","count":1,"boxes":[{"class":0,"conf":0.87,"rect":[5200,4800,1200,1600],"label":"poppy"}]}}""",
        )
        // Messages queued before linking are still read once the link opens.
        PipelineObject.connectChannel()
        Host.waitFor { PayloadDetectionStore.get("DJI_0002.JPG") != null }

        // The detection is stored under its filename, with the index and confidence from the JSON
        // and a timestamp set on arrival.
        val d = PayloadDetectionStore.get("DJI_0002.JPG")!!
        assertEquals(2, d.fileIndex)
        assertEquals(0.87f, d.boxes.single().confidence)
        assertTrue(d.timestamp > 0)
        assertEquals(synced + 1, PipelineObject.syncedCount.value)
        assertTrue(PipelineObject.syncing.value)
        assertTrue(PipelineObject.isConnected.value)
        assertTrue(PipelineObject.isCameraUsed.value)
        // The log reads in order: connecting, channel linked, the payload's own log line, then the
        // notice that the camera is in use.
        assertEquals(listOf("开始连接妙算设备", "秒算设备MOP通道已连接, 开始同步数据", "payload computer ready",
            "妙算设备正在使用相机，APP无法获取媒体库数据。"), logLines())

        send("""{"type":"camera","level":"I","message":"close"}""")
        Host.waitFor { !PipelineObject.isCameraUsed.value }
    }

    @Test
    fun messagesSplitAcrossReadsOrBrokenStillGetThrough() {
        PipelineObject.connectChannel()
        Host.waitFor { PipelineObject.isConnected.value }
        // Written without a newline, so this message is split across reads; it also carries a
        // data: prefix.
        feed.appendText("""data: {"type":"log","level":"I","message":"first """)
        Host.idleFor(300)
        // A real sleep lets the reader's timed read pick up the half line before the rest arrives.
        Thread.sleep(300)
        // The broken line and the unknown type add nothing to the log.
        send("""half"}""", "{broken", """{"type":"other","message":"x"}""", """{"type":"log","message":"after the bad line"}""")
        Host.waitFor { logLines().contains("after the bad line") }
        // The two halves join into one message with the prefix dropped, and the link keeps running
        // past the bad lines.
        assertEquals(listOf("first half", "after the bad line"), logLines().takeLast(2))
    }

    @Test
    fun aLongQuietLinkGoesOnReading() {
        System.setProperty("pipeline.read.timeout.ms", "0")   // each empty read times out at once: thousands of reads
        PipelineObject.connectChannel()
        Host.waitFor { PipelineObject.isConnected.value }
        // Half a second of quiet passes, and the link must still be reading afterwards.
        Thread.sleep(500)
        send("""{"type":"log","message":"still listening"}""")
        Host.waitFor { logLines().contains("still listening") }
    }

    @Test
    fun linkLossShowsAndTheStartButtonConnectsAgain() {
        PipelineObject.connectChannel()
        Host.waitFor { PipelineObject.isConnected.value }
        // The payload computer goes away: the next read fails and the app stops the link.
        feed.delete()
        // The app removes the failed pipeline before it reports the link as disconnected.
        Host.waitFor { PipelineManager.getInstance().pipelines.isEmpty() }
        Host.waitFor { !PipelineObject.isConnected.value }

        // The feed is recreated, and then the user runs the start flow again.
        feed.writeText("")
        click(R.string.remote_view_init_btn_start)
        RemoteDialogManager.getInstance().choose(1)
        click(R.string.remote_view_start)
        Host.waitFor { shown(R.string.remote_view_stop) }
        assertTrue(PipelineObject.isConnected.value)
        // The sent file was deleted in setUp, so open is the only command this test has sent.
        Host.waitFor { sent.isFile && sent.readLines() == listOf("open") }
    }
}
