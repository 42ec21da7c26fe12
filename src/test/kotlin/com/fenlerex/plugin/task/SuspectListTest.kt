package com.fenlerex.plugin.task

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.task.SuspectTaskScreen.app
import com.fenlerex.plugin.task.SuspectTaskScreen.cards
import com.fenlerex.plugin.task.SuspectTaskScreen.detect
import com.fenlerex.plugin.task.SuspectTaskScreen.map
import com.fenlerex.plugin.task.SuspectTaskScreen.open
import com.fenlerex.plugin.task.SuspectTaskScreen.text
import com.google.android.material.card.MaterialCardView
import dji.v5.manager.mop.PipelineManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job 11: the suspect list (join, sort, counts, states, map pins, selection, live refresh, clear-cache prompt). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class SuspectListTest {
    @Before fun reset() = SuspectTaskScreen.reset()
    @After fun close() = SuspectTaskScreen.close()

    @Test fun listFollowsDetectionsAndReviewsWithPinsAndClearPrompt() {
        detect("DJI_0002.JPG", 2, 0.87f)
        detect("DJI_0004.JPG", 4, 0.55f)
        val a = open()
        assertEquals(listOf("01  DJI_0004.JPG", "02  DJI_0002.JPG"), cards(a))
        assertEquals("2", text(a, R.id.tv_count))
        assertEquals(listOf("低疑似", "高疑似"), cards(a, R.id.btn_type))
        assertFalse(a.findViewById<View>(R.id.btn_dispatch).isEnabled)

        // live: a new detection from the payload and a review are joined in while the screen is open
        detect("DJI_0003.JPG", 3, 0.7f)
        ReviewStore.setStatus(app, "DJI_0003.JPG", ReviewStatus.CONFIRMED)
        Host.idleFor(100)
        assertEquals(listOf("01  DJI_0004.JPG", "02  DJI_0003.JPG", "03  DJI_0002.JPG"), cards(a))
        assertEquals("已确认", cards(a, R.id.btn_type)[1])
        assertEquals("待复核 0 · 已确认 1", text(a, R.id.tv_confirmed))
        assertEquals("一键下发（1）", text(a, R.id.btn_dispatch))

        // once the camera photos are paged in, their XMP places the pins; a pin tap selects its card
        Host.waitFor { map(a).markers.size == 3 }
        map(a).clickMarker(map(a).markers.first { it.title == "DJI_0002.JPG" })
        Host.idleFor(100)
        val rv = SuspectTaskScreen.list(a)
        cards(a)
        assertEquals(listOf(0, 0, 4), (0 until rv.childCount).map { (rv.getChildAt(it) as MaterialCardView).strokeWidth })

        // the payload sends a point, its link drops and comes back through the retry path with the store still full:
        // the user is asked, and yes clears what was cached before this link, while what arrives on it stays
        val feed = File("target/standin/t11-feed.jsonl").apply { parentFile!!.mkdirs(); writeText(sent("DJI_0001.JPG", 1)) }
        System.setProperty("pipeline.feed.file", feed.path)
        PipelineManager.getInstance().reset()
        PipelineObject.connectChannel()
        Host.waitFor { PayloadDetectionStore.size() == 4 }
        System.setProperty("pipeline.feed.file", "target/standin/no-payload-here.jsonl")
        Host.waitFor { !PipelineObject.isConnected.value }
        System.setProperty("pipeline.feed.file", feed.path)
        PipelineObject.connectChannelWithRetry()
        Host.waitFor { PipelineObject.initStatus.value }
        val received = PipelineObject.syncedCount.value
        feed.appendText(sent("DJI_0003.JPG", 3))
        Host.waitFor { PipelineObject.syncedCount.value > received }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        assertEquals(listOf("DJI_0003.JPG"), PayloadDetectionStore.all().map { it.fileName })
        assertFalse(PipelineObject.initStatus.value)
        assertEquals(listOf("01  DJI_0003.JPG"), cards(a))
    }

    /** A detection line as the payload computer sends it. */
    private fun sent(name: String, index: Int) =
        """{"type":"json","level":"I","message":"$name","detection":{"index":$index,"filename":"$name","count":1,""" +
            """"boxes":[{"class":0,"conf":0.9,"rect":[5000,5000,1000,1000],"label":"poppy"}]}}""" + "\n"

    @Test fun emptyStatesSayWhatIsMissing() {
        SuspectTaskScreen.card()   // a camera card without photos, and no local photos
        val a = open()
        Host.idleFor(2000)
        assertEquals("暂无疑似点位", text(a, R.id.tv_empty_title))
        assertFalse(a.findViewById<View>(R.id.btn_empty_primary).isShown)

        // the payload starts sending: the list waits for it and offers the media tab
        SuspectTaskScreen.syncing(true)
        Host.idleFor(100)
        assertEquals("正在同步识别结果", text(a, R.id.tv_list_title))
        assertEquals("正在同步 AI 识别结果", text(a, R.id.tv_empty_title))
        assertTrue(a.findViewById<View>(R.id.skeleton_box).isShown)
        a.findViewById<View>(R.id.btn_media).performClick()
        Host.idleFor(100)
        assertEquals(1, a.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.pager).currentItem)
    }
}
