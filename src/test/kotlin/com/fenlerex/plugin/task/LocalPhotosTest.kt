/*
 * Exercises the local import dialog on TaskActivity's media tab against PhoneAlbum. PhoneAlbum is
 * a ContentProvider registered under the "media" authority, and it serves the companion `photos`
 * list as MediaStore rows and file descriptors. setUp fills `photos` with two card files under
 * different folder paths, marks the aircraft connected and the payload declined, and registers the
 * provider. The test then opens the dialog, switches from the pilot-album tab to all photos, picks
 * one and confirms it. It checks the toast, the media grid, the count and LocalPhotoStore. shown()
 * forces a measure and layout so a RecyclerView has child rows to read.
 */
package com.fenlerex.plugin.task

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.ui.task.MediaFragment
import com.fenlerex.plugin.ui.task.TaskActivity
import com.fenlerex.plugin.ui.upload.LocalImportDialog
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.et.create
import dji.v5.manager.KeyManager
import java.io.File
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

/** Local photos on the media tab (job 18): the import dialog over the phone's album, then the local list. */
@RunWith(RobolectricTestRunner::class)
class LocalPhotosTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so tearDown can destroy the activity; it stays null if the test fails before building
     * it.
     */
    private var controller: ActivityController<TaskActivity>? = null

    /** The phone's media store: each photo is a card file shown under the folder path given with it. */
    class PhoneAlbum : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
            // A URI ending in a number asks for one photo, and only its display name is returned.
            // An index past the list throws.
            val id = uri.lastPathSegment?.toIntOrNull()
            if (id != null) return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(photos[id].first.name)) }
            // as Android 11 and newer do, a LIMIT in the sort order is refused
            require(order?.contains("LIMIT", ignoreCase = true) != true) { "Invalid token LIMIT" }
            // A projection is required here; a null one fails at the !!.
            val cols = projection!!
            return MatrixCursor(cols).apply {
                photos.forEachIndexed { i, (f, dir) ->
                    addRow(cols.map {
                        when (it) {
                            // The row index doubles as the _ID, so an item URI's last segment maps
                            // straight back into `photos`.
                            MediaStore.Images.Media._ID -> i.toLong()
                            MediaStore.Images.Media.DISPLAY_NAME -> f.name
                            // The folder paired with each photo appears only in this column. The
                            // pilot-album tab can therefore tell the two photos apart only by this
                            // path.
                            MediaStore.Images.Media.DATA -> "$dir/${f.name}"
                            // Modified times rise with the index, so DJI_0002.JPG (index 1) is
                            // newer than DJI_0003.JPG (index 0). The "all" tab lists it first.
                            MediaStore.Images.Media.DATE_MODIFIED -> 1_700_000_000L + i
                            else -> f.length()
                        }
                    }.toTypedArray())
                }
            }
        }
        /**
         * Opens the card file at the URI's index read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(photos[uri.lastPathSegment!!.toInt()].first, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes are ignored: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Lives in the companion because Robolectric creates the provider itself; tests reach its
         * data only through this shared list.
         */
        var photos: List<Pair<File, String>> = emptyList()
    }

    @Before
    fun setUp() {
        System.clearProperty("camera.card")
        KeyManager.getInstance().setValue(FlightControllerKey.KeyConnection.create(), true, null)
        // Marks the payload as declined by the user.
        PipelineObject.isUserCancelledPayload = true
        val card = File("stubs/camera-card")
        photos = listOf(
            File(card, "DJI_0003.JPG") to "/storage/emulated/0/DJI/com.dji.industry.pilot/Pilot Album",
            File(card, "DJI_0002.JPG") to "/storage/emulated/0/Download",
        )
        // "media" is the MediaStore authority, so the app's MediaStore queries and file opens are
        // answered by PhoneAlbum.
        Robolectric.setupContentProvider(PhoneAlbum::class.java, "media")
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun shown(rv: RecyclerView): List<String> {
        // Lays the list out at exactly 800x1200, so only rows that fit in that area exist as
        // children and are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 1200)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }
    }

    @Test
    fun photosPickedInTheImportDialogJoinTheLocalList() {
        val intent = Intent(app, TaskActivity::class.java).putExtra("extra_project_id", 1)
            .putExtra("extra_task_id", 101).putExtra("extra_task_name", "北坡一号区")
        controller = Robolectric.buildActivity(TaskActivity::class.java, intent).setup()
        val task = controller!!.get()
        Host.idleFor(500)
        // first() throws if the task screen has no MediaFragment.
        val media = task.supportFragmentManager.fragments.first { it is MediaFragment }
        task.findViewById<View>(R.id.btn_import).performClick()
        Host.idleFor(100)
        // The dialog is looked up in the media fragment's child fragment manager under its tag.
        val sheet = (media.childFragmentManager.findFragmentByTag(LocalImportDialog.FRAGMENT_TAG) as LocalImportDialog).requireView()
        val rv = sheet.findViewById<RecyclerView>(R.id.rv)
        // The rows are read only after the loading spinner is gone.
        Host.waitFor { sheet.findViewById<View>(R.id.progress).visibility == View.GONE }

        // The pilot album tab holds only photos in the pilot app's folders; "all" holds every photo.
        assertEquals(listOf("DJI_0003.JPG"), shown(rv))
        sheet.findViewById<View>(R.id.seg_all).performClick()
        // Switching tabs reloads the rows asynchronously, so the test polls until both photos are
        // shown.
        Host.waitFor { shown(rv).size == 2 }
        assertEquals(listOf("DJI_0002.JPG", "DJI_0003.JPG"), shown(rv))
        // Picks the first row, which is DJI_0002.JPG because of the newest-first order shown
        // above.
        rv.getChildAt(0).performClick()
        sheet.findViewById<View>(R.id.btn_confirm).performClick()
        Host.idleFor(100)

        assertEquals("已导入 1 张照片", ShadowToast.getTextOfLatestToast())
        val grid = task.findViewById<RecyclerView>(R.id.rv)
        // The grid holds only the one imported photo; the unpicked DJI_0003.JPG is not added.
        assertEquals(listOf("DJI_0002.JPG"), shown(grid))
        assertEquals("1", task.findViewById<TextView>(R.id.tv_count).text.toString())
        assertEquals(listOf("DJI_0002.JPG"), LocalPhotoStore.list(app).map { it.name })
    }
}
