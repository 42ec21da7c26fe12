/*
 * Robolectric tests of a task's wayline box and of WaylineStore. The first test drives the box's
 * dialogs to import a KMZ, push it to the host's library file and request the host's waypoint
 * list. The second checks parsing rules directly: the wpml file is preferred, coordinates with a
 * zero are dropped, altitudes are dropped, bad zips are handled, and a saved KML replaces the KMZ.
 * setUp removes the task's stored wayline, the navigation record and the pushed file, so each test
 * starts with none of them.
 */
package com.fenlerex.plugin.task

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.wayline.WaylineStore
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.ui.NavigateManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 16: the task's wayline box imports a KMZ, pushes it to the host's library and opens the host's waypoint list. */
@RunWith(RobolectricTestRunner::class)
class WaylineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only the first test sets this, so the null-safe calls in close() skip the second test.
     */
    private var screen: ActivityController<TaskActivity>? = null
    /**
     * The test expects pushing to write the KMZ here, named after the task id.
     */
    private val library = File("target/standin/waylines/$TASK.kmz")

    @Before
    fun setUp() {
        WaylineStore.remove(app, TASK)
        NavigateManager.getInstance().reset()
        library.delete()
    }

    @After
    fun close() { screen?.pause()?.stop()?.destroy() }

    @Test
    fun importPushAndOpenTheHostsWaypointList() {
        val activity = Robolectric.buildActivity(TaskActivity::class.java, Intent(app, TaskActivity::class.java)
            .putExtra("extra_project_id", 1).putExtra("extra_task_id", TASK)).also { screen = it }.setup().get()
        // The screen is left 500 ms to settle before the KMZ is written and the box is used.
        Host.idleFor(500)
        kmz(File(activity.getExternalFilesDir(null), "route.kmz"), "wpmz/waylines.wpml" to PLACEMARKS)
        val box = activity.findViewById<ViewGroup>(R.id.wayline_empty_box)
        val label = box.getChildAt(0) as TextView
        assertEquals("暂无航线", label.text.toString())

        choose(box, "导入航线")
        choose(null, "route.kmz\n" + activity.getExternalFilesDir(null))
        // The test waits until the label shows the imported file name before checking the toast.
        Host.waitFor { label.text.toString() == "route.kmz" }
        // The count of 3 comes from the three placemarks: the third's 0,25.0 pair is dropped but
        // its 102.73,25.06 pair is kept.
        assertEquals("已导入航线，共 3 个航点", ShadowToast.getTextOfLatestToast())

        choose(box, "推送到 Pilot 航线库")
        assertTrue("the host's library holds the KMZ", library.isFile)
        // Once a wayline is loaded, tapping the box opens a dialog whose title sums up the file,
        // its point count and whether it was pushed.
        box.performClick()
        val title = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals("route.kmz · 3 个航点 · 已推送", title!!.text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        choose(box, "前往 Pilot 航线任务")
        assertEquals(NavigateAction.Value.PILOT_WAYPOINT_MISSION_LIST, NavigateManager.getInstance().lastRequest.value)
    }

    @Test
    fun kmzParsingPrefersTheWaylineFileAndKmlOnlyShowsOnTheMap() {
        // waylines.wpml wins over template.kml; a zero coordinate drops its point, an altitude is dropped.
        val f = File(app.cacheDir, "a.kmz")
        // The archive holds both files; the result is PLACEMARKS' points, not the 1,2 from
        // template.kml.
        kmz(f, "wpmz/template.kml" to "<coordinates>1,2</coordinates>", "wpmz/waylines.wpml" to PLACEMARKS)
        // Each point comes back as lon, lat; the altitude of 50 in the first placemark is dropped.
        assertEquals(listOf(listOf(102.71, 25.04), listOf(102.72, 25.05), listOf(102.73, 25.06)),
            WaylineStore.parse(f).map { it.toList() })
        // Each pair has a zero component, so both are dropped and the result is empty.
        assertEquals(emptyList<DoubleArray>(), WaylineStore.parseCoordinates("<coordinates>0,25.0 102.7,0</coordinates>"))
        // A file that is not a zip gives an empty list rather than an exception.
        File(app.cacheDir, "bad.kmz").apply { writeText("not a zip") }.let { assertTrue(WaylineStore.parse(it).isEmpty()) }

        // A KML replaces the task's KMZ and can't be pushed.
        f.inputStream().use { WaylineStore.save(app, TASK, it, "a.kmz", "local") }
        // Saving a KML for the same task replaces the KMZ; the upper-case "KML" extension is still
        // recognised, and the stored file's extension is lower-case "kml".
        val kml = WaylineStore.save(app, TASK, "<kml>$PLACEMARKS</kml>".byteInputStream(), "b.KML", "local")
        assertEquals("kml", WaylineStore.file(app, TASK)!!.extension)
        assertFalse(kml.canPush)
        // The KML's points are parsed from its own text: 3, by the same rules as at 362.
        assertEquals(3, WaylineStore.get(app, TASK)!!.points.size)
    }

    /** Taps [view] (null: the dialog already open), then the item of the newest dialog reading [item]. */
    private fun choose(view: View?, item: String) {
        // For a null view, the dialog must already be open.
        view?.performClick()
        Host.idleFor(100)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // first() throws if no item's text matches, which fails the test with no further step.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(null, i, i.toLong())
        Host.idleFor(100)
    }

    /**
     * Each text entry becomes one zip entry; use closes the stream, which finishes the archive.
     */
    private fun kmz(file: File, vararg entries: Pair<String, String>) = ZipOutputStream(file.outputStream()).use { z ->
        for ((name, text) in entries) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
    }

    private companion object {
        /**
         * 101 serves as both the task id extra and the WaylineStore key.
         */
        const val TASK = 101
        /**
         * The third placemark holds two space-separated tuples, so one placemark can give a
         * dropped point and a kept point.
         */
        const val PLACEMARKS = "<Placemark><Point><coordinates>102.71,25.04,50</coordinates></Point></Placemark>" +
            "<Placemark><Point><coordinates>102.72,25.05</coordinates></Point></Placemark>" +
            "<Placemark><Point><coordinates>0,25.0 102.73,25.06</coordinates></Point></Placemark>"
    }
}
