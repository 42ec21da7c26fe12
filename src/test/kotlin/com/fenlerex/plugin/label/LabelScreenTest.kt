/*
 * Drives LabelActivity under Robolectric the way a user would, with real intents, clicks and touch
 * events, and then checks both the views and the stores the screen writes to. The label list,
 * review and detection stores, map widgets and coordinate mode are singletons shared between
 * tests, so the @Before method empties them first. Helpers open the screen either from a
 * camera-card MediaFile or from a renamed local copy of a card photo. They run the main looper
 * after every action and turn photo pixel coordinates into view coordinates, so gestures land on
 * the intended bitmap point. Dialog choices go through whichever AlertDialog was shown last.
 */
package com.fenlerex.plugin.label

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.PayloadBox
import com.fenlerex.plugin.data.model.PayloadDetection
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.data.repository.PhotoRole
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.ui.project.LabelActivity
import com.fenlerex.plugin.ui.project.LabelNav
import com.fenlerex.plugin.ui.task.MapCoordMode
import com.fenlerex.plugin.ui.task.MapCoordPrefs
import com.fenlerex.plugin.ui.view.ImageLabelingView
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.upload.UploadType
import com.fenlerex.plugin.utils.GeoUtils
import com.fenlerex.plugin.utils.LocalFileUtils
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import dji.open.pilot.base.manager.map.MapDrawerType
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.file.FileTransferManager
import dji.open.pilot.client.manager.ui.MapWidgetManager
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.sdk.keyvalue.value.camera.CameraStorageLocation
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.media.CameraCard
import dji.v5.manager.datacenter.media.MediaFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The label screen's jobs, run as the user does: open a photo, read its rows, edit boxes, take suggestions, set attributes, confirm, project. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class LabelScreenTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private fun str(id: Int) = app.getString(id)

    /**
     * Runs before every test, so no test sees labels, review states, detections, map points or a
     * coordinate mode left behind by another.
     */
    @Before
    fun reset() {
        LabelNav.set(emptyList())
        ReviewStore.clear(app)
        PayloadDetectionStore.clear(0)
        MapWidgetManager.getInstance().reset()
        // WGS84 is the baseline mode; mapTools switches it, and the projection test expects the
        // shot point in raw WGS84 latitude.
        MapCoordPrefs.set(app, MapCoordMode.WGS84)
    }

    /** A copy of a camera-card photo under another name, as a photo imported to the tablet. */
    private fun local(card: String, name: String): File =
        File("stubs/camera-card/$card").copyTo(File(app.filesDir, "local/$name"), overwrite = true)

    /**
     * setup() takes the activity through create, start and resume. The idle() call then drains
     * what the screen posted while loading, so the rows, bitmap and suggestions are filled before
     * any assertion reads them.
     */
    private fun open(extras: Intent.() -> Unit): LabelActivity {
        val intent = Intent(app, LabelActivity::class.java).apply(extras)
        val a = Robolectric.buildActivity(LabelActivity::class.java, intent).setup().get()
        idle()
        return a
    }

    /**
     * These extra keys are the ones LabelActivity reads for a local photo. Review mode is off
     * unless asked for.
     */
    private fun openLocal(file: File, review: Boolean = false) = open {
        putExtra("extra_file_path", file.path)
        putExtra("extra_review_mode", review)
    }

    /**
     * Runs only the main-looper tasks that are already due and leaves the clock alone. Work
     * scheduled later or finished on other threads needs Host.idleFor or Host.waitFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun tap(a: LabelActivity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun text(a: LabelActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Each metadata row is a layout whose value sits in a tv_v child, so the row's id alone is
     * enough to find its text.
     */
    private fun row(a: LabelActivity, id: Int) = a.findViewById<View>(id).findViewById<TextView>(R.id.tv_v).text.toString()
    /**
     * Fails the test if no dialog was shown or if the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks an entry of the dialog's list, as a tap on it. */
    private fun pick(i: Int) {
        val list = dialog().listView
        // A freshly built item view is passed to performItemClick, which fires the list's item
        // listener as a tap would and closes a choice dialog the same way.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        idle()
    }

    /** A point of the photo (bitmap pixels) on the screen, where the view shows it at 100%. */
    private fun screen(iv: ImageLabelingView, bx: Float, by: Float): PointF {
        val b = iv.bitmap!!
        // This is fit-centre scaling at the default zoom. Example: a view of 800×480 and a bitmap
        // of 160×120 give s = min(5, 4) = 4, so the photo is drawn at 640×480 with 80 px of margin
        // left and right, and pixel (20, 20) maps to (160, 80). The result is wrong once the view
        // has been zoomed or panned.
        val s = minOf(iv.width.toFloat() / b.width, iv.height.toFloat() / b.height)
        return PointF((iv.width - b.width * s) / 2 + bx * s, (iv.height - b.height * s) / 2 + by * s)
    }

    private fun touch(iv: ImageLabelingView, action: Int, p: PointF) {
        // Down and event times of 0 and no meta state are enough here, because the view only reads
        // the action and the position. recycle() hands the event back to the pool.
        val e = MotionEvent.obtain(0, 0, action, p.x, p.y, 0)
        iv.dispatchTouchEvent(e)
        e.recycle()
        idle()
    }

    private fun tapPhoto(iv: ImageLabelingView, bx: Float, by: Float) {
        val p = screen(iv, bx, by)
        touch(iv, MotionEvent.ACTION_DOWN, p)
        touch(iv, MotionEvent.ACTION_UP, p)
    }

    private fun drawBox(a: LabelActivity, iv: ImageLabelingView, l: Float, t: Float, r: Float, b: Float, label: Int) {
        // Selecting the draw tool first is needed: under the move tool the same drag would select
        // or move a box instead of drawing one.
        tap(a, R.id.tool_draw)
        touch(iv, MotionEvent.ACTION_DOWN, screen(iv, l, t))
        // An intermediate move makes the drag look like a real stroke before it ends at the
        // opposite corner.
        touch(iv, MotionEvent.ACTION_MOVE, screen(iv, (l + r) / 2, (t + b) / 2))
        touch(iv, MotionEvent.ACTION_MOVE, screen(iv, r, b))
        touch(iv, MotionEvent.ACTION_UP, screen(iv, r, b))
        // The new box asks for its label in a list dialog. As the tests assert, index 0 gives
        // poppy, 1 cannabis and 2 capsule.
        pick(label)
    }

    // Job 20: open a photo downloaded from the aircraft, then go to the next one.
    @Test
    fun opensAPhotoFromTheAircraftAndPagesOn() {
        // Sequence numbers count from 1, and every LabelNav entry carries its MediaFile so paging
        // can start the next screen with it.
        val media = CameraCard.files(CameraStorageLocation.SDCARD).mapIndexed { i, f -> MediaFile(f, i + 1) }
        LabelNav.set(media.map { LabelNav.Entry(it.fileName, media = it) })
        // Opening the second of the card's files puts this photo at position 2 in the title.
        val a = open { putExtra("extra_media_file", media[1]) }

        val downloaded = File(LocalFileUtils.getPhotoDir(app), "DJI_0002.JPG")
        // The photo is downloaded into the app's photo directory in full, and its local path is
        // recorded in PhotoAttrStore under the file name.
        assertEquals(media[1].fileSize, downloaded.length())
        assertEquals(downloaded.absolutePath, PhotoAttrStore.get("DJI_0002.JPG").localPath)
        assertEquals(160, a.findViewById<ImageLabelingView>(R.id.iv_img).bitmap!!.width)
        assertEquals("DJI_0002.JPG   (2 / ${media.size})", text(a, R.id.tv_file))
        // The camera's capture time, and its XMP fills the position rows.
        assertEquals("2026-05-12 10:21:11", row(a, R.id.row_time))
        assertEquals("102.712602", row(a, R.id.row_lon))
        assertEquals("52.7 m", row(a, R.id.row_alt))
        // The upload button follows the upload queue.
        val job = UploadQueue.create(UploadType.PHOTO, "t5")
        // The queue change reaches the button only after the looper runs.
        idle()
        assertEquals(app.getString(R.string.hy_upload_tasks_n, UploadQueue.jobs.value.size), text(a, R.id.btn_upload_tasks))
        // The upload queue is not cleared in reset(), so this test finishes and clears its own
        // job.
        UploadQueue.done(job.id); UploadQueue.clearFinished()

        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_prev).visibility)
        tap(a, R.id.btn_next)
        // Next starts a new LabelActivity carrying the following MediaFile and finishes this one,
        // rather than reloading in place.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LabelActivity::class.java.name, next.component!!.className)
        assertEquals("DJI_0003.JPG", (next.getSerializableExtra("extra_media_file") as MediaFile).fileName)
        assertTrue(a.isFinishing)
    }

    // Job 20's error path: with the aircraft away the download fails and offers a retry.
    @Test
    fun failedDownloadOffersRetry() {
        val connection = KeyTools.createKey(FlightControllerKey.KeyConnection)
        // With the aircraft reported as disconnected, the download fails and leaves no bitmap.
        KeyManager.getInstance().setValue(connection, false, null)
        // The finally block restores the connection even when an assertion fails, because
        // KeyManager outlives the test.
        try {
            val a = open { putExtra("extra_media_file", MediaFile(File("stubs/camera-card/DJI_0004.JPG"), 4)) }
            val iv = a.findViewById<ImageLabelingView>(R.id.iv_img)
            assertNull(iv.bitmap)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_retry).visibility)
            KeyManager.getInstance().setValue(connection, true, null)
            // Retrying after the connection returns downloads the photo and hides the retry
            // button.
            tap(a, R.id.btn_retry)
            assertEquals(160, iv.bitmap!!.width)
            assertEquals(View.GONE, a.findViewById<View>(R.id.btn_retry).visibility)

            // A disk that fills up while the photo comes in fails the same way.
            val full = File(LocalFileUtils.getPhotoDir(app), "DJI_0003.JPG").apply { delete() }
            // Every write to /dev/full fails with "no space left", so linking the download target
            // there makes the write fail partway through.
            java.nio.file.Files.createSymbolicLink(full.toPath(), File("/dev/full").toPath())
            val b = open { putExtra("extra_media_file", MediaFile(File("stubs/camera-card/DJI_0003.JPG"), 3)) }
            assertEquals(View.VISIBLE, b.findViewById<View>(R.id.btn_retry).visibility)
            // A failed download records no local path, so a half-written file is never offered as
            // the photo.
            assertNull(PhotoAttrStore.get("DJI_0003.JPG").localPath)
            full.delete()
        } finally {
            KeyManager.getInstance().setValue(connection, true, null)
        }
    }

    // Job 21: the time, longitude, latitude and altitude rows of a local photo.
    @Test
    fun showsThePhotosMetadataRows() {
        // The copy gets a new name, so the rows and the review state are keyed by that name while
        // the data comes from the card photo's EXIF and XMP.
        val a = openLocal(local("DJI_0001.JPG", "T5_21.JPG"))
        assertEquals("2026-05-12 10:21:05", row(a, R.id.row_time))
        assertEquals("102.712345", row(a, R.id.row_lon))
        assertEquals("25.040612", row(a, R.id.row_lat))
        assertEquals("52.3 m", row(a, R.id.row_alt))
        // Opening a photo stores its position and altitude in ReviewStore already, before anything
        // is confirmed.
        val state = ReviewStore.get("T5_21.JPG")
        assertEquals(25.040612, state.lat, 1e-6)
        assertEquals(52.3, state.altitude, 1e-9)
    }

    // Job 22: draw a box, relabel it, undo, delete, zoom, hide the boxes.
    @Test
    fun editsBoxes() {
        val a = openLocal(local("DJI_0001.JPG", "T5_22.JPG"))
        val iv = a.findViewById<ImageLabelingView>(R.id.iv_img)
        // A positive width shows that layout has run. screen() divides by the view size, so a
        // drawn gesture is meaningless without it.
        assertTrue(iv.width > 0)

        // The drag spans bitmap pixels (20, 20) to (100, 80), and the saved rectangle is checked
        // back in those same pixel units.
        drawBox(a, iv, 20f, 20f, 100f, 80f, label = 1)
        assertEquals(1, iv.boxes.size)
        assertEquals(str(R.string.activity_label_type_cannabis), iv.boxes[0].label)
        assertEquals(20f, iv.boxes[0].rect.left, 0.5f)
        assertEquals(80f, iv.boxes[0].rect.bottom, 0.5f)

        // Tapping the same box twice opens the relabel dialog.
        tap(a, R.id.tool_move)
        tapPhoto(iv, 60f, 50f)
        // The first tap selects the box and a second tap on the selected box opens the relabel
        // dialog.
        tapPhoto(iv, 60f, 50f)
        pick(0)
        assertEquals(str(R.string.activity_label_type_poppy), iv.boxes[0].label)
        // Undo reverses the relabel, not just the last drawing step.
        tap(a, R.id.tool_undo)
        assertEquals(str(R.string.activity_label_type_cannabis), iv.boxes[0].label)

        tap(a, R.id.tool_delete)
        // At this point no box is selected, so delete does nothing but show a hint. The tap that
        // follows selects the box and the second delete removes it.
        assertEquals("请先点选一个标注框", ShadowToast.getTextOfLatestToast())
        tapPhoto(iv, 60f, 50f)
        tap(a, R.id.tool_delete)
        assertTrue(iv.boxes.isEmpty())

        tap(a, R.id.btn_zoom_in)
        // One zoom-in step takes the view from 100% to 125%. Tapping the zoom label resets it.
        assertEquals("125%", text(a, R.id.tv_zoom))
        tap(a, R.id.tv_zoom)
        assertEquals("100%", text(a, R.id.tv_zoom))
        // This button hides the boxes to show the bare photo, and its caption switches to the one
        // that shows them again.
        tap(a, R.id.btn_original)
        assertFalse(iv.showBoxes)
        assertEquals(str(R.string.hy_view_boxes), text(a, R.id.btn_original))
    }

    // Job 23: the payload's detections are listed; add one, then add all.
    @Test
    fun addsSuggestions() {
        val name = "T5_23.JPG"
        // A detection box is [centre x, centre y, width, height] on a 0..10000 grid. On a 160×120
        // photo, [5000, 5000, 2000, 2000] is centred at (80, 60) and is 32×24 px, so left = 80 −
        // 16 = 64 and bottom = 60 + 12 = 72.
        PayloadDetectionStore.put(PayloadDetection(1, name, 2, listOf(
            PayloadBox(0, 0.9f, listOf(5000f, 5000f, 2000f, 2000f), "poppy"),
            PayloadBox(0, 0.6f, listOf(2000f, 2000f, 1000f, 1000f), "person"))))
        // Boxes saved earlier (here none) stop detections from being drawn on their own.
        ReviewStore.setRects(app, name, emptyList())
        val a = openLocal(local("DJI_0001.JPG", name))
        val iv = a.findViewById<ImageLabelingView>(R.id.iv_img)
        val rows = a.findViewById<LinearLayout>(R.id.suggest_box)
        // Both detections are listed as suggestions, but none is drawn, because saved rectangles
        // exist for this name even though the list is empty.
        assertEquals(2, rows.childCount)
        assertTrue(iv.boxes.isEmpty())
        assertEquals("90%", rows.getChildAt(0).findViewById<TextView>(R.id.tv_conf).text.toString())

        rows.getChildAt(0).findViewById<View>(R.id.btn_add).performClick(); idle()
        assertEquals(1, iv.boxes.size)
        assertEquals(str(R.string.activity_label_type_poppy), iv.boxes[0].label)
        // An added suggestion keeps the detector's confidence, whereas a hand-drawn box has −1.
        assertEquals(0.9f, iv.boxes[0].conf, 1e-6f)
        // [centre x, centre y, w, h] on a 0..10000 grid of the 160×120 photo.
        assertEquals(64f, iv.boxes[0].rect.left, 0.01f)
        assertEquals(72f, iv.boxes[0].rect.bottom, 0.01f)
        assertEquals(str(R.string.hy_added), rows.getChildAt(0).findViewById<TextView>(R.id.btn_add).text.toString())

        tap(a, R.id.btn_add_all)
        // Add all adds only the suggestion not yet added, giving two boxes and not three. The
        // "person" class gets the suspect-target label.
        assertEquals(2, iv.boxes.size)
        assertEquals(str(R.string.hy_suspect_target), iv.boxes[1].label)
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btn_add_all).visibility)
    }

    // Job 24: mark a photo auxiliary, bound to an edited main photo, as a panorama.
    @Test
    fun setsPhotoAttributes() {
        // Marking a photo as edited is what puts it in the main-photo dropdown of the attribute
        // dialog.
        PhotoAttrStore.markEdited(app, "T5_24_MAIN.JPG")
        val a = openLocal(local("DJI_0002.JPG", "T5_24.JPG"))
        tap(a, R.id.btn_attr)
        val d = dialog()
        val dd = d.findViewById<MaterialAutoCompleteTextView>(R.id.dd_main)!!
        assertTrue((0 until dd.adapter.count).any { dd.adapter.getItem(it) == "T5_24_MAIN.JPG" })
        // Choosing the auxiliary role is what reveals the main-photo field.
        d.findViewById<RadioButton>(R.id.rb_aux)!!.isChecked = true
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.til_main)!!.visibility)
        // Passing false sets the text without filtering the dropdown, the way a picked entry
        // would.
        dd.setText("T5_24_MAIN.JPG", false)
        d.findViewById<CheckBox>(R.id.cb_panorama)!!.isChecked = true
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()

        val attr = PhotoAttrStore.get("T5_24.JPG")
        assertEquals(PhotoRole.AUX, attr.role)
        assertEquals("T5_24_MAIN.JPG", attr.mainFileName)
        assertTrue(attr.isPanorama)
        assertEquals("已标记为辅助照片", ShadowToast.getTextOfLatestToast())
    }

    // Job 25: in review mode, "review" pushes the photo to the host, saves the status and opens the next photo.
    @Test
    fun marksForReviewPushesToTheHostAndMovesOn() {
        val first = local("DJI_0001.JPG", "T5_25A.JPG")
        val second = local("DJI_0002.JPG", "T5_25B.JPG")
        // The paging list holds both photos, so after the first there is a next one to open in
        // review mode.
        LabelNav.set(listOf(LabelNav.Entry(first.name, localPath = first.path), LabelNav.Entry(second.name, localPath = second.path)))
        val a = openLocal(first, review = true)
        tap(a, R.id.btn_confirm_review)

        // The push to the host must carry the whole file under its own name, which is checked by
        // comparing lengths with the local copy.
        assertTrue(FileTransferManager.getInstance().pushedFiles.any { it.name == "T5_25A.JPG" && it.length() == first.length() })
        assertEquals(ReviewStatus.REVIEW, ReviewStore.get(first.name).status)
        assertEquals(10001, shadowOf(a).resultCode)
        // The result hands the reviewed file's path back to the caller, which matches it to the
        // entry it opened.
        assertEquals(first.path, shadowOf(a).resultIntent.getStringExtra("extra_file_path"))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(second.path, next.getStringExtra("extra_file_path"))
        assertTrue(next.getBooleanExtra("extra_review_mode", false))
        assertTrue(a.isFinishing)
    }

    // Job 25's rules: a positive answer needs a box; a "no target" answer is not pushed; saved boxes come back as drawn.
    @Test
    fun confirmRulesAndSavedBoxesComeBack() {
        val file = local("DJI_0001.JPG", "T5_25C.JPG")
        val a = openLocal(file)
        // Confirming a target with no box drawn is refused: the status stays pending and the
        // screen stays open.
        tap(a, R.id.btn_confirm_yes)
        assertEquals(ReviewStatus.PENDING, ReviewStore.get(file.name).status)
        assertFalse(a.isFinishing)

        val iv = a.findViewById<ImageLabelingView>(R.id.iv_img)
        drawBox(a, iv, 20f, 20f, 100f, 80f, label = 2)
        tap(a, R.id.btn_confirm_yes)
        val saved = ReviewStore.get(file.name)
        assertEquals(ReviewStatus.CONFIRMED, saved.status)
        // The box drawn with label index 2 is saved with the mask type "capsule".
        assertEquals("capsule", saved.rects!!.single().maskType)
        assertTrue(a.isFinishing)

        // Reopened, the hand-drawn box is back where it was, still with no confidence.
        val again = openLocal(file).findViewById<ImageLabelingView>(R.id.iv_img)
        val box = again.boxes.single()
        assertEquals(str(R.string.activity_label_type_capsule), box.label)
        assertEquals(20f, box.rect.left, 1f)
        assertEquals(80f, box.rect.bottom, 1f)
        // A reloaded box gets back the confidence it was saved with, and −1 marks a hand-drawn
        // one.
        assertEquals(-1f, box.conf, 0f)

        val b = openLocal(local("DJI_0002.JPG", "T5_25D.JPG"))
        // A "no target" answer is stored as cancelled and the file is not pushed to the host.
        tap(b, R.id.btn_confirm_no)
        assertEquals(ReviewStatus.CANCELLED, ReviewStore.get("T5_25D.JPG").status)
        assertFalse(FileTransferManager.getInstance().pushedFiles.any { it.name == "T5_25D.JPG" })
    }

    /**
     * Reads the body text of the latest AlertDialog through the platform's standard message id.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    // Job 26: project the targets of a photo from the aircraft onto the host's map.
    @Test
    fun projectsTargetsOntoTheHostsMap() {
        val name = "DJI_0001.JPG"
        // A detection in the middle of a photo taken straight down.
        PayloadDetectionStore.put(PayloadDetection(1, name, 1, listOf(PayloadBox(0, 0.9f, listOf(5000f, 5000f, 1000f, 1000f), "poppy"))))
        val a = open { putExtra("extra_media_file", MediaFile(File("stubs/camera-card/$name"), 1)) }
        assertEquals(1, a.findViewById<ImageLabelingView>(R.id.iv_img).boxes.size)
        // The map button first asks for confirmation and states how many target points will be
        // sent.
        tap(a, R.id.btn_map)
        assertTrue(message().contains("目标点：1 个"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(NavigateAction.Value.PILOT_MAP, NavigateManager.getInstance().lastRequest.value)
        // After confirmation the screen requests navigation to the host map, and the same dialog
        // switches to a progress message.
        assertEquals("正在投到 Pilot 地图...", message())

        // The drawing is delayed and finished off the main thread, so the clock is advanced and
        // then the looper is polled until the result toast appears.
        Host.idleFor(1500)
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "已投到 Pilot 地图：1 个目标点 + 拍摄点" }
        val widgets = MapWidgetManager.getInstance().widgets
        // Besides the markers for the target and the shot point, exactly one polygon is drawn.
        assertEquals(1, widgets.count { it.drawerType == MapDrawerType.POLYGON })
        val target = widgets.single { it.name == "目标 1" }.markerOptions.point
        val shot = widgets.single { it.name == "拍摄点" }.markerOptions.point
        assertEquals(25.040612, shot.latitude, 1e-6)
        // For a nadir shot, a target in the image centre lands within a metre of the point the
        // photo was taken from.
        assertTrue(GeoUtils.distanceMeters(target.latitude, target.longitude, 25.040612, 102.712345) < 1.0)
        assertTrue(ReviewStore.get(name).hasTarget)
    }

    // Job 26's map tools: switch the coordinate system, self-test at the aircraft, clear the points.
    @Test
    fun mapTools() {
        val a = openLocal(local("DJI_0001.JPG", "T5_26B.JPG"))
        val map = a.findViewById<View>(R.id.btn_map)
        // A long press opens the map tools menu, and its first entry switches to GCJ-02.
        map.performLongClick(); idle(); pick(0)
        assertEquals(MapCoordMode.GCJ02, MapCoordPrefs.get(app))

        // The second entry places two test markers at the aircraft's position, one in raw WGS84
        // and one converted to GCJ-02, in that order.
        map.performLongClick(); idle(); pick(1)
        Host.idleFor(1500)
        Host.waitFor { MapWidgetManager.getInstance().widgets.size == 2 }
        val (wgs, gcj) = MapWidgetManager.getInstance().widgets.map { it.markerOptions.point }
        assertEquals(25.040612, wgs.latitude, 1e-9)
        assertEquals(GeoUtils.wgs84ToGcj02(25.040612, 102.712345)[1], gcj.longitude, 1e-9)

        // The third entry removes every point from the map and confirms with a toast.
        map.performLongClick(); idle(); pick(2)
        Host.idleFor(1500)
        Host.waitFor { MapWidgetManager.getInstance().widgets.isEmpty() }
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "已清除 Pilot 地图上的点位" }
    }
}
