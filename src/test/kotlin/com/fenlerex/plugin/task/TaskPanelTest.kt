/*
 * Robolectric tests of TaskActivity's panel at a landscape 1024×600 dp size. The tests cover the
 * title and its fallback, which tabs appear depending on whether the payload was declined, tab
 * switching, the upload-queue button's count and dialog, the back button, keeping the media model
 * across a recreate, and finishing when ids are missing. Most screens are opened through
 * SuspectTaskScreen.open, which idles the main looper and records the controller so that close()
 * can destroy it after each test.
 */
package com.fenlerex.plugin.task

import android.content.Intent
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.task.SuspectTaskScreen.open
import com.fenlerex.plugin.task.SuspectTaskScreen.text
import com.fenlerex.plugin.ui.task.MediaFragment
import com.fenlerex.plugin.ui.task.SuspectFragment
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.ui.upload.UploadListDialog
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.upload.UploadType
import com.fenlerex.plugin.mop.PipelineObject
import com.google.android.material.tabs.TabLayout
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFileListState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Job 10: the task panel (title, tabs, back, upload-queue button). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class TaskPanelTest {
    /**
     * Each test starts from fresh static state; after it, the screens it opened are torn down and
     * finished upload jobs are cleared.
     */
    @Before fun reset() = SuspectTaskScreen.reset()
    @After fun close() = SuspectTaskScreen.close()

    /**
     * This returns the tab labels in their on-screen order.
     */
    private fun tabs(a: android.app.Activity): List<String> {
        val t = a.findViewById<TabLayout>(R.id.tabs)
        return (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() }
    }

    @Test fun panelShowsTaskTabsAndUploadQueue() {
        val a = open(taskName = "巡检 A")
        assertEquals("巡检 A", text(a, R.id.tv_title))
        assertEquals(listOf("嫌疑目标", "手动飞行结果"), tabs(a))
        // The payload is not declined here, so the suspect tab comes first and its fragment
        // exists.
        assertTrue(a.supportFragmentManager.fragments.any { it is SuspectFragment })

        // Selecting tab 1 must move the pager too; the media fragment is resumed only once its
        // page is current.
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        Host.idleFor(100)
        assertEquals(1, a.findViewById<ViewPager2>(R.id.pager).currentItem)
        assertTrue(a.supportFragmentManager.fragments.any { it is MediaFragment && it.isResumed })

        // The queue may already hold jobs, so the count is taken first. The button then shows n +
        // 1, which shows that finished jobs are counted too.
        val n = UploadQueue.jobs.value.size
        UploadQueue.done(UploadQueue.create(UploadType.PHOTO, "近景 DJI_0001.JPG").id)   // finished: close() clears it
        Host.idleFor(100)
        assertEquals("工单中心（${n + 1}）", text(a, R.id.btn_upload_tasks))
        a.findViewById<TextView>(R.id.btn_upload_tasks).performClick()
        Host.idleFor(100)
        assertTrue(a.supportFragmentManager.fragments.any { it is UploadListDialog })

        a.findViewById<android.view.View>(R.id.btn_back).performClick()
        // Back finishes the activity rather than only closing a page.
        assertTrue(a.isFinishing)
    }

    @Test fun declinedPayloadLeavesMediaTabAloneAndTitleFallsBackToProject() {
        // A declined payload leaves only the media tab, and an empty task name makes the title
        // fall back to the project name.
        PipelineObject.isUserCancelledPayload = true
        val a = open(taskName = "", projectName = "项目一")
        assertEquals("项目一", text(a, R.id.tv_title))
        assertEquals(listOf("媒体"), tabs(a))
        assertTrue(a.supportFragmentManager.fragments.none { it is SuspectFragment })
    }

    @Test fun turningThePanelKeepsItsMediaModelUntilThePanelCloses() {
        // The controller is built directly, not through open(), so close() won't destroy it; the
        // test destroys it itself at 288.
        val screen = Robolectric.buildActivity(TaskActivity::class.java, Intent(SuspectTaskScreen.app, TaskActivity::class.java)
            .putExtra("extra_project_id", 1).putExtra("extra_task_id", 11)).setup()
        val media = screen.get().mediaViewModel
        // recreate() simulates a configuration change; getting the same instance back shows the
        // model outlived the first activity.
        screen.recreate()
        Host.idleFor(100)
        assertSame(media, screen.get().mediaViewModel)
        assertEquals(MediaFileListState.IDLE, media.syncState.value)
        screen.pause().stop().destroy()
        // Closed for good, the model has let go of the media manager: its states reach it no more.
        MediaDataCenter.getInstance().mediaManager.disable(null)
        assertEquals(MediaFileListState.IDLE, media.syncState.value)
    }

    @Test fun missingIdsCloseThePanel() {
        // Without project and task ids the activity finishes itself and shows a toast.
        val a = open(withIds = false)
        Host.idleFor(100)
        assertTrue(a.isFinishing)
        assertEquals("参数异常", ShadowToast.getTextOfLatestToast())
    }
}
