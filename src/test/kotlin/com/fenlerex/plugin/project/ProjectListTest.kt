/*
 * Checks the signed-in project list screen: the task grid and its segment counts, the search and
 * project filters, pull-to-refresh, opening a task, the header's connection, clock and aircraft
 * readouts, and the payload prompt. The grid's data comes from projects.json on the local server,
 * and the Screens helpers reset shared state, sign in and switch the simulated aircraft. The
 * payload link follows the pipeline.feed.file system property; pointing it at
 * no-payload-here.jsonl leaves the payload unlinked. Tests that change the aircraft or the feed
 * rely on tearDown to restore both and stop the pipeline, because that state outlives a single
 * test.
 */
package com.fenlerex.plugin.project

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.start.Screens
import com.fenlerex.plugin.start.Screens.aircraft
import com.fenlerex.plugin.start.Screens.app
import com.fenlerex.plugin.start.Screens.tap
import com.fenlerex.plugin.start.Screens.text
import com.fenlerex.plugin.start.Screens.texts
import com.fenlerex.plugin.ui.project.ProjectListActivity
import com.fenlerex.plugin.ui.task.TaskActivity
import dji.open.pilot.client.manager.ServerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 7 (task grid), 8 (open a task) and 9 (payload prompt, header), signed in on the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class ProjectListTest {
    @Before fun setUp() = Screens.reset()

    @After fun tearDown() {
        aircraft(true)
        System.clearProperty("pipeline.feed.file")
        // PipelineObject's interface is stopped so that the next test starts without a link.
        PipelineObject.stopInterface()
    }

    private fun list(): ProjectListActivity {
        Screens.signIn()
        val a = Screens.open(ProjectListActivity::class.java)
        // The grid fills asynchronously after the fetch; the extra idle lets the RecyclerView lay
        // out its holders so that enter() can find them.
        Host.waitFor { grid(a).adapter!!.itemCount > 0 }
        Host.idleFor(100)
        return a
    }

    private fun grid(a: ProjectListActivity) = a.findViewById<RecyclerView>(R.id.rv_task)
    private fun shown(a: ProjectListActivity) = grid(a).adapter!!.itemCount
    /**
     * Returns the labels of the three segments in the order all, active, pending, each ending with
     * its count.
     */
    private fun segs(a: ProjectListActivity) = listOf(R.id.seg_all, R.id.seg_active, R.id.seg_pending).map { text(a, it) }
    private fun enter(a: ProjectListActivity, pos: Int) =
        grid(a).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.btn_enter).performClick()

    @Test fun gridShowsTheUsersTasksWithCountsAndSyncTime() {
        val a = list()
        // The user's five tasks split into three active and two pending.
        assertEquals(5, shown(a))
        assertEquals(listOf("全部 5", "进行中 3", "未开始 2"), segs(a))
        assertTrue(text(a, R.id.tv_sync).matches(Regex("上次同步 \\d\\d:\\d\\d")))
        assertEquals("全部项目", text(a, R.id.dd_project))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test fun searchProjectAndSegmentFilterTheGrid() {
        val a = list()
        // The search text matches a single task, and clearing it brings all five back.
        a.findViewById<EditText>(R.id.et_search).setText("河谷")
        Host.waitFor { shown(a) == 1 }
        a.findViewById<EditText>(R.id.et_search).setText("")
        Host.waitFor { shown(a) == 5 }

        tap(a, R.id.dd_project_box)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly to select the third project; the segment counts
        // are then recomputed for that project alone.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        Host.waitFor { shown(a) == 2 }
        assertEquals("南村农田复查", text(a, R.id.dd_project))
        assertEquals(listOf("全部 2", "进行中 0", "未开始 2"), segs(a))

        tap(a, R.id.seg_active)
        // That project has no active task, so the empty label shows in place of the grid.
        Host.waitFor { shown(a) == 0 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_empty).visibility)
        tap(a, R.id.seg_pending)
        Host.waitFor { shown(a) == 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test fun pullToRefreshFetchesTheServersNewTasks() {
        val a = list()
        val data = File("target/standin/server-data/projects.json")
        // Adds task 104 next to 103 in the server's data; the counts then read six in total with
        // four active, so the new task counts as active.
        data.writeText(data.readText().replace("""{ "taskId": 103, "taskName": "北坡河谷" }""",
            """{ "taskId": 103, "taskName": "北坡河谷" }, { "taskId": 104, "taskName": "北坡山脊" }"""))
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Host.waitFor { shown(a) == 6 }
        assertEquals(listOf("全部 6", "进行中 4", "未开始 2"), segs(a))
        // The spinner is turned off once the reload has finished.
        assertFalse(swipe.isRefreshing)
    }

    @Test fun enterOpensTheTaskWithItsIds() {
        val a = list()
        enter(a, 0)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(TaskActivity::class.java.name, i.component!!.className)
        // The first card passes project 1, task 101 and both names to TaskActivity as extras.
        assertEquals(1, i.getIntExtra("extra_project_id", 0))
        assertEquals(101, i.getIntExtra("extra_task_id", 0))
        assertEquals("北坡一号区", i.getStringExtra("extra_task_name"))
        assertEquals("北坡林区巡查", i.getStringExtra("extra_project_name"))
    }

    @Test fun taskStaysClosedWithoutAircraftOrHost() {
        val a = list()
        // Both guards apply to the enter tap: a missing aircraft gives one toast, and with the
        // aircraft back, a disconnected host gives another.
        aircraft(false)
        enter(a, 0)
        Host.idleFor(100)
        assertEquals("错误：未检测到飞机连接状态，请检测飞机连接", ShadowToast.getTextOfLatestToast())
        aircraft(true)
        app.mainViewModel.serverState.value = ServerState.DISCONNECTED // as the SDK reports the host gone
        enter(a, 0)
        Host.idleFor(100)
        assertEquals("错误：未检测到 Pilot 2 连接，请先进入插件模式", ShadowToast.getTextOfLatestToast())
        // Neither of the refused taps started an activity.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun headerShowsLinksClockAndAircraftInfo() {
        val a = list()
        // The payload label reads connected only after the pipeline has linked, so the test waits
        // for the link first.
        Host.waitFor { PipelineObject.isConnected.value }
        Host.idleFor(100)
        assertEquals("Pilot 已连接", text(a, R.id.tv_pilot))
        assertEquals("妙算已连接", text(a, R.id.tv_payload))
        assertTrue(text(a, R.id.tv_clock).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        assertEquals("DJI Matrice 4T", text(a, R.id.tv_aircraft))

        tap(a, R.id.aircraft_box)
        // The aircraft dialog lists the serial number, the remote controller and the model code.
        val info = ShadowDialog.getLatestDialog().texts().joinToString("\n")
        assertTrue(info, "STANDIN0000000001" in info && "DJI RC Plus 2" in info && "M4T" in info)

        aircraft(false)
        Host.idleFor(100)
        assertEquals("飞机未连接", text(a, R.id.tv_aircraft))
    }

    private fun promptWithoutPayload(): Pair<ProjectListActivity, AlertDialog> {
        // With the feed pointed here the pipeline cannot link, so the screen shows its prompt to
        // enable the payload.
        System.setProperty("pipeline.feed.file", "target/standin/no-payload-here.jsonl")
        val a = list()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing && "去开启" in d.texts())
        assertEquals("妙算未连接", text(a, R.id.tv_payload))
        return a to d
    }

    @Test fun declinedPayloadIsNotAskedOrLinkedAgain() {
        val (_, d) = promptWithoutPayload()
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idleFor(100)
        // The refusal is recorded in PipelineObject, so it outlives this screen.
        assertTrue(PipelineObject.isUserCancelledPayload)

        System.clearProperty("pipeline.feed.file") // the payload is there now
        val shown = ShadowDialog.getShownDialogs().size
        // A new screen opened with the payload available again neither links nor adds a dialog,
        // because of the earlier refusal.
        val b = Screens.open(ProjectListActivity::class.java)
        Host.idleFor(500)
        assertFalse(PipelineObject.isConnected.value)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals("妙算未连接", text(b, R.id.tv_payload))
    }

    @Test fun droppedPayloadTurnsDotOffAndRetryLinksAgain() {
        val a = list()
        Host.waitFor { PipelineObject.isConnected.value }
        // Changing the property mid-link makes the running link drop, which turns the dot off and
        // brings the prompt back.
        System.setProperty("pipeline.feed.file", "target/standin/no-payload-here.jsonl") // the payload goes away
        Host.waitFor { !PipelineObject.isConnected.value }
        Host.idleFor(100)
        assertEquals("妙算未连接", text(a, R.id.tv_payload))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing && "去开启" in d.texts())

        System.clearProperty("pipeline.feed.file") // and comes back; the user asks to link it
        // With the feed restored, the prompt's positive button links again.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitFor { PipelineObject.isConnected.value }
        Host.idleFor(100)
        assertEquals("妙算已连接", text(a, R.id.tv_payload))
    }
}
